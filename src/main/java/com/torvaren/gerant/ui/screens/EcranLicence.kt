/*
 * Shows the licence lock screen. On entering composition it asks LicenceManager.verifier for the
 * status and shows a message for it. Its button asks LicenceManager.activer and calls onActiver
 * only for an ACTIVE answer; any other answer replaces the shown status. A spinner takes the
 * button's place while activation runs.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvaren.gerant.licence.LicenceManager
import com.torvaren.gerant.licence.LicenceStatut
import kotlinx.coroutines.launch

/**
 * Shown while the licence is not active: says why, and asks the licence server to activate.
 * onActiver runs only when the server grants the licence.
 */
@Composable
fun EcranLicenceScreen(onActiver: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // null means the first check has not returned yet and selects the "checking" text below.
    var statut by remember { mutableStateOf<LicenceStatut?>(null) }
    var enCours by remember { mutableStateOf(false) }

    // Keyed on Unit, the check runs once each time the screen enters composition, not on every
    // recomposition. Even when it returns ACTIVE the screen stays; only the button calls
    // onActiver.
    LaunchedEffect(Unit) { statut = LicenceManager.verifier(context) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null, tint = Color(0xFFD32F2F), modifier = Modifier.size(64.dp))
        Spacer(modifier = Modifier.height(16.dp))
        Text("Licence non active", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color(0xFFD32F2F))
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            when (val s = statut) {
                // ACTIVE and HORS_LIGNE_TOLERE both fall to the else branch and show "Licence
                // valide.".
                null -> "Vérification de la licence…"
                is LicenceStatut.EXPIREE -> "Votre licence a expiré."
                is LicenceStatut.REFUSEE -> s.raison
                is LicenceStatut.SERVEUR_INJOIGNABLE -> "Le serveur de licences est injoignable. Vérifiez votre connexion."
                else -> "Licence valide."
            },
            fontSize = 16.sp,
            color = Color.DarkGray,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(32.dp))
        // While enCours is true the button is gone, so a second activation can't start during the
        // first.
        if (enCours) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = {
                    scope.launch {
                        // activer switches to the IO dispatcher itself, so this coroutine stays on
                        // the main thread and can update the state directly.
                        enCours = true
                        val reponse = LicenceManager.activer(context)
                        enCours = false
                        // Only ACTIVE leaves the screen. A HORS_LIGNE_TOLERE answer (server
                        // unreachable but a stored end date still ahead) is shown as "Licence
                        // valide." and not passed on.
                        if (reponse is LicenceStatut.ACTIVE) onActiver() else statut = reponse
                    }
                },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
            ) {
                Text("ACTIVER LA LICENCE", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        }
    }
}
