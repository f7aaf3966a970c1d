/*
 * Back-arrow icon button that forwards taps to the supplied callback, with "Retour" as its
 * accessibility description.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun FacturationRetourIcon(onRetourClick: () -> Unit) {
    IconButton(
        onClick = onRetourClick,
        content = {
            androidx.compose.material3.Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "Retour"
            )
        }
    )
}
