/*
 * Provides one process-wide Room database, stored under "gerant_database", with the five entity
 * tables and the single DAO that every query goes through.
 */
package com.torvaren.gerant.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ConfigurationService::class,
        Produit::class,
        TicketVente::class,
        LigneTicket::class,
        Perte::class
    ],
    version = 15,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun configurationDao(): ConfigurationDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Builds from applicationContext so the database never keeps an Activity alive. Because of
         * fallbackToDestructiveMigration, a change of schema version with no migration makes Room
         * drop and recreate the tables, and the stored data is lost.
         */
        fun getDatabase(context: Context): AppDatabase {
            // The volatile field lets callers skip the lock once the instance exists.
            return INSTANCE ?: synchronized(this) {
                // Read again under the lock, so two first callers share one instance.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "gerant_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
