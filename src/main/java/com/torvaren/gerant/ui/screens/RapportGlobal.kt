/*
 * Asks for a start and an end date as text and checks them. It then builds the period's PDF on
 * Dispatchers.IO through genererRapportGlobalPDF and hands the file to partagerPdf on the main
 * thread. Both fields start at today's date. A parse or order error sets messageErreur, and
 * nothing is launched. isLoading shows a spinner while the report is being built.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.genererRapportGlobalPDF
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A start and an end day (dd/MM/yyyy, both whole days), then the period's PDF report, shared. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RapportGlobalScreen(onRetourClick: () -> Unit) {
    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    val scope = rememberCoroutineScope()
    // Non-lenient parsing rejects impossible days such as 31/02 instead of rolling them into the
    // next month. remember keeps one formatter for the screen's life. Each date is read as
    // midnight in the device's default time zone.
    val format = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { isLenient = false } }
    // Both dates start as today, so an untouched form asks for today's report.
    var dateDebut by remember { mutableStateOf(format.format(Date())) }
    var dateFin by remember { mutableStateOf(format.format(Date())) }
    var isLoading by remember { mutableStateOf(false) }
    var messageErreur by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Rapport global", fontWeight = FontWeight.Bold) },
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
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            OutlinedTextField(dateDebut, { dateDebut = it }, label = { Text("Du (jj/mm/aaaa)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(dateFin, { dateFin = it }, label = { Text("Au (jj/mm/aaaa)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // runCatching turns a parse exception, or a null parse result hitting !!, into null.
            // The end day gets 24*60*60*1000 - 1 = 86,399,999 ms added. So 05/03 to 05/03 covers
            // 00:00:00.000 to 23:59:59.999 on a day of normal length.
            Button(
                onClick = {
                    val debut = runCatching { format.parse(dateDebut.trim())!!.time }.getOrNull()
                    // The end day is included up to its last millisecond.
                    val fin = runCatching { format.parse(dateFin.trim())!!.time + 24L * 60 * 60 * 1000 - 1 }.getOrNull()
                    messageErreur = when {
                        // Checked first, so the order test below only compares two parsed values.
                        debut == null || fin == null -> "Dates invalides : utilisez le format jj/mm/aaaa."
                        // Equal days pass, because the end is pushed to the last millisecond of
                        // its day. 06/03 to 05/03 fails.
                        debut > fin -> "La date de début doit précéder la date de fin."
                        else -> ""
                    }
                    if (messageErreur.isEmpty()) {
                        isLoading = true
                        scope.launch(Dispatchers.IO) {
                            // debut and fin are non-null here, because the error text is empty
                            // only when both dates parsed.
                            val pdf = genererRapportGlobalPDF(context, db, debut!!, fin!!)
                            withContext(Dispatchers.Main) {
                                isLoading = false
                                // A null file from the generator is the failure case; it sets the
                                // error text instead of sharing.
                                if (pdf != null) partagerPdf(context, pdf, "Voici le rapport de la période.", "Envoyer le rapport via")
                                else messageErreur = "Erreur lors de la génération du rapport."
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
            ) { Text("GÉNÉRER ET ENVOYER LE PDF", fontWeight = FontWeight.Bold) }
            // The spinner is centred under the button while isLoading is true.
            if (isLoading) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            if (messageErreur.isNotEmpty()) Text(messageErreur, color = Color.Red)
        }
    }
}
