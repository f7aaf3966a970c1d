/*
 * Collects a new product's fields as text and checks them only when save is tapped. After a valid
 * tap it works on the IO dispatcher: copierPhoto first copies the optional picture into app
 * storage, then a Produit is inserted through the configuration DAO, and onValiderClick runs on
 * the main thread. The picture's rotation stays preview-only state until that save, when
 * copierPhoto applies the same angle to the stored file. Every field is remember state, so values
 * survive recomposition but not leaving the screen.
 */
package com.torvaren.gerant.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.Produit
import com.torvaren.gerant.rotateImage
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * New product: name, quantity, prices, charges and an optional picture, copied into app storage
 * (files/produits) and turned a quarter at a time on request; its path is the product's imageUri.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AjoutStockScreen(onRetourClick: () -> Unit, onValiderClick: () -> Unit) {
    val context = LocalContext.current
    val database = AppDatabase.getDatabase(context)
    // This scope belongs to the composition. If the screen leaves composition while a save runs,
    // the coroutine is cancelled and may never reach onValiderClick.
    val scope = rememberCoroutineScope()

    var nomProduit by remember { mutableStateOf("") }
    var quantite by remember { mutableStateOf("") }
    var prixAchat by remember { mutableStateOf("") }
    var prixVente by remember { mutableStateOf("") }
    var charges by remember { mutableStateOf("") }
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    // Rotation in degrees. It only ever holds 0, 90, 180 or 270, because a new pick resets it to 0
    // and each turn does (r + 90) % 360.
    var rotation by remember { mutableStateOf(0) }
    var messageErreur by remember { mutableStateOf("") }
    // Set by the first valid tap, so a second tap while saving adds no second product.
    var enregistrementEnCours by remember { mutableStateOf(false) }

    // GetContent gives null when the picker is closed without a choice; the current picture and
    // turn then stay. A new picture resets the turn so the old angle is not applied to it.
    val launcherGalerie = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) { imageUri = uri; rotation = 0 } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ajout de stock", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onRetourClick) { Icon(Icons.Default.ArrowBack, "Retour") }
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
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The Number keyboard only suggests digits; the fields still accept any text, which is
            // why each value is parsed and checked at save time.
            val nombre = KeyboardOptions(keyboardType = KeyboardType.Number)
            OutlinedTextField(nomProduit, { nomProduit = it }, label = { Text("Nom du produit") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(quantite, { quantite = it }, label = { Text("Quantité") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = nombre, singleLine = true)
            OutlinedTextField(prixAchat, { prixAchat = it }, label = { Text("Prix d'achat (FCFA)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = nombre, singleLine = true)
            OutlinedTextField(prixVente, { prixVente = it }, label = { Text("Prix de vente (FCFA)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = nombre, singleLine = true)
            OutlinedTextField(charges, { charges = it }, label = { Text("Charges (FCFA, optionnel)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = nombre, singleLine = true)

            // Tapping the frame opens the picker for any image type; picking again replaces the
            // current picture.
            Box(
                modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp))
                    .border(2.dp, Color(0xFF1976D2), RoundedCornerShape(12.dp)).clickable { launcherGalerie.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                if (imageUri != null) {
                    // rotate only turns the drawn preview. The file is turned later by copierPhoto
                    // with the same angle, so the preview and the stored picture agree.
                    Image(
                        painter = rememberAsyncImagePainter(imageUri), contentDescription = "Photo du produit",
                        modifier = Modifier.fillMaxSize().rotate(rotation.toFloat()), contentScale = ContentScale.Fit
                    )
                } else {
                    Text("Cliquez pour ajouter une photo (optionnel)", color = Color(0xFF1976D2))
                }
            }
            if (imageUri != null) {
                // Each tap adds a quarter turn: 0 → 90 → 180 → 270 → 0.
                OutlinedButton(onClick = { rotation = (rotation + 90) % 360 }, modifier = Modifier.fillMaxWidth()) {
                    Text("PIVOTER LA PHOTO")
                }
            }

            if (messageErreur.isNotEmpty()) Text(messageErreur, color = Color.Red)

            Button(
                onClick = {
                    val qte = quantite.trim().toIntOrNull()
                    val achat = prixAchat.trim().toDoubleOrNull()
                    val vente = prixVente.trim().toDoubleOrNull()
                    val frais = if (charges.isBlank()) 0.0 else charges.trim().toDoubleOrNull()
                    messageErreur = when {
                        // The checks run in order and only the first failure is shown: a blank
                        // name with quantity "abc" reports only the name. Quantity must parse as
                        // Int and be at least 0, so "12" passes while "-1" and "1.5" fail. Prices
                        // only need to parse as Double. Blank charges count as 0.0.
                        nomProduit.isBlank() -> "Le nom du produit est obligatoire."
                        qte == null || qte < 0 -> "La quantité doit être un nombre entier."
                        achat == null || vente == null -> "Les prix doivent être des nombres."
                        frais == null -> "Les charges doivent être un nombre."
                        else -> ""
                    }
                    if (messageErreur.isEmpty() && !enregistrementEnCours) {
                        // The flag is set before the launch and never reset in this screen, so
                        // after the first valid tap the button starts no further saves.
                        enregistrementEnCours = true
                        scope.launch(Dispatchers.IO) {
                            // The picture is copied before the insert so the row gets its final
                            // path. If copierPhoto returns null, the product is saved with no
                            // picture.
                            val chemin = imageUri?.let { copierPhoto(context, it, rotation) }
                            // The !! hold here because messageErreur is empty only when qte,
                            // achat, vente and frais all parsed to non-null values.
                            database.configurationDao().ajouterProduit(
                                Produit(
                                    nomProduit = nomProduit.trim(), quantite = qte!!, prixAchat = achat!!,
                                    prixVente = vente!!, charges = frais!!, imageUri = chemin
                                )
                            )
                            // The switch back to Main makes the caller's navigation run on the
                            // main thread, after the insert has returned.
                            withContext(Dispatchers.Main) { onValiderClick() }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
            ) {
                Text("ENREGISTRER LE PRODUIT", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        }
    }
}

/** Copies a picked picture under files/produits, turned by rotation degrees; null when it fails. */
private fun copierPhoto(context: android.content.Context, uri: Uri, rotation: Int): String? = try {
    // The result of mkdirs is not checked. If the folder can't be made, FileOutputStream throws
    // and the catch below returns null.
    val dossier = File(context.filesDir, "produits")
    if (!dossier.exists()) dossier.mkdirs()
    // The file name comes from the clock, and the .png extension is fixed whichever branch writes
    // the file.
    val fichier = File(dossier, "produit_${System.currentTimeMillis()}.png")
    // At 0 degrees the picked bytes are copied as they are, without decoding. Any other angle
    // decodes the picture to a Bitmap, turns it with rotateImage and writes it as PNG; for PNG,
    // compress ignores the quality of 100.
    if (rotation == 0) {
        context.contentResolver.openInputStream(uri)?.use { entree -> FileOutputStream(fichier).use { entree.copyTo(it) } }
    } else {
        // decodeStream returns null for data it can't decode, and openInputStream may give null;
        // in either case nothing is written.
        val image = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (image != null) FileOutputStream(fichier).use { rotateImage(image, rotation.toFloat()).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    // The exists check turns every "nothing written" case (no stream, or a failed decode) into
    // null instead of a path to a missing file.
    if (fichier.exists()) fichier.absolutePath else null
} catch (e: Exception) {
    // Any Exception, such as an I/O or permission failure, is logged and turned into null, so
    // saving the product goes on with no picture.
    e.printStackTrace()
    null
}
