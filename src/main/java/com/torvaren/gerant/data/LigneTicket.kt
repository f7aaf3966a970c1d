package com.torvaren.gerant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One line of a TicketVente. The defaults describe a sold line: statut VENDU, no loss reason,
 * nothing refunded.
 */
@Entity(tableName = "lignes_ticket")
data class LigneTicket(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val ticketId: Int, // Lien vers le TicketVente
    val produitId: Int,
    val nomProduit: String,
    val quantite: Int,
    val prixUnitaire: Double, // Prix au moment de la vente
    val statut: String = "VENDU",
    val raisonPerte: String? = null, // Pourquoi a-t-il été supprimé du ticket ?
    val montantRembourse: Double = 0.0 // Montant à restituer au client si payé
)
