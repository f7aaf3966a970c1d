/*
 * Declares the Room queries over settings, products, tickets, ticket lines and losses. Most reads
 * come in two forms: a Flow that re-emits when the tables change, for the UI, and a suspend "Sync"
 * form that returns one snapshot, used for example by the HTTP server. Day reports take
 * debutJournee, a millisecond timestamp compared with >= against dateOuverture or datePerte.
 * Period reports use BETWEEN, which includes both bounds. Where estAnnulee appears, IFNULL makes a
 * null value count as not cancelled, and SUM queries return null when no row matches.
 */
package com.torvaren.gerant.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ConfigurationDao {

    // 1. CONFIGURATION DU SERVICE
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enregistrerConfiguration(config: ConfigurationService)

    /**
     * The settings live in one row whose id is 1. enregistrerConfiguration uses REPLACE, so saving
     * again overwrites that row instead of failing on the key.
     */
    @Query("SELECT * FROM configuration_service WHERE id = 1")
    fun recupererConfiguration(): Flow<ConfigurationService?>

    /**
     * Returns null until the settings have been saved once; verifierSiConfigure below returns 1 or
     * 0 for the same row.
     */
    @Query("SELECT * FROM configuration_service WHERE id = 1")
    suspend fun recupererConfigurationSync(): ConfigurationService?

    @Query("SELECT COUNT(*) FROM configuration_service WHERE id = 1")
    suspend fun verifierSiConfigure(): Int

    // 2. GESTION DES PRODUITS
    @Insert
    suspend fun ajouterProduit(produit: Produit)

    /**
     * Hides archived products and sorts by name. Archiving only sets a flag, so archived rows stay
     * in the table.
     */
    @Query("SELECT * FROM produits WHERE estArchive = 0 ORDER BY nomProduit ASC")
    fun obtenirTousLesProduits(): Flow<List<Produit>>

    /**
     * Unlike the Flow above, returns every row, archived or not, with no ORDER BY.
     */
    @Query("SELECT * FROM produits")
    suspend fun obtenirTousLesProduitsSync(): List<Produit>

    /**
     * Returns null when no product has this id.
     */
    @Query("SELECT * FROM produits WHERE id = :idProduit")
    suspend fun obtenirProduitParId(idProduit: Int): Produit?

    @Query("SELECT * FROM produits WHERE nomProduit = :nom LIMIT 1")
    suspend fun obtenirProduitParNom(nom: String): Produit?

    // Supprimer l'intégralité du catalogue
    @Query("DELETE FROM produits")
    suspend fun viderTousLesProduits()

    /**
     * Sets the flag that obtenirTousLesProduits filters on; desarchiverProduit below clears it.
     */
    @Query("UPDATE produits SET estArchive = 1 WHERE id = :idProduit")
    suspend fun archiverProduit(idProduit: Int)

    @Query("UPDATE produits SET estArchive = 0 WHERE id = :idProduit")
    suspend fun desarchiverProduit(idProduit: Int)

    // 3. MOTEUR DE STOCK
    @Query("UPDATE produits SET quantite = quantite - :quantiteVendue WHERE id = :idProduit")
    suspend fun diminuerStock(idProduit: Int, quantiteVendue: Int)

    /**
     * Both stock updates change the stored value in place with no bounds. diminuerStock with 5 on
     * a stock of 3 leaves -2, and an id with no row changes nothing.
     */
    @Query("UPDATE produits SET quantite = quantite + :quantite WHERE id = :idProduit")
    suspend fun augmenterStock(idProduit: Int, quantite: Int)

    // 4. GESTION DES TICKETS ET FACTURATION
    @Insert
    suspend fun creerTicket(ticket: TicketVente): Long

    /**
     * Every ticket, newest first, including paid and cancelled ones.
     */
    @Query("SELECT * FROM tickets ORDER BY dateOuverture DESC")
    fun obtenirHistoriqueTickets(): Flow<List<TicketVente>>

    /**
     * Open means not paid and not cancelled; results come newest first.
     */
    @Query("SELECT * FROM tickets WHERE estPaye = 0 AND IFNULL(estAnnulee, 0) = 0 ORDER BY dateOuverture DESC")
    fun obtenirTicketsOuverts(): Flow<List<TicketVente>>

    /**
     * No filter and no order; cancelled tickets are included.
     */
    @Query("SELECT * FROM tickets")
    fun obtenirTousLesTickets(): Flow<List<TicketVente>>

    // 5. FACTURES
    // Mettre à jour une facture
    @Update
    suspend fun mettreAJourTicket(ticket: TicketVente)

    // Chercher une facture spécifique (Par Table + Client + Date)
    @Query(
        "SELECT * FROM tickets " +
                "WHERE (:table = 'Tous' OR numeroTable = :table) " +
                "AND (:client = 'Tous' OR numeroClient = :client) " +
                "AND estPaye = 0 AND IFNULL(estAnnulee, 0) = 0 " +
                "AND dateOuverture >= :debutJournee LIMIT 1"
    )
    /**
     * Passing 'Tous' for table or client turns that condition off, so ("Tous", "3", start) finds
     * an open ticket of client 3 at any table. Only tickets opened since debutJournee count, and
     * at most one row comes back.
     */
    suspend fun trouverFactureOuverte(
        table: String,
        client: String,
        debutJournee: Long,
    ): TicketVente?

    @Query("SELECT * FROM tickets ORDER BY id DESC")
    fun obtenirTousLesTicketsGlobal(): Flow<List<TicketVente>>

    // 6. GESTION DES LIGNES (PLATS DANS LA FACTURE)
    @Insert
    suspend fun ajouterLigneTicket(ligne: LigneTicket)

    /**
     * Lines whose quantity fell to 0 are left out here but still returned by
     * obtenirLignesDuTicketSync below.
     */
    @Query("SELECT * FROM lignes_ticket WHERE ticketId = :ticketId AND quantite > 0")
    fun obtenirLignesDuTicket(ticketId: Int): Flow<List<LigneTicket>>

    @Update
    suspend fun mettreAJourLigne(ligne: LigneTicket)

    /**
     * calculerTotalFacture and recalculerTotalTicket below both sum quantite × prixUnitaire over a
     * ticket's lines: 2 × 1500 plus 1 × 500 gives 3500. recalculerTotalTicket writes 0 rather than
     * null when the ticket has no lines.
     */
    @Query("SELECT * FROM lignes_ticket WHERE ticketId = :ticketId")
    suspend fun obtenirLignesDuTicketSync(ticketId: Int): List<LigneTicket>

    // Total d'une facture
    @Query("SELECT SUM(quantite * prixUnitaire) FROM lignes_ticket WHERE ticketId = :ticketId")
    suspend fun calculerTotalFacture(ticketId: Int): Double?

    // Suppression d'une ligne précise (ex: mauvaise entree)
    @Query("DELETE FROM lignes_ticket WHERE id = :ligneId")
    suspend fun supprimerLigneTicket(ligneId: Int)

    // 7. VENTES ET REMBOURSEMENTS
    // Recalculer le total du ticket après modification (plats ou remboursements)
    @Query("UPDATE tickets SET montantTotal = IFNULL((SELECT SUM(quantite * prixUnitaire) FROM lignes_ticket WHERE ticketId = :ticketId), 0) WHERE id = :ticketId")
    suspend fun recalculerTotalTicket(ticketId: Int)

    // Cumul des remboursements par facture
    @Query("SELECT SUM(montantRembourse) FROM lignes_ticket WHERE ticketId = :ticketId AND montantRembourse > 0")
    suspend fun calculerTotalRemboursements(ticketId: Int): Double?

    // Somme globale des remboursements du jour
    @Query("""
        SELECT SUM(lt.montantRembourse) 
        FROM lignes_ticket lt
        INNER JOIN tickets t ON lt.ticketId = t.id
        WHERE lt.montantRembourse > 0 
        AND IFNULL(t.estAnnulee, 0) = 0 
        AND t.dateOuverture >= :debutJournee
    """)
    /**
     * Refunds count only for tickets that are not cancelled and were opened since debutJournee.
     * The inner join drops lines whose ticket row no longer exists.
     */
    suspend fun totalRemboursementsDuJour(debutJournee: Long): Double?

    // 8. GESTION DES PERTES
    @Insert
    suspend fun enregistrerPerte(perte: Perte)

    /**
     * All losses, newest first, with no date filter.
     */
    @Query("SELECT * FROM pertes ORDER BY datePerte DESC")
    fun obtenirToutesLesPertesGlobal(): Flow<List<Perte>>

    // Suppression physique de la facture
    @Query("DELETE FROM tickets WHERE id = :ticketId")
    suspend fun supprimerTicket(ticketId: Int)

    // 9. STOCKS ET SUIVI
    // Somme des quantites perdues aujourd'hui
    @Query("SELECT SUM(quantitePerdue) FROM pertes WHERE datePerte >= :debutJournee")
    suspend fun totalProduitsCassesDuJour(debutJournee: Long): Int?

    // 10. RAPPORTS ET BILANS DU JOUR
    // Somme des ventes du jour
    @Query("SELECT SUM(montantTotal) FROM tickets WHERE estPaye = 1 AND IFNULL(estAnnulee, 0) = 0 AND dateOuverture >= :debutJournee")
    suspend fun totalVentesDuJour(debutJournee: Long): Double?

    @Query("SELECT * FROM tickets WHERE estPaye = 1 AND IFNULL(estAnnulee, 0) = 0 AND dateOuverture >= :debutJournee ORDER BY dateOuverture ASC")
    fun obtenirTicketsPayesDuJour(debutJournee: Long): Flow<List<TicketVente>>

    /**
     * Paid, not cancelled and opened since debutJournee, oldest first; totalVentesDuJour above
     * sums montantTotal over this same set.
     */
    @Query("SELECT * FROM tickets WHERE estPaye = 1 AND IFNULL(estAnnulee, 0) = 0 AND dateOuverture >= :debutJournee ORDER BY dateOuverture ASC")
    suspend fun obtenirTicketsPayesDuJourSync(debutJournee: Long): List<TicketVente>

    @Query("SELECT * FROM pertes WHERE datePerte >= :debutJournee ORDER BY datePerte DESC")
    fun obtenirPertesDuJour(debutJournee: Long): Flow<List<Perte>>

    /**
     * Same filter and order as the Flow above, as one snapshot.
     */
    @Query("SELECT * FROM pertes WHERE datePerte >= :debutJournee ORDER BY datePerte DESC")
    suspend fun obtenirPertesDuJourSync(debutJournee: Long): List<Perte>

    // STATISTIQUES DE CLOTURE
    @Query("SELECT SUM(montantTotal) FROM tickets WHERE estPaye = 1 AND numeroTable = :table")
    suspend fun totalVentesParTable(table: String): Double?

    @Query("SELECT MAX(dateOuverture) FROM tickets WHERE numeroTable = :table")
    suspend fun dateDerniereVenteParTable(table: String): Long?

    // 11. FILTRES PAR PERIODE
    // Filtre par période
    @Query("SELECT * FROM tickets WHERE IFNULL(estAnnulee, 0) = 0 AND dateOuverture BETWEEN :debut AND :fin ORDER BY dateOuverture ASC")
    suspend fun obtenirTicketsParPeriode(debut: Long, fin: Long): List<TicketVente>

    /**
     * Keeps a line if it still has a quantity or carries a refund, so a fully refunded line with
     * quantity 0 still appears in period reports.
     */
    @Query("""
        SELECT lt.* FROM lignes_ticket lt 
        INNER JOIN tickets t ON lt.ticketId = t.id 
        WHERE IFNULL(t.estAnnulee, 0) = 0 
        AND t.dateOuverture BETWEEN :debut AND :fin 
        AND (lt.quantite > 0 OR lt.montantRembourse > 0)
        ORDER BY t.dateOuverture ASC
        """)
    suspend fun obtenirLignesParPeriode(debut: Long, fin: Long): List<LigneTicket>

    // Filtre par période
    @Query("SELECT * FROM pertes WHERE datePerte BETWEEN :debut AND :fin ORDER BY datePerte DESC")
    suspend fun obtenirPertesParPeriode(debut: Long, fin: Long): List<Perte>

    // Factures du jour
    @Query("SELECT * FROM tickets WHERE dateOuverture >= :debutJournee")
    fun obtenirTicketsDuJour(debutJournee: Long): Flow<List<TicketVente>>

    /**
     * Unlike the day totals, this includes lines of cancelled and unpaid tickets and lines with
     * quantity 0.
     */
    @Query("SELECT * FROM lignes_ticket WHERE ticketId IN (SELECT id FROM tickets WHERE dateOuverture >= :debutJournee)")
    suspend fun toutesLesLignesDuJour(debutJournee: Long): List<LigneTicket>

    /**
     * Deletes every ticket line, whatever ticket it belongs to.
     */
    @Query("DELETE FROM lignes_ticket")
    suspend fun viderToutesLesLignes()

    @Query("DELETE FROM pertes")
    suspend fun viderToutesLesPertes()

    /**
     * Removes every ticket, paid or not, cancelled or not.
     */
    @Query("DELETE FROM tickets")
    suspend fun viderTousLesTickets()

    // Factures payées antérieures au jour
    @Query("SELECT * FROM tickets WHERE estPaye = 1 AND IFNULL(estAnnulee, 0) = 0 AND dateOuverture < :debutJournee")
    suspend fun obtenirTicketsAnterieurs(debutJournee: Long): List<TicketVente>

    /**
     * Returns null when the id is unknown.
     */
    @Query("SELECT * FROM tickets WHERE id = :ticketId")
    suspend fun obtenirTicketParId(ticketId: Int): TicketVente?

    // Nombre de factures encore ouvertes aujourd'hui
    @Query("SELECT COUNT(*) FROM tickets WHERE estPaye = 0 AND IFNULL(estAnnulee, 0) = 0 AND dateOuverture >= :debutJournee")
    suspend fun nbFacturesNonPayeesDuJour(debutJournee: Long): Int

    /**
     * Counts ticket rows, while the per-table counts below count distinct client numbers.
     */
    @Query("SELECT COUNT(*) FROM tickets WHERE estPaye = 1 AND IFNULL(estAnnulee, 0) = 0 AND dateOuverture >= :debutJournee")
    suspend fun nbFacturesPayeesDuJour(debutJournee: Long): Int

    /**
     * Counts distinct clients with at least one unpaid ticket at this table, across all days and
     * including cancelled tickets. Two unpaid tickets of the same client count as 1.
     */
    @Query("SELECT COUNT(DISTINCT numeroClient) FROM tickets WHERE estPaye = 0 AND numeroTable = :table")
    suspend fun compterFacturesNonPayeesParTable(table: String): Int

    @Query("SELECT COUNT(DISTINCT numeroClient) FROM tickets WHERE estPaye = 1 AND numeroTable = :table")
    suspend fun compterFacturesPayeesParTable(table: String): Int

    /**
     * Counts lines marked CASSE or DOMMAGE, not the quantities on those lines.
     */
    @Query("SELECT COUNT(*) FROM lignes_ticket lt INNER JOIN tickets t ON lt.ticketId = t.id WHERE t.numeroTable = :table AND lt.statut IN ('CASSE', 'DOMMAGE')")
    suspend fun compterProduitsCassesParTable(table: String): Int

    @Query("SELECT COUNT(DISTINCT numeroClient) FROM tickets WHERE numeroTable = :table")
    suspend fun compterClientsParTable(table: String): Int

    /**
     * SQLite's EXISTS yields 1 or 0, which is read here as an Int.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM tickets WHERE numeroTable = :table AND numeroClient = :client)")
    suspend fun verifierClientExiste(table: String, client: String): Int
}
