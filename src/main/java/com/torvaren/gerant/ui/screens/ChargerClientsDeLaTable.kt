/*
 * Builds one summary per client for the selected table by grouping its tickets by client number,
 * totalling each ticket's lines from the database and sorting by client, then publishes the list
 * on the main dispatcher.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.TicketVente
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun chargerClientsDeLaTable(
    listeTickets: State<List<TicketVente>>,
    tableSelectionnee: MutableState<String?>,
    db: AppDatabase,
    clientsDeLaTable: MutableState<List<ClientGroupe>>
) {
    val ticketsTable = listeTickets.value.filter { it.numeroTable == tableSelectionnee.value }
    val groupes = ticketsTable.groupBy { it.numeroClient }.map { (client, tickets) ->
        var totalClient = 0.0
        tickets.forEach { ticket ->
            val lignes = db.configurationDao().obtenirLignesDuTicketSync(ticket.id)
            // A line's value depends on its status: VENDU and DOMMAGE count quantity times unit
            // price (3 at 500 gives 1500), CASSE counts the refunded amount, and any other status
            // adds nothing.
            totalClient += lignes.sumOf { ligne ->
                when (ligne.statut) {
                    "VENDU", "DOMMAGE" -> ligne.quantite * ligne.prixUnitaire
                    "CASSE" -> ligne.montantRembourse
                    else -> 0.0
                }
            }
        }
        ClientGroupe(
            client = client,
            tickets = tickets,
            total = totalClient,
            estPaye = tickets.all { it.estPaye }
        )
    }.sortedBy { it.client }
    withContext(Dispatchers.Main) {
        clientsDeLaTable.value = groupes
    }
}
