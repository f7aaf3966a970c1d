/*
 * Room entity for the tickets table: a sale ticket opened for a table and client, tracking
 * payment, total and cancellation.
 */
package com.torvaren.gerant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * estPaye, montantTotal and estAnnulee are var, so a ticket's state can change after it is
 * created.
 */
@Entity(tableName = "tickets")
data class TicketVente(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val numeroTable: String,
    val numeroClient: String,
    val vendeur: String = "Gérant", // Qui a créé le ticket
    val dateOuverture: Long = System.currentTimeMillis(),
    var estPaye: Boolean = false,
    var montantTotal: Double = 0.0,
    var estAnnulee: Boolean = false
)
