/*
 * Renders one client group as a full-width clickable card inside a lazy list item. Tapping the
 * card writes its group into the caller's selection state. The background colour reflects whether
 * the group is paid.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ClientItemCard(
    items: List<ClientGroupe>,
    clientSelectionne: MutableState<ClientGroupe?>,
    index: Int
) {
    // The index must be within items, or the list lookup throws.
    val groupe = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { clientSelectionne.value = groupe },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (groupe.estPaye) Color(
                0xFFE8F5E9
            ) else Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        ClientCardContent(groupe)
    }
}
