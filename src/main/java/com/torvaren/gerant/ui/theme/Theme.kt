package com.torvaren.gerant.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's Material 3 theme, in the blue and green that the screens use. */
@Composable
fun MonApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF1976D2),
            secondary = Color(0xFF2E7D32),
            error = Color(0xFFD32F2F)
        ),
        content = content
    )
}
