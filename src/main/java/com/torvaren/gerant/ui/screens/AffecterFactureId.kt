/*
 * Stores the given invoice id in the shared Compose state holder.
 */
package com.torvaren.gerant.ui.screens

private fun affecterFactureId(
    newId: Int,
    factureExistanteId: androidx.compose.runtime.MutableState<Int?>
) {
    factureExistanteId.value = newId
}
