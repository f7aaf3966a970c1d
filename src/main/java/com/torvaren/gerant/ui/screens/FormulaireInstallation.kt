/*
 * Shows a one-page setup form that collects the manager's and service's details and an optional
 * logo, then saves them as the app configuration. Each text field and the logo pick are kept in
 * remembered Compose state. Picking an image stores its content Uri, which drives the preview box.
 * On a valid tap, a coroutine on the IO dispatcher copies the image into the app's files
 * directory, builds a ConfigurationService with the copied file path, writes it through
 * configurationDao, and only then calls onValiderClick on the main thread. The back arrow calls
 * onRetourClick and saves nothing.
 */
package com.torvaren.gerant.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.ConfigurationService
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in is required because this Material3 TopAppBar API is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormulaireInstallationScreen(
    onRetourClick: () -> Unit,
    onValiderClick: () -> Unit
) {
    // Field values use plain remember, so they survive recomposition but are lost if the activity
    // is recreated.
    var nomGerant by remember { mutableStateOf("") }
    var nomService by remember { mutableStateOf("") }
    var typeService by remember { mutableStateOf("") }
    var contactWhatsapp by remember { mutableStateOf("") }
    var villeQuartier by remember { mutableStateOf("") }
    // Holds only the picker's Uri for the preview. It becomes a file path at save time, and null
    // means the configuration is saved with no logo.
    var logoUri by remember { mutableStateOf<Uri?>(null) }
    // Set by the first valid tap, so a second tap while saving neither saves nor navigates again.
    var enregistrementEnCours by remember { mutableStateOf(false) }

    // GetContent opens the system picker for the MIME type passed to launch. A cancelled pick
    // returns null, which leaves any logo chosen earlier in place.
    val launcherGalerie = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) logoUri = uri }

    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    // This scope is tied to the composition, so the save coroutine is cancelled if the screen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Installation de GERANTX", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onRetourClick) {
                        Icon(Icons.Default.ArrowBack, "Retour")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF1976D2),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Bienvenue ! Remplissez ces informations pour configurer votre application.",
                color = Color.DarkGray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )

            // Each field passes its value and its onValueChange positionally, writing straight
            // back into the matching state above.
            OutlinedTextField(nomGerant, { nomGerant = it }, label = { Text("Votre nom (Gérant)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(nomService, { nomService = it }, label = { Text("Nom de votre service") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(typeService, { typeService = it }, label = { Text("Type (ex: Transitaire)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // The Phone keyboard type only changes the on-screen keyboard; the text itself is
            // never checked.
            OutlinedTextField(contactWhatsapp, { contactWhatsapp = it }, label = { Text("Contact") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true)
            OutlinedTextField(villeQuartier, { villeQuartier = it }, label = { Text("Ville, Quartier") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

            Text("Logo de votre établissement (Optionnel)", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Box(
                modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)).border(2.dp, Color(0xFF1976D2), RoundedCornerShape(12.dp)).clickable { launcherGalerie.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                // Coil loads the content Uri asynchronously, so the preview may appear a moment
                // after the pick.
                if (logoUri != null) {
                    Image(painter = rememberAsyncImagePainter(logoUri), contentDescription = "Logo", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    Text("Cliquez pour ajouter votre logo", color = Color(0xFF1976D2))
                }
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Only nomGerant and nomService must be non-blank; the other three fields may be saved
            // as empty strings. For example, a name of "   " fails isNotBlank, and the tap then
            // does nothing and shows no message.
            Button(
                onClick = {
                    if (!enregistrementEnCours && nomGerant.isNotBlank() && nomService.isNotBlank()) {
                        enregistrementEnCours = true
                        // The file copy and database write run on Dispatchers.IO; onValiderClick is
                        // invoked back on the main thread, after the save has returned.
                        scope.launch(Dispatchers.IO) {
                            // Logique de copie du logo...
                            var chemin: String? = null
                            if (logoUri != null) {
                                try {
                                    val dossier = File(context.filesDir, "logos")
                                    // mkdirs creates the logos folder on the first save that
                                    // includes a logo.
                                    if (!dossier.exists()) dossier.mkdirs()
                                    // The current time in milliseconds makes each copy's name
                                    // distinct, for example logo_1700000000000.png, so an earlier
                                    // logo file is never overwritten.
                                    val fichierDest = File(dossier, "logo_${System.currentTimeMillis()}.png")
                                    // The picked content Uri is copied into app-private storage so
                                    // the saved configuration holds a plain file path instead of
                                    // the picker's Uri.
                                    // Both streams are closed even when the copy fails.
                                    context.contentResolver.openInputStream(logoUri!!).use { entree ->
                                        FileOutputStream(fichierDest).use { sortie ->
                                            entree?.copyTo(sortie)
                                        }
                                    }
                                    // The path is set only after the copy block returns. If any
                                    // exception is thrown, chemin stays null and the configuration
                                    // is saved without a logo. If openInputStream returns null,
                                    // the copy is skipped, but the empty file is kept and its path
                                    // is still saved.
                                    chemin = fichierDest.absolutePath
                                } catch (e: Exception) { e.printStackTrace() }
                            }

                            // The field values are read when the coroutine runs, just after the
                            // tap, so edits made during the save may be picked up.
                            val config = ConfigurationService(
                                nomGerant = nomGerant,
                                nomService = nomService,
                                typeService = typeService,
                                contactWhatsapp = contactWhatsapp,
                                villeQuartier = villeQuartier,
                                logoUri = chemin
                            )
                            // This runs on the IO thread and must return before navigation, so the
                            // next screen finds the configuration already stored.
                            db.configurationDao().enregistrerConfiguration(config)
                            // The navigation callback touches UI state, so it is switched back to
                            // the main dispatcher.
                            withContext(Dispatchers.Main) { onValiderClick() }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
            ) {
                // Visible label of the save-and-continue button.
                Text("VALIDER ET ENTRER", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        }
    }
}
