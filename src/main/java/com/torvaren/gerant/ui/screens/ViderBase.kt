/*
 * Shows a warning screen whose red button opens a confirmation dialog, and on confirmation runs a
 * background sequence: compute today's totals, build a PDF report, offer it to a sharing app, then
 * empty the product, ticket, line and loss tables and navigate back. Three remembered state values
 * drive the flow. The dialog flag shows the confirmation, the loading flag shows a spinner during
 * the work, and the error text appears under the button when any step throws. The work runs on an
 * IO coroutine from the composition's scope, and only the final navigation call is switched to the
 * main thread.
 */
package com.torvaren.gerant.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.genererRapportPDF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable

fun ViderBaseScreen(onRetourClick: () -> Unit) {

    val context = LocalContext.current

    val db = AppDatabase.getDatabase(context)

    // Coroutines launched from this scope are cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()



    // Only the red button sets this to true; confirming, cancelling or dismissing the dialog each
    // reset it to false.
    var afficherDialogue by remember { mutableStateOf(false) }

    var isLoading by remember { mutableStateOf(false) }

    // An empty string means no error; the red Text at the bottom of the column is shown only when
    // this holds a message.
    var messageErreur by remember { mutableStateOf("") }



    Scaffold(

        topBar = {

            TopAppBar(

                title = { Text("Vider la base de données") },

                navigationIcon = {

                    IconButton(onClick = onRetourClick) {

                        Icon(Icons.Default.ArrowBack, contentDescription = "Retour")

                    }

                },

                colors = TopAppBarDefaults.topAppBarColors(

                    containerColor = Color(0xFFD32F2F),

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

                .padding(16.dp),

            verticalArrangement = Arrangement.spacedBy(16.dp),

            horizontalAlignment = Alignment.Start

        ) {

            Text(

                text = "Attention : Action Irréversible",

                color = Color.Red,

                fontSize = 22.sp,

                fontWeight = FontWeight.Bold

            )

            Text(

                text = "Cette action va supprimer définitivement toutes vos données (produits, ventes, tickets, pertes).",

                fontSize = 16.sp

            )

            Text(

                text = "Avant de tout effacer, l'application va générer un rapport PDF de sauvegarde que vous pourrez envoyer par WhatsApp.",

                fontSize = 16.sp,

                color = Color.DarkGray

            )



            Spacer(modifier = Modifier.height(24.dp))



            // The button only opens the confirmation dialog; no data is read or deleted until the
            // dialog's confirm button is pressed.
            Button(

                onClick = { afficherDialogue = true },

                modifier = Modifier.fillMaxWidth().height(60.dp),

                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))

            ) {

                Text("EFFACER TOUTES LES DONNÉES", fontSize = 16.sp)

            }

            if (isLoading) {

                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))

            }

            if (messageErreur.isNotEmpty()) {

                Text(messageErreur, color = Color.Red)

            }

        }

    }



    // Drawn after the Scaffold, so it appears over the screen whenever the flag is true.
    if (afficherDialogue) {

        AlertDialog(

            onDismissRequest = { afficherDialogue = false },

            title = { Text("Confirmation") },

            text = { Text("Êtes-vous sûr de vouloir tout supprimer ?") },

            confirmButton = {

                TextButton(onClick = {

                    afficherDialogue = false

                    isLoading = true

                    scope.launch(Dispatchers.IO) {

                        // The click handler closes the dialog and turns on the spinner before
                        // launching this block on Dispatchers.IO. An exception at any step skips
                        // every later step, including the deletes and the navigation back.
                        try {

                            // calcul des totaux du jour

                            val calendar = java.util.Calendar.getInstance()

                            // Truncates the current time to local midnight. For example,
                            // 14:37:12.500 today becomes 00:00:00.000 today in the device time
                            // zone. That millisecond value is passed as the start of day to every
                            // query below and to the report.
                            calendar.set(java.util.Calendar.HOUR_OF_DAY, 0)

                            calendar.set(java.util.Calendar.MINUTE, 0)

                            calendar.set(java.util.Calendar.SECOND, 0)

                            calendar.set(java.util.Calendar.MILLISECOND, 0)

                            val debutDuJour = calendar.timeInMillis



                            // A null sum becomes 0.0, so the report receives a plain Double. The
                            // two invoice counts are used as returned, and the broken-product
                            // total falls back to the integer 0.
                            val totalVentes = db.configurationDao().totalVentesDuJour(debutDuJour) ?: 0.0

                            val totalRemboursements = db.configurationDao().totalRemboursementsDuJour(debutDuJour) ?: 0.0

                            val nbPayees = db.configurationDao().nbFacturesPayeesDuJour(debutDuJour)

                            val nbNonPayees = db.configurationDao().nbFacturesNonPayeesDuJour(debutDuJour)

                            val totalCasses = db.configurationDao().totalProduitsCassesDuJour(debutDuJour) ?: 0



                            // génération du PDF

                            val pdfFile = genererRapportPDF(

                                context, db, totalVentes, totalRemboursements,

                                nbPayees, nbNonPayees, totalCasses, debutDuJour

                            )



                            // When genererRapportPDF returns null, no share is attempted and
                            // execution goes straight on to the deletes.
                            if (pdfFile != null) {

                                // The authority string must match a FileProvider declared for this
                                // package. Otherwise getUriForFile throws
                                // IllegalArgumentException, which the outer catch turns into the
                                // on-screen error.
                                val pdfUri = FileProvider.getUriForFile(

                                    context,

                                    "${context.packageName}.fileprovider",

                                    pdfFile

                                )



                                val whatsappIntent = Intent(Intent.ACTION_SEND).apply {

                                    type = "application/pdf"

                                    putExtra(Intent.EXTRA_STREAM, pdfUri)

                                    putExtra(Intent.EXTRA_TEXT, "Voici le rapport de sauvegarde avant réinitialisation.")

                                    // Grants the receiving app read access to the content URI;
                                    // without it, the receiver cannot open the PDF.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                                }



                                // First targets the single app named by the package. If that app
                                // is not installed, startActivity throws
                                // ActivityNotFoundException, and the catch clears the package and
                                // opens a chooser listing every app that accepts a PDF.
                                try {

                                    whatsappIntent.setPackage("com.whatsapp")

                                    context.startActivity(whatsappIntent)

                                } catch (e: Exception) {

                                    whatsappIntent.setPackage(null)

                                    context.startActivity(Intent.createChooser(whatsappIntent, "Envoyer le rapport via"))

                                }

                            }



                            // vidage de la base dans l'ordre

                            db.configurationDao().viderTousLesProduits()

                            // Each table is emptied by a separate DAO call. If one call throws,
                            // the tables emptied before it stay empty and the rest are left
                            // untouched.
                            db.configurationDao().viderTousLesTickets()

                            db.configurationDao().viderToutesLesLignes()

                            db.configurationDao().viderToutesLesPertes()



                            // The spinner is cleared before leaving the screen, which happens on
                            // the main thread.
                            isLoading = false

                            // Reached only when every step above completed without throwing; the
                            // callback drives UI navigation, so it is switched to the main thread.
                            withContext(Dispatchers.Main) { onRetourClick() }

                        } catch (e: Exception) {

                            // If the exception has no message, the interpolation shows "Erreur :
                            // null". Clearing the spinner lets the user press the button and
                            // confirm again.
                            messageErreur = "Erreur : ${e.message}"

                            isLoading = false

                        }

                    }

                }) { Text("Oui, tout effacer", color = Color.Red) }

            },

            dismissButton = {

                TextButton(onClick = { afficherDialogue = false }) { Text("Annuler") }

            }

        )

    }

}
