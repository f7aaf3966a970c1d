/*
 * Draws one product of a lazy list, picked by index from items, as a full-width card with rounded
 * corners whose body comes from ProduitCardContent. Tapping the card writes that product into the
 * shared produitSelectionne state, which is the only place this code changes it. The instance is
 * called like a lazy list item content lambda, and index must lie inside items.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvaren.gerant.data.Produit

class ProduitItemContent(
    private val items: List<Produit>,
    private val produitSelectionne: MutableState<Produit?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val produit: Produit = items.get(index)
        // Keyed on produit so a reused slot does not keep selecting the product it showed before.
        val onClick: () -> Unit =
            remember<() -> Unit>(produit) {
                { produitSelectionne.value = produit }
            }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp)
        ) {
            ProduitCardContent(produit)
        }
    }
}
