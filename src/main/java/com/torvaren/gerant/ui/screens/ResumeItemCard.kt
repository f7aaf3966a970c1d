/*
 * Renders one entry of a lazy list as a clickable card summarising a TableResume, showing its last
 * sale time or "Aucune vente". The class holds the list and a shared MutableState; invoking it
 * with an index reads that item, and a click writes the item into the state, so composables
 * reading it recompose.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ResumeItemCard(
    private val items: List<TableResume>,
    private val tableSelectionnee: MutableState<TableResume?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The formatter is rebuilt on each recomposition, using the device locale.
        val formatDate = SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault())
        // dateDerniereVente is passed to Date as epoch milliseconds; zero or negative counts as no
        // sale.
        val dateTexte = if (items[i].dateDerniereVente > 0)
            formatDate.format(Date(items[i].dateDerniereVente))
        else "Aucune vente"

        // Selecting the card marks this table as the selected one
        val onClickAction: () -> Unit = remember(items[i]) {
            { tableSelectionnee.value = items[i] }
        }

        // fillMaxWidth makes the whole row width clickable.
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClickAction),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            TableResumeContent(items[i], dateTexte)
        }
    }
}
