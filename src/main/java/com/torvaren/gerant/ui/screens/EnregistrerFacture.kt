package com.torvaren.gerant.ui.screens

import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.LigneTicket
import com.torvaren.gerant.data.TicketVente
import com.torvaren.gerant.vibrerSucces

private suspend fun enregistrerFacture(
    db: AppDatabase,
    context: android.content.Context,
    onRetourClick: () -> Unit,
    factureExistanteId: androidx.compose.runtime.MutableState<Int?>,
    numeroTable: androidx.compose.runtime.MutableState<Int>,
    numeroClient: androidx.compose.runtime.MutableState<Int>,
    panier: androidx.compose.runtime.MutableState<List<LigneTicket>>
) {
    // 1. On cherche si on avait déjà une fiche ouverte
    var ficheIdOuverte = factureExistanteId.value

    // 2. S'il n'y a pas encore de fiche, on la crée maintenant !
    if (ficheIdOuverte == null) {
        // A ticket is created only when none is open. Table and client are stored as strings, and
        // the total stays 0.0 until the update below.
        val nouveauTicket =
            TicketVente(
                numeroTable = numeroTable.value.toString(),
                numeroClient = numeroClient.value.toString(),
                vendeur = "Gérant",
                estPaye = false,
                montantTotal = 0.0
            )
        val ticketIdObtenu = db.configurationDao().creerTicket(nouveauTicket).toInt()
        // Keeping the new id here lets the total update below also reach the ticket just created.
        ficheIdOuverte = ticketIdObtenu

        // On enregistre les lignes du panier dans cette nouvelle fiche
        panier.value.forEach { item ->
            val ligneAJouter = item.copy(ticketId = ticketIdObtenu)
            db.configurationDao().ajouterLigneTicket(ligneAJouter)
        }
    }

    // On calcule le total final pour le ticket
    val totalFacture =
        panier.value.sumOf { item ->
            when (item.statut) {
                "VENDU" -> item.quantite * item.prixUnitaire
                "CASSE" -> item.montantRembourse
                "DOMMAGE" -> item.quantite * item.prixUnitaire
                else -> 0.0
            }
        }

    // 3. On met à jour le total de la fiche dans la base, mais on la laisse OUVERTE
    if (ficheIdOuverte != null) {
        val ticketBase = db.configurationDao().obtenirTicketParId(ficheIdOuverte)
        // A ticket already paid, or an id with no row, is left untouched.
        if (ticketBase != null && !ticketBase.estPaye) {
            db.configurationDao().mettreAJourTicket(ticketBase.copy(montantTotal = totalFacture))
        }
    }

    vibrerSucces(context)
    // This runs only after every database write above has finished.
    onRetourClick()
}
