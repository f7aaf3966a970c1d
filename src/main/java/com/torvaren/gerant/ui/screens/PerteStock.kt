/*
 * Records a stock loss in two steps on one screen. The first step lists products with stock above
 * 0 to pick from. The second is a form with a quantity stepper, a reason field and the save
 * button. produitChoisi decides which step shows: picking sets it and resets quantite to 1, and
 * CHANGER DE PRODUIT clears it. Saving runs on Dispatchers.IO: the product is read again, the
 * quantity is capped at its current stock, a Perte is inserted, the stock is lowered by the same
 * amount, and the screen leaves through onRetourClick on the main thread.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.torvaren.gerant.data.Perte
import com.torvaren.gerant.data.Produit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A loss: a product, a quantity from 1 up to its stock and a reason; the stock is lowered. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PerteStockScreen(onRetourClick: () -> Unit) {
    val context = LocalContext.current
    val database = AppDatabase.getDatabase(context)
    val scope = rememberCoroutineScope()
    val produits by database.configurationDao().obtenirTousLesProduits().collectAsState(initial = emptyList())

    // null means the picking step shows; otherwise the form for that product shows.
    var produitChoisi by remember { mutableStateOf<Produit?>(null) }
    // Kept between 1 and the chosen product's stock by the stepper buttons.
    var quantite by remember { mutableStateOf(1) }
    var raison by remember { mutableStateOf("") }
    // Empty means no error is shown. It is set only for a blank reason and cleared when the
    // product is changed.
    var messageErreur by remember { mutableStateOf("") }
    // Set by the first valid tap, so a second tap while saving records no second loss.
    var enregistrementEnCours by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Déclarer une perte", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onRetourClick) { Icon(Icons.Default.ArrowBack, "Retour") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFFD32F2F),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Copied to a local val because a delegated var cannot be smart-cast. Inside the else
            // branch, choisi is a non-null Produit.
            val choisi = produitChoisi
            if (choisi == null) {
                Text("Choisissez le produit perdu :", fontSize = 16.sp)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only products with stock above 0 are listed, so the starting quantity of 1
                    // is never above the chosen stock. Tapping a card resets quantite to 1, so a
                    // count from a previous product does not carry over.
                    items(produits.filter { it.quantite > 0 }) { produit ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { produitChoisi = produit; quantite = 1 },
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Row(
                                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(produit.nomProduit, fontWeight = FontWeight.Bold)
                                Text("Stock : ${produit.quantite}", color = Color.Gray)
                            }
                        }
                    }
                }
            } else {
                // choisi is the object captured at the tap, so this stock and the stepper's upper
                // bound do not follow later changes to produits. That is why the save step reads
                // the stock again.
                Text("Produit : ${choisi.nomProduit} (stock ${choisi.quantite})", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // The count never drops below 1.
                    IconButton(onClick = { if (quantite > 1) quantite-- }) { Icon(Icons.Filled.Remove, "Moins", tint = Color.Red) }
                    Text("$quantite", fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 24.dp))
                    // The count never rises above the chosen stock; with stock 3, the values are
                    // 1, 2 and 3.
                    IconButton(onClick = { if (quantite < choisi.quantite) quantite++ }) { Icon(Icons.Filled.Add, "Plus", tint = Color(0xFF2E7D32)) }
                }
                OutlinedTextField(raison, { raison = it }, label = { Text("Raison de la perte") }, modifier = Modifier.fillMaxWidth())
                if (messageErreur.isNotEmpty()) Text(messageErreur, color = Color.Red)
                Button(
                    onClick = {
                        if (raison.isBlank()) {
                            // isBlank rejects both an empty reason and one of only spaces. Nothing
                            // is saved, and the in-progress flag is left as it was.
                            messageErreur = "Indiquez la raison de la perte."
                        } else if (!enregistrementEnCours) {
                            // Set on the main thread before the launch. A later tap made while the
                            // save is under way finds it true and starts nothing.
                            enregistrementEnCours = true
                            scope.launch(Dispatchers.IO) {
                                val dao = database.configurationDao()
                                // The loss names the product; the stock is read again by that name.
                                val produit = dao.obtenirProduitParNom(choisi.nomProduit) ?: choisi
                                // Caps the loss at the stock just read. If 3 were chosen but the
                                // stock is now 2, then 2 are recorded and removed.
                                val perdue = quantite.coerceAtMost(produit.quantite)
                                // The loss is inserted before the stock is lowered, both with the
                                // same capped amount. The reason is stored without surrounding
                                // spaces.
                                dao.enregistrerPerte(Perte(nomProduit = produit.nomProduit, quantitePerdue = perdue, raison = raison.trim()))
                                dao.diminuerStock(produit.id, perdue)
                                // Navigation runs on the main thread, after both writes have
                                // returned.
                                withContext(Dispatchers.Main) { onRetourClick() }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                ) { Text("ENREGISTRER LA PERTE", fontWeight = FontWeight.Bold, fontSize = 18.sp) }
                // Returns to the picking step and clears the error. The typed reason stays, and
                // the quantity is set to 1 again on the next pick.
                Button(
                    onClick = { produitChoisi = null; messageErreur = "" },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)
                ) { Text("CHANGER DE PRODUIT") }
            }
        }
    }
}
