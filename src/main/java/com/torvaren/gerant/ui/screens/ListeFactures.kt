/*
 * Shows the day's bills that are not cancelled, in three levels: tables, then a table's clients,
 * then a client's lines. Data flows from the DAO's ticket Flow through listeTickets into three
 * LaunchedEffects, which rebuild the table summaries, the chosen table's client groups and the
 * chosen client's lines. Actions (mark paid, break a line, send, cancel) write through the DAO.
 * The lines are reloaded either by the Flow's next emission or by bumping versionLignes. Selection
 * lives in MutableState objects that helper functions receive and write.
 */
package com.torvaren.gerant.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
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
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.LigneTicket
import com.torvaren.gerant.data.TicketVente
import com.torvaren.gerant.debutDeJournee
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A table of the day with the DAO's per-table figures. */
data class TableResume(
    val table: String,
    val totalVentes: Double,
    val nbClients: Int,
    val nbNonPayees: Int,
    val nbPayees: Int,
    val nbCasses: Int,
    val dateDerniereVente: Long
)

/** A client of a table with their tickets, their total and whether all of them are paid. */
data class ClientGroupe(
    val client: String,
    val tickets: List<TicketVente>,
    val total: Double,
    val estPaye: Boolean
)

/** Sold and damaged lines count quantity × unit price, broken ones their refund, others 0. */
private fun totalSelonStatut(lignes: List<LigneTicket>) = lignes.sumOf {
    /**
     * Example: a VENDU line of 2 × 1500.0 counts 3000.0, and a CASSE line with montantRembourse
     * 500.0 counts 500.0; any other status counts 0.0.
     */
    when (it.statut) {
        "VENDU", "DOMMAGE" -> it.quantite * it.prixUnitaire
        "CASSE" -> it.montantRembourse
        else -> 0.0
    }
}

/** The break button's icon on a sold line. */
@Composable
fun CasserIcon() {
    // The icon uses the same red (0xFFD32F2F) as the cancel button.
    Icon(Icons.Filled.BrokenImage, contentDescription = "Casser", tint = Color(0xFFD32F2F))
}

/** Tables of the day, then a table's clients, then a client's bill; back steps out one level. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListeFacturesScreen(onRetourClick: () -> Unit) {
    val context = LocalContext.current
    val db = AppDatabase.getDatabase(context)
    val dao = db.configurationDao()
    val scope = rememberCoroutineScope()

    // Kept without keys, the start of the day is fixed when the screen enters composition and does
    // not move while the screen stays open.
    val debutJournee = remember { debutDeJournee() }
    // collectAsState starts from an empty list, so the "no bills" text can show until the Flow's
    // first emission arrives.
    val ticketsDuJour = dao.obtenirTicketsDuJour(debutJournee).collectAsState(initial = emptyList())
    // Cancelled bills leave the lists.
    val listeTickets = remember { derivedStateOf { ticketsDuJour.value.filter { !it.estAnnulee } } }

    // tables is a plain delegated var; the states below are kept as MutableState objects because
    // they are handed to helper functions that write them.
    var tables by remember { mutableStateOf<List<TableResume>>(emptyList()) }
    val tableSelectionnee = remember { mutableStateOf<TableResume?>(null) }
    val nomTable = remember { mutableStateOf<String?>(null) }
    val clientsDeLaTable = remember { mutableStateOf<List<ClientGroupe>>(emptyList()) }
    val clientSelectionne = remember { mutableStateOf<ClientGroupe?>(null) }
    val toutesLesLignes = remember { mutableStateOf<List<LigneTicket>>(emptyList()) }
    val ligneACasser = remember { mutableStateOf<LigneTicket?>(null) }
    val afficherConfirmAnnulation = remember { mutableStateOf(false) }
    // Bumped after a line is broken. The client object does not change then, so this counter is
    // what makes the lines effect run again.
    var versionLignes by remember { mutableStateOf(0) }

    // Re-runs whenever the filtered tickets change. Tables sort by number first and by text
    // second; names that are not numbers share Int.MAX_VALUE and so come last, in text order. For
    // example, "10", "B", "2", "A" sort as 2, 10, A, B.
    LaunchedEffect(listeTickets.value) {
        tables = listeTickets.value.map { it.numeroTable }.distinct()
            .sortedWith(compareBy({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))
            .map { t ->
                TableResume(
                    table = t,
                    totalVentes = dao.totalVentesParTable(t) ?: 0.0,
                    nbClients = dao.compterClientsParTable(t),
                    nbNonPayees = dao.compterFacturesNonPayeesParTable(t),
                    nbPayees = dao.compterFacturesPayeesParTable(t),
                    nbCasses = dao.compterProduitsCassesParTable(t),
                    dateDerniereVente = dao.dateDerniereVenteParTable(t) ?: 0L
                )
            }
    }
    // Keyed on both the chosen table and the tickets, so the client groups are rebuilt on a new
    // choice and on every change to the day's tickets. selectionnerTable returns a function, which
    // is called at once.
    LaunchedEffect(tableSelectionnee.value, listeTickets.value) {
        val table = tableSelectionnee.value
        if (table == null) nomTable.value = null else selectionnerTable(table, nomTable)()
        withContext(Dispatchers.IO) { chargerClientsDeLaTable(listeTickets, nomTable, db, clientsDeLaTable) }
        // The shown client follows the reloaded groups; one whose tickets are gone is left.
        val client = clientSelectionne.value
        // Replacing the shown client with its freshly loaded group refreshes its tickets and
        // estPaye, for example after the tickets are marked paid.
        if (client != null) {
            val groupe = clientsDeLaTable.value.find { it.client == client.client }
            // No matching group, for example after the bill is cancelled, clears the selection and
            // returns the screen to the client list.
            if (groupe == null) clientSelectionne.value = null else selectionnerClient(groupe, clientSelectionne)()
        }
    }
    LaunchedEffect(clientSelectionne.value, versionLignes) {
        // The lines of all the client's tickets are joined in ticket order. With no client
        // selected, the list becomes empty.
        toutesLesLignes.value = clientSelectionne.value?.tickets.orEmpty().flatMap { dao.obtenirLignesDuTicketSync(it.id) }
    }

    // Shared by the bar's back arrow and the system back; it clears the deepest selection first
    // and calls onRetourClick only at the top level.
    val retour = {
        when {
            clientSelectionne.value != null -> clientSelectionne.value = null
            tableSelectionnee.value != null -> tableSelectionnee.value = null
            else -> onRetourClick()
        }
    }
    // The handler is always enabled, so at every level system back goes through retour instead of
    // its default.
    BackHandler(onBack = retour)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        clientSelectionne.value?.let { "Table ${it.tickets.firstOrNull()?.numeroTable} - Client ${it.client}" }
                            ?: tableSelectionnee.value?.let { "Table ${it.table}" } ?: "Factures du jour",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = { IconButton(onClick = retour) { Icon(Icons.Default.ArrowBack, "Retour") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF6A1B9A),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        val client = clientSelectionne.value
        // One modifier serves all three levels, so the bar's padding plus 16 dp applies to each.
        val modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp)
        when {
            client != null -> {
                val lignes = toutesLesLignes.value
                // The total is recomputed from the lines by the per-status rule, not read from the
                // tickets' montantTotal.
                val totalReel = totalSelonStatut(lignes)
                Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Rows are keyed by line id, so a row keeps its place and state when the
                        // lines reload; every row has the same null content type.
                        val contenu = LigneItemContent(lignes, ligneACasser)
                        items(
                            count = lignes.size,
                            key = LigneItemKeyProvider({ it.id }, lignes),
                            contentType = LigneItemContentTypeProvider(LigneItemContentTypeDefault, lignes)
                        ) { index -> contenu(this, index) }
                    }
                    Divider()
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("TOTAL", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("$totalReel FCFA", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2E7D32))
                    }
                    Text(if (client.estPaye) "Payé" else "Non payé", color = if (client.estPaye) Color(0xFF2E7D32) else Color.Red)
                    if (!client.estPaye) {
                        Button(
                            onClick = {
                                scope.launch(Dispatchers.IO) { client.tickets.forEach { dao.mettreAJourTicket(it.copy(estPaye = true)) } }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))
                        ) { Text("MARQUER PAYÉ") }
                    }
                    Button(
                        onClick = { scope.launch { envoyerFactureClient(context, db, client, totalReel, toutesLesLignes) } },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                    ) { Text("ENVOYER LA FACTURE") }
                    Button(
                        onClick = { afficherConfirmAnnulation.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                    ) { Text("ANNULER LA FACTURE") }
                }
            }
            tableSelectionnee.value != null -> {
                val clients = clientsDeLaTable.value
                LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // No key is given here, so the client rows are keyed by their position.
                    items(count = clients.size, contentType = ClientItemsContentTypeAt(ClientItemsNullContentType, clients)) { index ->
                        ClientItemCard(clients, clientSelectionne, index)
                    }
                }
            }
            // Also shown while the first table summaries are still being built.
            tables.isEmpty() -> Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text("Aucune facture aujourd'hui.", color = Color.Gray)
            }
            else -> LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // ResumeItemCard receives the selection state, through which a tapped table opens
                // its client level.
                val contenu = ResumeItemCard(tables, tableSelectionnee)
                items(count = tables.size, contentType = ItemsContentTypeAt(ItemsNullContentType, tables)) { index -> contenu(this, index) }
            }
        }
    }

    // The dialog shows while a line is chosen. remember(ligne) starts the amount empty again for
    // each new line.
    ligneACasser.value?.let { ligne ->
        var montant by remember(ligne) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { ligneACasser.value = null },
            title = { Text("Casser : ${ligne.nomProduit}") },
            text = {
                OutlinedTextField(montant, { montant = it }, label = { Text("Montant remboursé (FCFA)") }, singleLine = true)
            },
            confirmButton = {
                Button(onClick = {
                    ligneACasser.value = null
                    scope.launch(Dispatchers.IO) {
                        // An amount that doesn't parse counts as a refund of 0.0. The ticket total
                        // is then rebuilt from all its lines; for example, VENDU 2 × 1500.0 plus
                        // CASSE with a refund of 500.0 gives 3500.0.
                        dao.mettreAJourLigne(ligne.copy(statut = "CASSE", montantRembourse = montant.toDoubleOrNull() ?: 0.0))
                        // The ticket's total follows its lines by the per-status rule.
                        dao.obtenirTicketParId(ligne.ticketId)?.let { ticket ->
                            dao.mettreAJourTicket(ticket.copy(montantTotal = totalSelonStatut(dao.obtenirLignesDuTicketSync(ticket.id))))
                        }
                        // The counter bump reloads the shown client's lines so the broken line and
                        // the new total appear.
                        versionLignes++
                    }
                }) { Text("CONFIRMER") }
            },
            dismissButton = { TextButton(onClick = { ligneACasser.value = null }) { Text("ANNULER") } }
        )
    }

    val client = clientSelectionne.value
    // The dialog needs both the flag and a chosen client.
    if (afficherConfirmAnnulation.value && client != null) {
        // On success, the confirm button clears the client, which returns the screen to the
        // table's client list.
        AlertDialog(
            onDismissRequest = { afficherConfirmAnnulation.value = false },
            title = { Text("Annuler la facture ?") },
            text = { Text("Les produits vendus reviennent en stock et la facture du client ${client.client} est annulée.") },
            confirmButton = {
                AnnulerFactureButton(scope, client, db, onAnnulationReussie = { clientSelectionne.value = null }, afficherConfirmAnnulation)
            },
            dismissButton = { TextButton(onClick = { afficherConfirmAnnulation.value = false }) { Text("Non") } }
        )
    }
}
