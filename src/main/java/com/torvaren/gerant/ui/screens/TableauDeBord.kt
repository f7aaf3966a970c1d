/*
 * Builds the dashboard: a modal navigation drawer around a Scaffold whose top bar shows the
 * service name and a menu button, and whose scrolling body greets the manager above six coloured
 * cards. The configuration Flow from the database's DAO is collected as Compose state. Each time
 * it changes, a LaunchedEffect copies the manager's name into local state and reloads the licence
 * end date from LicenceManager. Both holders go to TableauDeBordDrawerSheet. Cards and drawer
 * actions only invoke the caller's callbacks, so this screen writes no data itself.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.licence.LicenceManager
import kotlinx.coroutines.launch

/**
 * The dashboard: an entry for each daily job, and a drawer (TableauDeBordDrawerSheet) with the
 * manager's name, the licence end date and the settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TableauDeBordScreen(
    onAjoutStockClick: () -> Unit,
    onVenteClick: () -> Unit,
    onEcranVenteJournalierClick: () -> Unit,
    onListeStockClick: () -> Unit,
    onListeFacturesClick: () -> Unit,
    onModifierInfosClick: () -> Unit,
    onViderBaseClick: () -> Unit,
    onRapportGlobalClick: () -> Unit,
    onAProposClick: () -> Unit,
    onPerteClick: () -> Unit
) {
    val context = LocalContext.current
    // getDatabase is called again on every recomposition, so anything it returns is used for this
    // composition only; only the DAO Flow below is kept.
    val database = AppDatabase.getDatabase(context)
    // The drawer starts closed and opens only from the menu button. DrawerState.open suspends
    // while it animates, so the button runs it in scopeDrawer. That scope is tied to this
    // composition.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scopeDrawer = rememberCoroutineScope()

    // With initial = null, the frames before the DAO's first emission, or any frame with no saved
    // configuration, have no data. The title then falls back to "Tableau de bord" and the greeting
    // reads "Bonjour ".
    val configuration by database.configurationDao().recupererConfiguration().collectAsState(initial = null)
    // Held in remember so recompositions keep the values the effect writes. Without remember, each
    // recomposition would reset the name to "" and the date to null.
    val nomGerant = remember { mutableStateOf("") }
    val dateFinLicence = remember { mutableStateOf<Long?>(null) }
    // Keyed on configuration, so it runs on the first composition (with null) and again on every
    // new emission. Example: null gives nomGerant ""; an emitted row with nomGerant "Awa" then
    // gives "Awa". The licence date is re-read each time, even though it does not come from
    // configuration.
    LaunchedEffect(configuration) {
        nomGerant.value = configuration?.nomGerant ?: ""
        dateFinLicence.value = LicenceManager.dateFinLicence(context)
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Passes the MutableState holders rather than their values, so reads of .value
                // happen inside the sheet and pick up the effect's later writes. The sheet also
                // receives the scope and drawer state, and the four callbacks it may call.
                TableauDeBordDrawerSheet(
                    scopeDrawer, drawerState, onModifierInfosClick, onRapportGlobalClick,
                    onViderBaseClick, onAProposClick, nomGerant, dateFinLicence
                )
            }
        }
    ) {
        // The Scaffold's padding is applied to the column before the 16 dp margin and before
        // verticalScroll. This keeps the content clear of the top bar and lets the six cards
        // scroll on short screens.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(configuration?.nomService ?: "Tableau de bord", fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = { scopeDrawer.launch { drawerState.open() } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Menu")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color(0xFF1976D2),
                        navigationIconContentColor = Color.White,
                        titleContentColor = Color.White
                    )
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Reads nomGerant.value, so this text recomposes when the effect writes the name.
                Text("Bonjour ${nomGerant.value}", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The cards appear top to bottom in the order of these calls. Each one passes its
                // callback through unchanged.
                EntreeTableauDeBord("Vente", Icons.Default.ShoppingCart, Color(0xFF2E7D32), onVenteClick)
                EntreeTableauDeBord("Ajout de stock", Icons.Default.AddBox, Color(0xFF1976D2), onAjoutStockClick)
                EntreeTableauDeBord("Liste du stock", Icons.Default.Inventory, Color(0xFF0277BD), onListeStockClick)
                EntreeTableauDeBord("Factures", Icons.Default.ReceiptLong, Color(0xFF6A1B9A), onListeFacturesClick)
                EntreeTableauDeBord("Rapport journalier", Icons.Default.BarChart, Color(0xFFF57C00), onEcranVenteJournalierClick)
                EntreeTableauDeBord("Pertes", Icons.Default.RemoveCircle, Color(0xFFD32F2F), onPerteClick)
            }
        }
    }
}

/**
 * The clickable modifier is on the Card itself, so the whole full-width card is the touch target.
 * The icon has no content description because the title text beside it already names the entry.
 */
@Composable
private fun EntreeTableauDeBord(titre: String, icone: androidx.compose.ui.graphics.vector.ImageVector, couleur: Color, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = couleur)
    ) {
        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icone, contentDescription = null, tint = Color.White)
            Spacer(modifier = Modifier.width(16.dp))
            Text(titre, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
