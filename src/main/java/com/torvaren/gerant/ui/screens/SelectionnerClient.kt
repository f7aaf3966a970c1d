/*
 * Returns a callback that later stores the given client as selected.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.runtime.MutableState

fun selectionnerClient(client: ClientGroupe, clientSelectionne: MutableState<ClientGroupe?>): () -> Unit =
        { clientSelectionne.value = client }
