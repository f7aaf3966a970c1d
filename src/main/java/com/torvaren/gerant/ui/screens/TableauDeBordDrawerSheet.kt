/*
 * Builds the content of a manager's navigation drawer: a title, the manager's name, an optional
 * licence expiry line coloured by days remaining, and four menu entries. Both state holders are
 * read during composition, so the sheet recomposes when the caller changes the name or the licence
 * date. Each entry starts closing the drawer in the caller's coroutine scope and then runs its own
 * callback.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension, it emits its children straight into the caller's Column. It only
 * reads nomGerant and dateFinLicence and never writes them.
 */
@Composable
fun ColumnScope.TableauDeBordDrawerSheet(
    scopeDrawer: CoroutineScope,
    drawerState: DrawerState,
    onModifierInfosClick: () -> Unit,
    onRapportGlobalClick: () -> Unit,
    onViderBaseClick: () -> Unit,
    onAProposClick: () -> Unit,
    nomGerant: MutableState<String>,
    dateFinLicence: MutableState<Long?>
) {
    Spacer(Modifier.height(16.dp))
    Text(
        text = "Menu Gérant",
        modifier = Modifier.padding(16.dp),
        color = Color(0xFF1976D2),
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold
    )
    
    // Afficher l'affichage du nom du gérant dans le drawer
    Text(
        text = "Gérant: ${nomGerant.value}",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = Color.Gray,
        fontSize = 16.sp
    )
    
    // Afficher la date et le nombre de jours restants
    if (dateFinLicence.value != null) {
        // The pattern and default locale give, for example, 05/03/2025 for the fifth of March.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dateFinStr = dateFormat.format(Date(dateFinLicence.value!!))
        // Long division truncates toward zero. With 36 hours left this gives 1. Twelve hours after
        // expiry, -0.5 truncates to 0, so the licence reads as zero days left rather than expired
        // until a full day has passed.
        val joursRestants = ((dateFinLicence.value!! - System.currentTimeMillis()) / (1000 * 60 * 60 * 24)).toInt()
        
        // Branches are checked in order. A negative value is red, 0 through 7 is orange, and 8 or
        // more is green. So 7 shows orange and 8 shows green.
        val couleurFin = when {
            joursRestants < 0 -> Color.Red
            joursRestants <= 7 -> Color(0xFFF57C00)
            else -> Color(0xFF2E7D32)
        }
        Text(
            text = "Licence valide jusqu'au : $dateFinStr",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = couleurFin,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
        // "(Expirée)" appears only once joursRestants is negative, matching the red colour above.
        Text(
            text = if (joursRestants >= 0) "($joursRestants jours restants)" else "(Expirée)",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            color = couleurFin,
            fontSize = 12.sp
        )
    }
    
    Divider(modifier = Modifier.padding(vertical = 8.dp))
    // drawerState.close() runs in a launched coroutine and is not awaited. The callback therefore
    // fires at once, while the drawer is still animating shut.
    NavigationDrawerItem(
        label = { Text("Modifier les Infos") },
        selected = false,
        onClick = {
            scopeDrawer.launch { drawerState.close() }
            onModifierInfosClick()
        },
        icon = { Icon(Icons.Default.Edit, null) }
    )
    NavigationDrawerItem(
        label = { Text("Rapport Global") },
        selected = false,
        onClick = {
            scopeDrawer.launch { drawerState.close() }
            onRapportGlobalClick()
        },
        icon = { Icon(Icons.Default.Assessment, null) }
    )
    // This divider separates the two entries below from the editing and report entries above it.
    Divider(modifier = Modifier.padding(vertical = 8.dp))
    // The sheet deletes nothing itself. It only closes the drawer and calls onViderBaseClick.
    NavigationDrawerItem(
        label = { Text("Vider la Base de Données") },
        selected = false,
        onClick = {
            scopeDrawer.launch { drawerState.close() }
            onViderBaseClick()
        },
        icon = { Icon(Icons.Default.DeleteSweep, null) }
    )
    NavigationDrawerItem(
        label = { Text("À propos") },
        selected = false,
        onClick = {
            scopeDrawer.launch { drawerState.close() }
            onAProposClick()
        },
        icon = { Icon(Icons.Default.Info, null) }
    )
}
