/*
 * Edits the stored service configuration in a form. A one-time load fills five text fields and the
 * saved logo path from the configuration DAO. The user can then edit the fields and pick a new
 * image. Saving copies any picked image into app storage, writes a fresh ConfigurationService on
 * the IO dispatcher, and then calls onRetourClick on the main thread. All form values live in
 * remembered Compose state, which the load effect, the fields, the logo preview and the save
 * coroutine all share.
 */
package com.torvaren.gerant.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
 * onRetourClick serves two exits: the top bar's back arrow calls it directly, and the save path
 * calls it only after the database write.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModifierInfosScreen(onRetourClick: () -> Unit) {
    val context = LocalContext.current
    val database = AppDatabase.getDatabase(context)
    // Coroutines launched from this scope are tied to the screen's composition, and Compose
    // cancels them when the screen leaves it.
    val scope = rememberCoroutineScope()

    var nomGerant by remember { mutableStateOf("") }
    var nomService by remember { mutableStateOf("") }
    var typeService by remember { mutableStateOf("") }
    var contactWhatsapp by remember { mutableStateOf("") }
    var villeQuartier by remember { mutableStateOf("") }
    // Holds only an image picked during this visit. It stays null until the picker returns a
    // result, and it is never written back to the database as a content Uri.
    var logoUri by remember { mutableStateOf<Uri?>(null) }
    // Holds the absolute file path stored by a previous save, or null if no logo was ever saved.
    var logoExistant by remember { mutableStateOf<String?>(null) }
    // Set by the first tap on save, so a second tap while saving neither saves nor returns again.
    var enregistrementEnCours by remember { mutableStateOf(false) }

    // If the user cancels, GetContent delivers null, so an earlier pick made on this screen is
    // kept rather than cleared.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) logoUri = uri }

    // Keyed on Unit, this runs once per entry into composition. Each assignment replaces whatever
    // the field holds, so text typed before the read returns is overwritten.
    LaunchedEffect(Unit) {
        val config = database.configurationDao().recupererConfigurationSync()
        // When no configuration row exists, every field keeps its empty string and the logo box
        // shows its placeholder text.
        config?.let {
            nomGerant = it.nomGerant
            nomService = it.nomService
            typeService = it.typeService
            contactWhatsapp = it.contactWhatsapp
            villeQuartier = it.villeQuartier
            logoExistant = it.logoUri
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Modifier mes informations") },
                navigationIcon = {
                    IconButton(onClick = onRetourClick) {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "Retour"
                        )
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
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            OutlinedTextField(
                value = nomGerant,
                onValueChange = { nomGerant = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom du gérant") },
                singleLine = true
            )
            OutlinedTextField(
                value = nomService,
                onValueChange = { nomService = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom de l'établissement") },
                singleLine = true
            )
            OutlinedTextField(
                value = typeService,
                onValueChange = { typeService = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("ex: Restaurant, Frigo...") },
                singleLine = true
            )
            // The phone keyboard only changes the on-screen layout. Any characters typed or pasted
            // are still accepted and saved as they are.
            OutlinedTextField(
                value = contactWhatsapp,
                onValueChange = { contactWhatsapp = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Contact WhatsApp") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone
                ),
                singleLine = true
            )
            OutlinedTextField(
                value = villeQuartier,
                onValueChange = { villeQuartier = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ville / Quartier") },
                singleLine = true
            )
            Text("Logo de l'établissement", fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .border(2.dp, Color(0xFF1976D2), RoundedCornerShape(12.dp))
                    .clickable { launcher.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                // A newly picked image takes precedence over the saved logo file
                val imagePath = logoUri ?: logoExistant
                if (imagePath != null) {
                    // Coil gets the Uri directly for a fresh pick, or a File for the stored path.
                    // The String cast holds because logoExistant is the only non-Uri source.
                    Image(
                        painter = rememberAsyncImagePainter(
                            model = if (imagePath is Uri) imagePath
                            else File(imagePath as String)
                        ),
                        contentDescription = "Logo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text("Cliquez pour ajouter un logo", color = Color(0xFF1976D2))
                }
            }
            // This combines with the column's 16dp spacing on each side, so the gap between the
            // logo box and the button is 16 + 24 + 16 = 56dp.
            Spacer(modifier = Modifier.height(24.dp))
            Button(
                onClick = {
                    if (enregistrementEnCours) return@Button
                    enregistrementEnCours = true
                    scope.launch(Dispatchers.IO) {
                        // Starting from the stored path means a save without a new pick keeps the
                        // previous logo file unchanged.
                        var cheminLogo: String? = logoExistant
                        if (logoUri != null) {
                            // Copy the picked image into app storage so the path stays valid
                            val dossier = File(context.filesDir, "logos")
                            // mkdirs also creates missing parent folders. It only runs on the
                            // first save that brings a logo.
                            if (!dossier.exists()) dossier.mkdirs()
                            // The name embeds the current time in milliseconds, so each save with
                            // a new pick writes a separate file, for example logo_1234.png when
                            // currentTimeMillis returns 1234.
                            val fichier = File(dossier, "logo_${System.currentTimeMillis()}.png")
                            // logoUri was checked non-null just above; the content stream is
                            // opened here on the IO dispatcher.
                            // Both streams are closed even when the copy fails.
                            context.contentResolver.openInputStream(logoUri!!).use { input ->
                                FileOutputStream(fichier).use { output ->
                                    input?.copyTo(output)
                                }
                            }
                            // The absolute path, not the content Uri, is what gets stored. This is
                            // the String form that the preview reads back as a File.
                            cheminLogo = fichier.absolutePath
                        }
                        // The field values are read from Compose state when this line runs on the
                        // IO thread, so edits made after the tap but before this point are
                        // included.
                        val config = ConfigurationService(
                            nomGerant = nomGerant,
                            nomService = nomService,
                            typeService = typeService,
                            contactWhatsapp = contactWhatsapp,
                            villeQuartier = villeQuartier,
                            logoUri = cheminLogo
                        )
                        // Exactly one ConfigurationService is handed to the DAO per accepted tap,
                        // because the guard above rejects later taps.
                        database.configurationDao().enregistrerConfiguration(config)
                        // Called on the main thread only after the write returns, so the previous
                        // screen can read the saved values.
                        withContext(Dispatchers.Main) { onRetourClick() }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
            ) {
                Text("💾 ENREGISTRER", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
