/*
 * Runs a waiter's till in two steps, chosen by modeSaisie: first pick a table and client number,
 * then build a cart of product lines and send it to the bill. Validating step one looks up today's
 * open bill for that pair through configurationDao. It either reuses that bill and loads its lines
 * into the cart, or creates a new TicketVente, and keeps the bill id in idFactureCourante. In step
 * two, products from the observed product list are picked with a bounded quantity and appended to
 * panierTemporaire, and the breakage dialog appends extra CASSE or DOMMAGE lines. The final button
 * stores only the new lines, lowers stock for new sold lines, rewrites the open bill's total and
 * calls onRetourClick.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.LigneTicket
import com.torvaren.gerant.data.Produit
import com.torvaren.gerant.data.TicketVente
import com.torvaren.gerant.debutDeJournee
import com.torvaren.gerant.vibrerSucces
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All screen state is held with remember, so it lives only while this screen is composed.
 * onRetourClick serves both as the back arrow and as the call made after a save.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FacturationScreen(onRetourClick: () -> Unit) {
    val context = LocalContext.current
    // Every read and write on this screen goes through this database's configurationDao, from
    // coroutines launched in scope.
    val database = AppDatabase.getDatabase(context)
    // Coroutines launched from this scope are tied to this composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    // Collected as Compose state starting from an empty list. Until the flow first emits, the
    // search list shows its "no product matches" text.
    val listeProduits by database.configurationDao().obtenirTousLesProduits().collectAsState(initial = emptyList())

    // LOGIQUE DE RECHERCHE : filtre la liste des produits affichés selon le texte saisi
    var rechercheProduit by remember { mutableStateOf("") }
    // Recomputed on every recomposition, and a blank query (spaces included) keeps every product.
    // Example: the query "coca" keeps "Coca-Cola 33cl", since the match is case-insensitive and
    // may fall anywhere in the name.
    val produitsFiltres = if (rechercheProduit.isBlank()) {
        listeProduits
    } else {
        listeProduits.filter { it.nomProduit.contains(rechercheProduit, ignoreCase = true) }
    }

    // Table and client start at 1 and their minus buttons never go below 1. They are kept as Int
    // and turned into strings both for the bill and for the open-bill lookup.
    var numeroTable by remember { mutableStateOf(1) }
    var numeroClient by remember { mutableStateOf(1) }
    // 1 is the table and client step, and any other value is the product entry step. Nothing on
    // this screen sets it back to 1.
    var modeSaisie by remember { mutableStateOf(1) }
    // Cart shown in step two: lines reloaded from an existing bill plus lines added here. Each
    // change assigns a new list, so Compose sees it.
    var panierTemporaire by remember { mutableStateOf(listOf<LigneTicket>()) }
    // Id of the bill the cart belongs to, null until step one is validated.
    var idFactureCourante by remember { mutableStateOf<Int?>(null) }

    // When non-null, step two shows the quantity picker for this product instead of the search
    // list.
    var produitEnCoursDeSaisie by remember { mutableStateOf<Produit?>(null) }
    // Quantity for the selected product. It is reset to 1 after adding or cancelling, so a freshly
    // selected product always starts at 1.
    var quantiteASaisie by remember { mutableStateOf(1) }
    // Shown in red in both steps. It is set only when validation finds an already open bill, and
    // cleared when a new bill is created.
    var messageErreur by remember { mutableStateOf("") }

    // Cart line whose trash icon was tapped; a non-null value opens the breakage dialog at the end
    // of the screen.
    var ligneACasser by remember { mutableStateOf<LigneTicket?>(null) }
    // Set while a tap on a VALIDER button is handled, so a quick second tap opens no second bill
    // and stores no line twice.
    var enregistrementEnCours by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Caisse Serveur", fontWeight = FontWeight.Bold, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onRetourClick) { Icon(Icons.Filled.ArrowBack, "Retour", tint = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF2E7D32),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp)) {

            // Step one: picks the table and client, and its button decides which bill step two
            // works on.
            if (modeSaisie == 1) {
                Text("Table et Client", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(24.dp))
                Text("Numéro de Table", fontSize = 16.sp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { if (numeroTable > 1) numeroTable-- }) { Icon(Icons.Filled.Remove, "Moins", tint = Color.Red) }
                    Text("Table $numeroTable", fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 24.dp))
                    IconButton(onClick = { numeroTable++ }) { Icon(Icons.Filled.Add, "Plus", tint = Color(0xFF2E7D32)) }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text("Numéro de Client", fontSize = 16.sp)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { if (numeroClient > 1) numeroClient-- }) { Icon(Icons.Filled.Remove, "Moins", tint = Color.Red) }
                    Text("Client $numeroClient", fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 24.dp))
                    IconButton(onClick = { numeroClient++ }) { Icon(Icons.Filled.Add, "Plus", tint = Color(0xFF2E7D32)) }
                }

                Spacer(modifier = Modifier.height(32.dp))

                Button(onClick = {
                    if (enregistrementEnCours) return@Button
                    enregistrementEnCours = true
                    scope.launch {
                        // Today's open bill of this table and client, from local midnight on.
                        val factureExistante = database.configurationDao()
                            .trouverFactureOuverte(numeroTable.toString(), numeroClient.toString(), debutDeJournee())

                        // A new bill takes the id returned by creerTicket, converted with toInt,
                        // and the cart is left as it is.
                        if (factureExistante == null) {
                            messageErreur = ""
                            // Only table and client are passed, so every other field of the bill
                            // keeps its default value.
                            val nouvelleFacture = TicketVente(numeroTable = numeroTable.toString(), numeroClient = numeroClient.toString())
                            idFactureCourante = database.configurationDao().creerTicket(nouvelleFacture).toInt()
                        } else {
                            // An open bill is reused and its stored lines are loaded into the
                            // cart. The screen still moves on to product entry, which shows this
                            // message under the table and client.
                            messageErreur = "⚠️ Addition déjà ouverte !"
                            idFactureCourante = factureExistante.id
                            // The stored lines keep their id and status, so the cart shows the
                            // status each line already had and saving does not store them again.
                            panierTemporaire = database.configurationDao().obtenirLignesDuTicketSync(factureExistante.id)
                        }
                        modeSaisie = 2 // Passe à la saisie des produits
                        // Cleared here so the shared flag does not block the final VALIDER button
                        // in step two, which checks the same flag.
                        enregistrementEnCours = false
                    }
                }, modifier = Modifier.fillMaxWidth().height(60.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))) {
                    Text("VALIDER (SUIVANT)")
                }

                // MESSAGE D'ERREUR
                if (messageErreur.isNotEmpty()) {
                    Text(messageErreur, color = Color.Red, modifier = Modifier.padding(top = 8.dp))
                }
            } else {
                // Step two: this header keeps the chosen table and client in view above the
                // picker, list and cart.
                Text("Table: $numeroTable | Client: $numeroClient", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                if (messageErreur.isNotEmpty()) Text(messageErreur, color = Color.Red)
                Spacer(modifier = Modifier.height(12.dp))

                // Either the quantity picker for the selected product or, through ?: run, the
                // search list. The let block ends with a Row call that returns Unit, so run is
                // used only when no product is selected.
                produitEnCoursDeSaisie?.let { prodActif ->

                    Text("Produit: ${prodActif.nomProduit}", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Prix: ${prodActif.prixVente} FCFA", color = Color.Gray, fontSize = 16.sp)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = { if (quantiteASaisie > 1) quantiteASaisie-- },
                        ) { Icon(Icons.Filled.Remove, "Moins", tint = Color.Red) }
                        Text("$quantiteASaisie", modifier = Modifier.padding(horizontal = 24.dp), fontSize = 28.sp, fontWeight = FontWeight.Bold)

                        // The plus button stops at the product's stock. Example: with 3 left, taps
                        // give 2 and then 3, and further taps change nothing.
                        IconButton(
                            onClick = { if (quantiteASaisie < prodActif.quantite) quantiteASaisie++ },
                        ) { Icon(Icons.Filled.Add, "Plus", tint = Color(0xFF2E7D32)) }
                    }

                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Ajoute le produit sélectionné au panier
                        Button(
                            onClick = {
                                // On the main thread, like the breakage dialog, so two quick
                                // updates of the cart never overwrite each other.
                                scope.launch {
                                    // Built with the current bill id. The save copies the id in
                                    // again, so the fallback 0 is never what gets stored with the
                                    // line.
                                    val nouvelleLigne = LigneTicket(
                                        ticketId = idFactureCourante ?: 0,
                                        produitId = prodActif.id,
                                        nomProduit = prodActif.nomProduit,
                                        quantite = quantiteASaisie,
                                        prixUnitaire = prodActif.prixVente,
                                        montantRembourse = 0.0,
                                        statut = "VENDU"
                                    )
                                    // Stock is not touched here; it is lowered only when the cart
                                    // is saved.
                                    panierTemporaire = panierTemporaire + nouvelleLigne
                                    // Clearing the selection brings back the search list, with the
                                    // query typed earlier still in place.
                                    produitEnCoursDeSaisie = null
                                    quantiteASaisie = 1
                                }
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1976D2))
                        ) { Text("AJOUTER") }

                        // Annule la sélection du produit
                        Button(
                            onClick = {
                                produitEnCoursDeSaisie = null
                                quantiteASaisie = 1
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                        ) { Text("ANNULER") }
                    }

                } ?: run {
                    Text("Ajouter un produit :", fontSize = 16.sp)
                    OutlinedTextField(
                        value = rechercheProduit,
                        onValueChange = { rechercheProduit = it },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        label = { Text("Rechercher un produit...") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = "Recherche") },
                        singleLine = true
                    )

                    // An empty result shows the query in quotes, including before the product flow
                    // first emits. weight(1f) gives this box the space the list would have taken.
                    if (produitsFiltres.isEmpty()) {
                        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text("Aucun produit ne correspond à \"$rechercheProduit\".", color = Color.Gray, fontSize = 14.sp)
                        }
                    } else {
                        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Products at zero or negative stock stay listed, with a pink card and
                            // a disabled button, so they are visible but cannot be picked.
                            items(produitsFiltres) { prod ->
                                val enRupture = prod.quantite <= 0
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = if (enRupture) CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE)) else CardDefaults.cardColors(containerColor = Color.White)
                                ) {
                                    Row(
                                        modifier = Modifier.padding(12.dp).fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column {
                                            Text(prod.nomProduit, fontWeight = FontWeight.Bold)
                                            Text("Reste: ${prod.quantite}", color = if (enRupture) Color.Red else Color.Gray, fontSize = 12.sp)
                                        }
                                        // Only sets the selection; the quantity is already 1 from
                                        // its last reset.
                                        Button(
                                            onClick = {
                                                produitEnCoursDeSaisie = prod
                                            },
                                            enabled = !enRupture,
                                            colors = ButtonDefaults.buttonColors(containerColor = if (enRupture) Color.Gray else Color(0xFF2E7D32)),
                                            contentPadding = PaddingValues(horizontal = 4.dp)
                                        ) {
                                            Text("SÉLECTIONNER", fontSize = 12.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The cart block sits below both parts of step two, so it stays visible while a
                // quantity is being picked.
                if (panierTemporaire.isNotEmpty()) {
                    Divider(modifier = Modifier.padding(vertical = 4.dp))
                    Text("Panier :", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Capped at 150 dp, so a long cart scrolls inside this list instead of pushing
                    // the total and the save button further down.
                    LazyColumn(modifier = Modifier.heightIn(max = 150.dp)) {
                        items(panierTemporaire) { item ->
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                colors = if (item.statut == "CASSE") CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE)) else CardDefaults.cardColors(containerColor = Color(0xFFE8F5E9))
                            ) {
                                Row(
                                    modifier = Modifier.padding(6.dp).fillMaxWidth(),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Column(
                                        modifier = Modifier.weight(0.7f)
                                    ) {
                                        // CASSE lines get a marker and red text, while every other
                                        // status shows the name as stored.
                                        val nomAffiche = if (item.statut == "CASSE") "${item.nomProduit} (BRISÉ)" else item.nomProduit
                                        Text(nomAffiche, fontWeight = FontWeight.Bold, fontSize = 12.sp, color = if (item.statut == "CASSE") Color.Red else Color.Black)
                                        // Same per-status rule as the total below: a CASSE line
                                        // counts its refunded amount, VENDU and DOMMAGE count
                                        // quantity times unit price, and any other status counts
                                        // 0.
                                        val sousTotalLigne = when (item.statut) {
                                            "CASSE" -> item.montantRembourse
                                            "VENDU", "DOMMAGE" -> item.quantite * item.prixUnitaire
                                            else -> 0.0
                                        }
                                        // The text always shows quantity times price, even for a
                                        // CASSE line whose subtotal is its refund. Example: 2 x
                                        // 500.0 with 300.0 refunded reads "2 x 500.0 = 300.0
                                        // FCFA".
                                        Text("${item.quantite} x ${item.prixUnitaire} = $sousTotalLigne FCFA", color = Color.Gray, fontSize = 11.sp)
                                    }
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.End,
                                        modifier = Modifier.weight(0.3f)
                                    ) {
                                        // Only lines that are neither CASSE nor DOMMAGE get the
                                        // trash icon, so a breakage line cannot itself be declared
                                        // broken.
                                        if (item.statut == "CASSE") {
                                            Icon(Icons.Filled.CheckCircle, "OK", tint = Color.Red, modifier = Modifier.size(18.dp))
                                        } else if(item.statut == "DOMMAGE") {
                                            Text("Dommage", color = Color(0xFFF57F17), fontSize = 9.sp)
                                        }
                                        else {
                                            // Tapping the trash icon does not remove the line. It
                                            // opens the breakage dialog for it, which adds a
                                            // separate line and leaves this one in the cart.
                                            Icon(Icons.Filled.Delete, "", tint = Color.Gray, modifier = Modifier.size(18.dp).clickable { ligneACasser = item } )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Example: VENDU 2 x 500.0, DOMMAGE 1 x 500.0 and CASSE with 300.0 refunded
                    // give 1000.0 + 500.0 + 300.0 = 1800.0. Lines reloaded from an open bill are
                    // counted too, so this is the whole bill's total.
                    val montantTotalDynamique = panierTemporaire.sumOf { article ->
                        when (article.statut) {
                            "CASSE" -> article.montantRembourse
                            "DOMMAGE", "VENDU" -> article.quantite * article.prixUnitaire
                            else -> 0.0
                        }
                    }

                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("TOTAL", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("$montantTotalDynamique FCFA", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = Color(0xFF2E7D32))
                    }

                    Button(onClick = {
                        if (enregistrementEnCours) return@Button
                        enregistrementEnCours = true
                        scope.launch(Dispatchers.IO) {
                            // With no bill id nothing is written, but the success signal and the
                            // return to the previous screen still happen.
                            idFactureCourante?.let { id ->
                                // Only the lines not stored yet (id 0) are added to the current bill;
                                // lines reloaded from an existing bill are already there. A new sold
                                // line takes its quantity off the product's stock.
                                panierTemporaire.filter { it.id == 0 }.forEach { ligneVue ->
                                    database.configurationDao().ajouterLigneTicket(ligneVue.copy(ticketId = id))
                                    // DOMMAGE and CASSE lines are stored without any change to
                                    // stock.
                                    if (ligneVue.statut == "VENDU") database.configurationDao().diminuerStock(ligneVue.produitId, ligneVue.quantite)
                                }
                                // The bill's total follows the per-status rule and it stays open, as
                                // enregistrerFacture writes it; a paid bill is left untouched.
                                val ticketBase = database.configurationDao().obtenirTicketParId(id)
                                if (ticketBase != null && !ticketBase.estPaye) {
                                    // The cart total replaces the stored total rather than adding
                                    // to it, which is correct because the cart already holds the
                                    // reloaded lines.
                                    database.configurationDao().mettreAJourTicket(ticketBase.copy(montantTotal = montantTotalDynamique))
                                }
                            }
                            // Runs on the IO dispatcher, after all the writes above have finished.
                            vibrerSucces(context)
                            // Switches to the main dispatcher before calling onRetourClick, since
                            // the writes ran on Dispatchers.IO.
                            withContext(Dispatchers.Main) { onRetourClick() }
                        }
                    }, modifier = Modifier.fillMaxWidth().height(50.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32))) {
                        Text("VALIDER ET ENVOYER EN CUISINE")
                    }
                }
            }
        }

        // Dialogue de déclaration d'une casse sur une ligne du panier
        if (ligneACasser != null) {
            // These remember calls sit inside the if, so each opening of the dialog starts again
            // from quantity 1, responsable "client" and an empty refund.
            var quantiteCassee by remember { mutableStateOf(1) }
            // Free text: only the exact, case-sensitive value "client" gives DOMMAGE. Anything
            // else, such as "Client" or "serveur", gives CASSE.
            var responsable by remember { mutableStateOf("client") }
            // Parsed only on confirm, and text that is not a number counts as 0.0. Example: "300"
            // gives 300.0, while "3,5" gives 0.0.
            var montantRembourseSaisi by remember { mutableStateOf("") }
            // The `!!` holds here because this block is only composed while the line is
            // non-null.
            var descriptionCasse by remember { mutableStateOf("Bouteille de " + ligneACasser!!.nomProduit) }

            AlertDialog(
                onDismissRequest = { ligneACasser = null },
                confirmButton = {
                    Button(onClick = {
                        scope.launch {
                            // The line is read again when the coroutine runs, because the dialog
                            // may have been dismissed in the meantime. In that case nothing is
                            // added.
                            val ligneCible = ligneACasser ?: return@launch
                            // The new line copies bill, product and unit price from the tapped
                            // line but takes its name from the description. The tapped line stays
                            // in the cart unchanged.
                            val ligneCasse = LigneTicket(
                                ticketId = ligneCible.ticketId,
                                produitId = ligneCible.produitId,
                                nomProduit = descriptionCasse,
                                quantite = quantiteCassee,
                                prixUnitaire = ligneCible.prixUnitaire,
                                montantRembourse = montantRembourseSaisi.toDoubleOrNull() ?: 0.0,
                                statut = if (responsable == "client") "DOMMAGE" else "CASSE"
                            )
                            // Only the cart changes here; this line is stored with the others when
                            // the final VALIDER button is pressed.
                            panierTemporaire = panierTemporaire + ligneCasse
                            ligneACasser = null
                        }
                    }) { Text("CONFIRMER") }
                },
                dismissButton = {
                    TextButton(onClick = { ligneACasser = null }) { Text("ANNULER") }
                },
                title = { Text("Déclarer une casse") },
                text = {
                    Column {
                        // The `?:` guards against the moment the line is cleared before this
                        // text recomposes.
                        Text("Article : ${ligneACasser?.nomProduit ?: ""}")
                        // Unlike the product quantity picker, this plus button has no upper limit
                        // tied to the tapped line's quantity.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { if (quantiteCassee > 1) quantiteCassee-- }) { Icon(Icons.Filled.Remove, "Moins") }
                            Text("$quantiteCassee", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            IconButton(onClick = { quantiteCassee++ }) { Icon(Icons.Filled.Add, "Plus") }
                        }
                        OutlinedTextField(
                            value = responsable,
                            onValueChange = { responsable = it },
                            label = { Text("Responsable") },
                            singleLine = true
                        )
                        // Starts as "Bouteille de " plus the product name. Whatever text is here
                        // when confirming becomes the new line's nomProduit.
                        OutlinedTextField(
                            value = descriptionCasse,
                            onValueChange = { descriptionCasse = it },
                            label = { Text("Description") }
                        )
                        // Used as the subtotal only for a CASSE line. A DOMMAGE line keeps the
                        // amount but is counted as quantity times unit price.
                        OutlinedTextField(
                            value = montantRembourseSaisi,
                            onValueChange = { montantRembourseSaisi = it },
                            label = { Text("Montant remboursé (FCFA)") },
                            singleLine = true
                        )
                    }
                }
            )
        }
    }
}
