/*
 * Prepares the ordering step for a table and client. It refuses a client number whose predecessor
 * on the same table does not exist yet. It then reuses an invoice opened since local midnight and
 * loads its lines into the cart, or starts with an empty cart. On success it clears the error and
 * sets the step to 2.
 */
package com.torvaren.gerant.ui.screens

import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.LigneTicket
import java.util.Calendar

private suspend fun chargerFactureOuverte(
    db: AppDatabase,
    numeroTable: androidx.compose.runtime.MutableState<Int>,
    numeroClient: androidx.compose.runtime.MutableState<Int>,
    messageErreur: androidx.compose.runtime.MutableState<String>,
    factureExistanteId: androidx.compose.runtime.MutableState<Int?>,
    panier: androidx.compose.runtime.MutableState<List<LigneTicket>>,
    etape: androidx.compose.runtime.MutableState<Int>
) {
    // --- LA SÉCURITÉ DU CLIENT PRÉCÉDENT ---
    if (numeroClient.value > 1) {
        // The DAO answering 0 means missing. Both values are passed as strings, so client 3 on
        // table 5 checks table "5", client "2".
        val clientPrecedentValide =
            db.configurationDao()
                .verifierClientExiste(
                    table = numeroTable.value.toString(),
                    client = (numeroClient.value - 1).toString()
                )

        if (clientPrecedentValide == 0) {
            messageErreur.value = "Le Client ${numeroClient.value - 1} doit d'abord exister."
            // Returning early leaves the id, cart and step at their previous values.
            return
        }
    }
    // ---------------------------------------

    val calendar = Calendar.getInstance()
    // Zeroing the time fields gives the start of today in device time. That value is the lower
    // bound for the open-invoice lookup.
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    val aujourdhuiDebut = calendar.timeInMillis

    val factureOuverte =
        db.configurationDao().trouverFactureOuverte(
            numeroTable.value.toString(),
            numeroClient.value.toString(),
            aujourdhuiDebut
        )

    if (factureOuverte != null) {
        factureExistanteId.value = factureOuverte.id
        panier.value = db.configurationDao().obtenirLignesDuTicketSync(factureOuverte.id)
    } else {
        // Resetting the id to null makes the later save create a new ticket.
        factureExistanteId.value = null
        panier.value = emptyList()
    }
    messageErreur.value = ""
    etape.value = 2
}
