/*
 * Shows a static "about" page: a blue top bar whose back arrow calls onRetourClick, above a
 * centred column with the logo, the app name from resources, a one-line summary of the app and the
 * maker's line. It keeps no state of its own, so the back callback is its only input besides
 * resources.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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

/** The app's name and logo, and the maker's line that the PDFs' footers carry. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AProposScreen(onRetourClick: () -> Unit) {
    // Scaffold passes its content the space the top bar takes; the column applies that padding
    // before its own 24 dp, so the logo starts below the bar and not under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("À propos", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onRetourClick) { Icon(Icons.Default.ArrowBack, "Retour") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF1976D2),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // spacedBy(16.dp, CenterVertically) puts 16 dp between the four children and centres
            // them as one block, so adding or removing a child keeps the group centred.
            Image(painter = painterResource(R.drawable.logo_gerant), contentDescription = "Logo", modifier = Modifier.size(120.dp))
            // The name uses the same blue (0xFF1976D2) as the top bar; the text itself comes from
            // the app_name resource, the same one the welcome screen shows.
            Text(stringResource(R.string.app_name), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1976D2))
            Text("Stock, ventes, factures et rapports de votre service.", textAlign = TextAlign.Center, color = Color.DarkGray)
            // Unlike the app name, this line is fixed text in code and not a string resource, so
            // changing it means editing it here.
            Text("Conçu par Studio Exemple pour vous rendre la vie facile. Contact: 000 00-000-00-00", textAlign = TextAlign.Center, color = Color.Gray, fontSize = 14.sp)
        }
    }
}
