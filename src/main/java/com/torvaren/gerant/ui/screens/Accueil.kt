/*
 * Draws the welcome shown to a fresh install: logo, app name, a greeting and one green button that
 * only calls onConfigurerClick. The screen keeps no state; any navigation happens in the caller.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.gerant.R

/** Welcome screen of a fresh install: the app's name and logo, and the way to the setup form. */
@Composable
fun AccueilScreen(modifier: Modifier = Modifier, onConfigurerClick: () -> Unit) {
    // The caller's modifier comes first in the chain, so whatever it adds, such as insets, applies
    // outside this screen's fillMaxSize and 24 dp padding.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Arrangement.Center centres the whole block vertically; the fixed spacers (24, 12 and 40
        // dp) only set the gaps between its parts.
        Image(painter = painterResource(R.drawable.logo_gerant), contentDescription = "Logo", modifier = Modifier.size(120.dp))
        Spacer(modifier = Modifier.height(24.dp))
        Text(stringResource(R.string.app_name), fontSize = 32.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1976D2))
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            "Bienvenue ! Gérez votre stock, vos ventes et vos factures en toute simplicité.",
            fontSize = 16.sp,
            color = Color.DarkGray,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(40.dp))
        // The button is full width and 60 dp high, with the same green (0xFF2E7D32) as the save
        // button of the stock form.
        Button(
            onClick = onConfigurerClick,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
        ) {
            Text("CONFIGURER MON SERVICE", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
    }
}
