/*
 * Draws one ticket line of a lazy list, picked by index from items. The left column holds quantity
 * and product name over a line that depends on the status, and a VENDU line also gets an icon
 * button on the right. That button is the only thing here that writes the shared ligneACasser
 * state, setting it to that line so whoever holds the state can act on the chosen line. The
 * instance is called like a lazy list item content lambda, with the item scope and an index.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.gerant.data.LigneTicket

class LigneItemContent(
    private val items: List<LigneTicket>,
    private val ligneACasser: MutableState<LigneTicket?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie inside items, because get throws on an out-of-range index.
        val item: LigneTicket = items.get(index)
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1.0f)) {
                Text(
                    text = "${item.quantite}x ${item.nomProduit}",
                    fontSize = 14.sp
                )
                // Statuses other than these three add no second line. A CASSE line with
                // montantRembourse above zero shows the refunded amount in orange; otherwise it is
                // shown as a loss for the manager, in red. VENDU and DOMMAGE show quantite times
                // prixUnitaire, so 2 and 500 give 1000.
                when (item.statut) {
                    "VENDU" -> Text(
                        text = "${item.quantite * item.prixUnitaire} FCFA",
                        color = Color(0xFF2E7D32),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    "CASSE" -> Text(
                        text = if (item.montantRembourse > 0.0)
                            "Cass\u00e9 (client) - ${item.montantRembourse} FCFA"
                        else
                            "Cass\u00e9 (g\u00e9rant) - perte",
                        color = if (item.montantRembourse > 0.0) Color(0xFFF57C00) else Color(0xFFD32F2F),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    "DOMMAGE" -> Text(
                        text = "Dommage: ${item.quantite} \u00d7 ${item.prixUnitaire} = " +
                            "${item.quantite * item.prixUnitaire} FCFA",
                        color = Color(0xFFF57C00),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            if (item.statut == "VENDU") {
                // Keyed on item so the lambda is rebuilt when the row shows another line, instead
                // of still pointing at the old one.
                val onClick: () -> Unit =
                    remember<() -> Unit>(item) {
                        { ligneACasser.value = item }
                    }
                IconButton(onClick = onClick) {
                    CasserIcon()
                }
            }
        }
    }
}
