/*
 * Shows today's sales and refund totals, paid and unpaid bill counts, the broken-product count,
 * and the lists of paid bills and losses. The same figures are turned into a PDF that is shared.
 * Two DAO flows supply the paid bills and the losses. Each change to either list restarts an
 * effect that reads the totals and counts again into local state. The PDF button passes that state
 * to genererRapportPDF on Dispatchers.IO and hands the file to partagerPdf, which
 * RapportGlobalScreen also calls.
 */
package com.torvaren.gerant.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.torvaren.gerant.debutDeJournee
import com.torvaren.gerant.genererRapportPDF
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Today's figures, paid bills and losses, and the daily PDF report shared like ViderBaseScreen's. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RapportJournalierScreen(onRetourClick: () -> Unit) {
    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    val dao = db.configurationDao()
    val scope = rememberCoroutineScope()
    // Computed once and kept by remember. Every query below uses this same value while the screen
    // stays in composition, even after midnight.
    val debutDuJour = remember { debutDeJournee() }
    val ticketsPayes by dao.obtenirTicketsPayesDuJour(debutDuJour).collectAsState(initial = emptyList())
    val pertes by dao.obtenirPertesDuJour(debutDuJour).collectAsState(initial = emptyList())

    // These figures show 0 until the effect below has run once.
    var totalVentes by remember { mutableStateOf(0.0) }
    var totalRemboursements by remember { mutableStateOf(0.0) }
    var nbPayees by remember { mutableStateOf(0) }
    var nbNonPayees by remember { mutableStateOf(0) }
    var nbCasses by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }
    var messageErreur by remember { mutableStateOf("") }

    // Read again whenever today's paid bills or losses change.
    LaunchedEffect(ticketsPayes, pertes) {
        // LaunchedEffect restarts, cancelling any run in progress, whenever either list changes. A
        // change that alters neither list, such as one to unpaid bills only, does not refresh the
        // figures. Null sums are shown as 0.
        totalVentes = dao.totalVentesDuJour(debutDuJour) ?: 0.0
        totalRemboursements = dao.totalRemboursementsDuJour(debutDuJour) ?: 0.0
        // The counts are used as returned, with no null fallback.
        nbPayees = dao.nbFacturesPayeesDuJour(debutDuJour)
        nbNonPayees = dao.nbFacturesNonPayeesDuJour(debutDuJour)
        nbCasses = dao.totalProduitsCassesDuJour(debutDuJour) ?: 0
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Rapport journalier", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onRetourClick) { Icon(Icons.Default.ArrowBack, "Retour") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFFF57C00),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Total des ventes : $totalVentes FCFA", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
            Text("Remboursements : $totalRemboursements FCFA", fontSize = 16.sp)
            Text("Factures payées : $nbPayees", fontSize = 16.sp)
            Text("Factures non payées : $nbNonPayees", fontSize = 16.sp)
            Text("Produits cassés : $nbCasses", fontSize = 16.sp, color = Color.Red)
            Divider()
            Text("Factures payées du jour", fontWeight = FontWeight.Bold)
            // One line per paid bill, in the order the flow gives them.
            ticketsPayes.forEach { Text("Table ${it.numeroTable} - Client ${it.numeroClient} : ${it.montantTotal} FCFA", fontSize = 14.sp) }
            Divider()
            Text("Pertes du jour", fontWeight = FontWeight.Bold)
            pertes.forEach { Text("${it.quantitePerdue} × ${it.nomProduit} (${it.raison})", fontSize = 14.sp) }
            Button(
                onClick = {
                    isLoading = true
                    scope.launch(Dispatchers.IO) {
                        // Uses the figures currently held in state, so the PDF matches the screen
                        // as of the last refresh.
                        val pdf = genererRapportPDF(context, db, totalVentes, totalRemboursements, nbPayees, nbNonPayees, nbCasses, debutDuJour)
                        withContext(Dispatchers.Main) {
                            isLoading = false
                            // isLoading is cleared before the result is checked. A null file sets
                            // the error text, and no share is attempted.
                            if (pdf != null) partagerPdf(context, pdf, "Voici le rapport du jour.", "Envoyer le rapport via")
                            else messageErreur = "Erreur lors de la génération du rapport."
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
            ) { Text("GÉNÉRER ET ENVOYER LE PDF", fontWeight = FontWeight.Bold) }
            if (isLoading) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            if (messageErreur.isNotEmpty()) Text(messageErreur, color = Color.Red)
        }
    }
}

/** Shares a PDF through the FileProvider: WhatsApp first, else a chooser (as ViderBaseScreen does). */
internal fun partagerPdf(context: Context, pdf: File, texte: String, titre: String) {
    // getUriForFile builds a content URI under the authority packageName + ".fileprovider". It
    // throws IllegalArgumentException if the file lies outside the paths configured for that
    // provider, and that call is outside the try below.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdf)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, texte)
        // Lets the receiving app read the content URI, which it could not open otherwise.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        // startActivity throws ActivityNotFoundException when no activity in that package handles
        // the intent. The catch takes any Exception.
        intent.setPackage("com.whatsapp")
        context.startActivity(intent)
    } catch (e: Exception) {
        // Clearing the package lets the chooser list every app that accepts this send, under the
        // title titre.
        intent.setPackage(null)
        context.startActivity(Intent.createChooser(intent, titre))
    }
}
