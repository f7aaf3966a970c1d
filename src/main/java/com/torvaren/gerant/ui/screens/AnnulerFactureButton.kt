/*
 * Shows a grey text button that cancels a client group's invoice: it clears the confirmation flag,
 * then on the IO dispatcher goes through each ticket of the group, putting back stock for sold
 * lines and deleting them. Tickets left empty are deleted, others are marked cancelled, and the
 * success callback runs on the main thread once all tickets are done.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.torvaren.gerant.R
import com.torvaren.gerant.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AnnulerFactureButton(scope: CoroutineScope, client: ClientGroupe, db: AppDatabase, onAnnulationReussie: () -> Unit, afficherConfirmAnnulation: MutableState<Boolean>) {
    TextButton(onClick = {
        afficherConfirmAnnulation.value = false
        scope.launch(Dispatchers.IO) {
            val dao = db.configurationDao()
            client.tickets.forEach { vente ->
                val lignes = dao.obtenirLignesDuTicketSync(vente.id)
                lignes.forEach { ligne ->
                    if (ligne.statut == "VENDU") {
                        dao.augmenterStock(ligne.produitId, ligne.quantite)
                        dao.desarchiverProduit(ligne.produitId)
                        dao.supprimerLigneTicket(ligne.id)
                    }
                }
                dao.recalculerTotalTicket(vente.id)
                // Re-reading after the deletions decides whether the ticket is removed or kept as
                // cancelled.
                val reste = dao.obtenirLignesDuTicketSync(vente.id)
                if (reste.isEmpty()) dao.supprimerTicket(vente.id)
                else dao.obtenirTicketParId(vente.id)?.let { dao.mettreAJourTicket(it.copy(estAnnulee = true)) }
            }
            withContext(Dispatchers.Main) { onAnnulationReussie() }
        }
    }) { Text(stringResource(R.string.btn_abandon), color = Color.Gray) }
}
