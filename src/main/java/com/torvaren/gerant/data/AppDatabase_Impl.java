/*
 * Opens, creates, checks and empties a Room SQLite database of five tables: configuration_service,
 * produits, tickets, lignes_ticket and pertes. Room calls createOpenHelper while the database is
 * being built; its delegate creates the tables on a new file, drops them on a destructive
 * migration, and on each open compares the real schema with the expected column lists before the
 * database is used. onOpen stores the connection and starts the invalidation tracker, whose table
 * list comes from createInvalidationTracker. clearAllTables wipes the rows but keeps the schema,
 * and configurationDao hands out one lazily built DAO that is shared by all callers.
 */
package com.torvaren.gerant.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Null until configurationDao is first called; volatile so the unlocked read there sees a fully
  // built instance from another thread.
  private volatile ConfigurationDao _configurationDao;

  // Room calls this once while the database is built: the RoomOpenHelper callback is wrapped into
  // a helper from the configured factory, which then drives create, migrate, validate and open.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 15 is the schema version that RoomOpenHelper compares with the file's stored version to pick
    // create, migrate or plain open; the two hash strings passed after the delegate are checked
    // against room_master_table, and a mismatch stops the open instead of using a different
    // schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(15) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // id has no AUTOINCREMENT here, so callers must supply the key; logoUri is the only column
        // of this table that may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `configuration_service` (`id` INTEGER NOT NULL, `nomGerant` TEXT NOT NULL, `nomService` TEXT NOT NULL, `typeService` TEXT NOT NULL, `contactWhatsapp` TEXT NOT NULL, `villeQuartier` TEXT NOT NULL, `dateActivation` INTEGER NOT NULL, `logoUri` TEXT, PRIMARY KEY(`id`))");
        // Prices and charges are REAL, so sums of them carry floating-point rounding; dates are
        // stored as INTEGER values.
        db.execSQL("CREATE TABLE IF NOT EXISTS `produits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nomProduit` TEXT NOT NULL, `quantite` INTEGER NOT NULL, `prixAchat` REAL NOT NULL, `prixVente` REAL NOT NULL, `charges` REAL NOT NULL, `dateAchat` INTEGER NOT NULL, `imageUri` TEXT, `estArchive` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tickets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `numeroTable` TEXT NOT NULL, `numeroClient` TEXT NOT NULL, `vendeur` TEXT NOT NULL, `dateOuverture` INTEGER NOT NULL, `estPaye` INTEGER NOT NULL, `montantTotal` REAL NOT NULL, `estAnnulee` INTEGER NOT NULL)");
        // ticketId and produitId are plain integers with no foreign key, so deleting a ticket or
        // product leaves its lines in this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `lignes_ticket` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ticketId` INTEGER NOT NULL, `produitId` INTEGER NOT NULL, `nomProduit` TEXT NOT NULL, `quantite` INTEGER NOT NULL, `prixUnitaire` REAL NOT NULL, `statut` TEXT NOT NULL, `raisonPerte` TEXT, `montantRembourse` REAL NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pertes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nomProduit` TEXT NOT NULL, `quantitePerdue` INTEGER NOT NULL, `raison` TEXT NOT NULL, `datePerte` INTEGER NOT NULL)");
        // Runs on every create; IF NOT EXISTS keeps it from failing if the table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row with id 42 holds the identity hash that later opens read back and compare with
        // the hash given to RoomOpenHelper; OR REPLACE overwrites any earlier row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '02aff859fb354b982b45b82c05dc47c2')");
      }

      // Used for a destructive migration: it drops the five data tables but not room_master_table,
      // and Room then calls createAllTables to rebuild them empty.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `configuration_service`");
        db.execSQL("DROP TABLE IF EXISTS `produits`");
        db.execSQL("DROP TABLE IF EXISTS `tickets`");
        db.execSQL("DROP TABLE IF EXISTS `lignes_ticket`");
        db.execSQL("DROP TABLE IF EXISTS `pertes`");
        // Reads mCallbacks into a local once, so the null check and the loop see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Called only after createAllTables on a brand new database, so registered callbacks can
      // seed data into empty tables.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Assigning mDatabase comes first because the tracker setup and the callbacks below may
      // query through this database.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        mDatabase = db;
        // Sets up change tracking on this connection so observers of the five tables are told when
        // rows change.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes FTS sync triggers before migrations run; no table in this schema is FTS, so there
      // are no such triggers to find here.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to do after migrations; the schema is still checked by onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // For each table, builds the expected TableInfo and compares it with what TableInfo.read
      // finds in the file; the first table that differs returns an invalid result with both
      // descriptions, and only if all five match is the open accepted.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Column arguments are name, SQL type, not-null flag, primary key position (1 for id, 0
        // for the rest) and default value; for example, logoUri passes false because it is the
        // nullable column.
        final HashMap<String, TableInfo.Column> _columnsConfigurationService = new HashMap<String, TableInfo.Column>(8);
        _columnsConfigurationService.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationService.put("nomGerant", new TableInfo.Column("nomGerant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationService.put("nomService", new TableInfo.Column("nomService", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationService.put("typeService", new TableInfo.Column("typeService", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationService.put("contactWhatsapp", new TableInfo.Column("contactWhatsapp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationService.put("villeQuartier", new TableInfo.Column("villeQuartier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationService.put("dateActivation", new TableInfo.Column("dateActivation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationService.put("logoUri", new TableInfo.Column("logoUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty, so a foreign key or index added to this table outside this code
        // makes validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfigurationService = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfigurationService = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfigurationService = new TableInfo("configuration_service", _columnsConfigurationService, _foreignKeysConfigurationService, _indicesConfigurationService);
        final TableInfo _existingConfigurationService = TableInfo.read(db, "configuration_service");
        // Equality covers columns, foreign keys and indices; a missing table reads back with no
        // columns and so also fails here.
        if (!_infoConfigurationService.equals(_existingConfigurationService)) {
          // The message names the table and the entity class it should match, then lists expected
          // and found schemas to help spot the differing column.
          return new RoomOpenHelper.ValidationResult(false, "configuration_service(com.torvaren.gerant.data.ConfigurationService).\n"
                  + " Expected:\n" + _infoConfigurationService + "\n"
                  + " Found:\n" + _existingConfigurationService);
        }
        // Same check for produits: nine columns, imageUri the only nullable one.
        final HashMap<String, TableInfo.Column> _columnsProduits = new HashMap<String, TableInfo.Column>(9);
        _columnsProduits.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("nomProduit", new TableInfo.Column("nomProduit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("quantite", new TableInfo.Column("quantite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("prixAchat", new TableInfo.Column("prixAchat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("prixVente", new TableInfo.Column("prixVente", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("charges", new TableInfo.Column("charges", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("dateAchat", new TableInfo.Column("dateAchat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("imageUri", new TableInfo.Column("imageUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduits.put("estArchive", new TableInfo.Column("estArchive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProduits = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProduits = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProduits = new TableInfo("produits", _columnsProduits, _foreignKeysProduits, _indicesProduits);
        final TableInfo _existingProduits = TableInfo.read(db, "produits");
        if (!_infoProduits.equals(_existingProduits)) {
          return new RoomOpenHelper.ValidationResult(false, "produits(com.torvaren.gerant.data.Produit).\n"
                  + " Expected:\n" + _infoProduits + "\n"
                  + " Found:\n" + _existingProduits);
        }
        // Same check for tickets: eight columns, none nullable.
        final HashMap<String, TableInfo.Column> _columnsTickets = new HashMap<String, TableInfo.Column>(8);
        _columnsTickets.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTickets.put("numeroTable", new TableInfo.Column("numeroTable", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTickets.put("numeroClient", new TableInfo.Column("numeroClient", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTickets.put("vendeur", new TableInfo.Column("vendeur", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTickets.put("dateOuverture", new TableInfo.Column("dateOuverture", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTickets.put("estPaye", new TableInfo.Column("estPaye", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTickets.put("montantTotal", new TableInfo.Column("montantTotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTickets.put("estAnnulee", new TableInfo.Column("estAnnulee", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTickets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTickets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTickets = new TableInfo("tickets", _columnsTickets, _foreignKeysTickets, _indicesTickets);
        final TableInfo _existingTickets = TableInfo.read(db, "tickets");
        if (!_infoTickets.equals(_existingTickets)) {
          return new RoomOpenHelper.ValidationResult(false, "tickets(com.torvaren.gerant.data.TicketVente).\n"
                  + " Expected:\n" + _infoTickets + "\n"
                  + " Found:\n" + _existingTickets);
        }
        // Same check for lignes_ticket: nine columns, raisonPerte the only nullable one.
        final HashMap<String, TableInfo.Column> _columnsLignesTicket = new HashMap<String, TableInfo.Column>(9);
        _columnsLignesTicket.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("ticketId", new TableInfo.Column("ticketId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("produitId", new TableInfo.Column("produitId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("nomProduit", new TableInfo.Column("nomProduit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("quantite", new TableInfo.Column("quantite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("prixUnitaire", new TableInfo.Column("prixUnitaire", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("statut", new TableInfo.Column("statut", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("raisonPerte", new TableInfo.Column("raisonPerte", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLignesTicket.put("montantRembourse", new TableInfo.Column("montantRembourse", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLignesTicket = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLignesTicket = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLignesTicket = new TableInfo("lignes_ticket", _columnsLignesTicket, _foreignKeysLignesTicket, _indicesLignesTicket);
        final TableInfo _existingLignesTicket = TableInfo.read(db, "lignes_ticket");
        if (!_infoLignesTicket.equals(_existingLignesTicket)) {
          return new RoomOpenHelper.ValidationResult(false, "lignes_ticket(com.torvaren.gerant.data.LigneTicket).\n"
                  + " Expected:\n" + _infoLignesTicket + "\n"
                  + " Found:\n" + _existingLignesTicket);
        }
        // Same check for pertes: five columns, none nullable.
        final HashMap<String, TableInfo.Column> _columnsPertes = new HashMap<String, TableInfo.Column>(5);
        _columnsPertes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPertes.put("nomProduit", new TableInfo.Column("nomProduit", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPertes.put("quantitePerdue", new TableInfo.Column("quantitePerdue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPertes.put("raison", new TableInfo.Column("raison", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPertes.put("datePerte", new TableInfo.Column("datePerte", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPertes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPertes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPertes = new TableInfo("pertes", _columnsPertes, _foreignKeysPertes, _indicesPertes);
        final TableInfo _existingPertes = TableInfo.read(db, "pertes");
        if (!_infoPertes.equals(_existingPertes)) {
          return new RoomOpenHelper.ValidationResult(false, "pertes(com.torvaren.gerant.data.Perte).\n"
                  + " Expected:\n" + _infoPertes + "\n"
                  + " Found:\n" + _existingPertes);
        }
        // Reached only when all five tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "02aff859fb354b982b45b82c05dc47c2", "3ceb410ff9340a940749c5b0322b1f07");
    // The file name comes from config.name; with a null name the helper keeps the database in
    // memory.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the five tables whose changes observers can follow; the maps are empty because this
  // schema has no FTS shadow tables and no views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "configuration_service","produits","tickets","lignes_ticket","pertes");
  }

  // Deletes every row but keeps the tables; DELETE does not reset the AUTOINCREMENT counters, so
  // new ids carry on from the old highest ones.
  @Override
  public void clearAllTables() {
    // Throws if called on the main thread unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction for all five deletes, so either every table is emptied or none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `configuration_service`");
      _db.execSQL("DELETE FROM `produits`");
      _db.execSQL("DELETE FROM `tickets`");
      _db.execSQL("DELETE FROM `lignes_ticket`");
      _db.execSQL("DELETE FROM `pertes`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws; without setTransactionSuccessful having run, ending the
      // transaction rolls the deletes back.
      super.endTransaction();
      // A full WAL checkpoint writes the logged changes into the main file before VACUUM tries to
      // shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so if the caller holds an outer one the file is
      // not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells Room which type converters ConfigurationDao needs, so it can check them against those
  // supplied when the database was built.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ConfigurationDao.class, ConfigurationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // This database declares no auto-migration specs.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations, so a version change can only use migrations Room was given when it was
  // built, or a destructive rebuild.
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the unlocked read makes later calls cheap, and the second null check
  // inside the lock keeps two threads from each building a DAO.
  @Override
  public ConfigurationDao configurationDao() {
    if (_configurationDao != null) {
      return _configurationDao;
    } else {
      synchronized(this) {
        if(_configurationDao == null) {
          _configurationDao = new ConfigurationDao_Impl(this);
        }
        return _configurationDao;
      }
    }
  }
}
