/*
 * Returns a callback that later stores the table's identifier as selected.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.runtime.MutableState

fun selectionnerTable(table: TableResume, tableSelectionnee: MutableState<String?>): () -> Unit =
        { tableSelectionnee.value = table.table }
