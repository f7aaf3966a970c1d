/*
 * Shows the product list from configurationDao in a lazy column and, while a product is selected,
 * an AlertDialog with its photo, stock, prices and charges. The flow from obtenirTousLesProduits
 * is collected as Compose state, so each emission recomposes the list. produitSelectionne is the
 * only other state. The list's item content receives it and can set it, and the dialog opens while
 * it is non-null. Archiving clears the selection first, then runs archiverProduit on
 * Dispatchers.IO without waiting for it. ProduitCardContent lays out one card's text.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.Produit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The active products as cards; a tapped product shows its details and can be archived. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListeStockScreen(onRetourClick: () -> Unit) {
    val context = LocalContext.current
    val database = AppDatabase.getDatabase(context)
    val scope = rememberCoroutineScope()
    // Starts from an empty list, so the "Aucun produit en stock." branch shows until the flow
    // first emits, and again whenever it emits an empty list.
    val produits by database.configurationDao().obtenirTousLesProduits().collectAsState(initial = emptyList())
    // Holds the Produit object itself, not its id. The dialog therefore shows the values from when
    // the selection was set, even if a later emission of produits changes them.
    val produitSelectionne = remember { mutableStateOf<Produit?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Liste du stock", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onRetourClick) { Icon(Icons.Default.ArrowBack, "Retour") }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0277BD),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        if (produits.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Text("Aucun produit en stock.", color = Color.Gray)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Built from the current list and the selection state each time the LazyColumn
                // content runs. The LazyColumn then calls it with its item scope and each index
                // from 0 to produits.size - 1.
                val contenu = ProduitItemContent(produits, produitSelectionne)
                // The key provider receives the id selector and the list. The content-type
                // provider receives ProduitItemContentTypeDefault, which returns null for any
                // item.
                items(
                    count = produits.size,
                    key = ProduitItemKeyProvider({ it.id }, produits),
                    contentType = ProduitItemContentTypeProvider(ProduitItemContentTypeDefault, produits)
                ) { index -> contenu(this, index) }
            }
        }
    }

    // Every way out of the dialog sets the selection back to null: a tap outside, FERMER or
    // ARCHIVER. Clearing it is what removes the dialog from composition.
    produitSelectionne.value?.let { produit ->
        AlertDialog(
            onDismissRequest = { produitSelectionne.value = null },
            title = { Text(produit.nomProduit) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    produit.imageUri?.let {
                        // imageUri is read as a local file path and loaded asynchronously by Coil.
                        // When imageUri is null, the dialog shows only the text rows.
                        Image(rememberAsyncImagePainter(File(it)), contentDescription = "Photo du produit", modifier = Modifier.size(120.dp))
                    }
                    Text("Stock : ${produit.quantite}")
                    Text("Prix d'achat : ${produit.prixAchat} FCFA")
                    Text("Prix de vente : ${produit.prixVente} FCFA")
                    Text("Charges : ${produit.charges} FCFA")
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        produitSelectionne.value = null
                        scope.launch(Dispatchers.IO) { database.configurationDao().archiverProduit(produit.id) }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                ) { Text("ARCHIVER") }
            },
            dismissButton = { TextButton(onClick = { produitSelectionne.value = null }) { Text("FERMER") } }
        )
    }
}

/** A product's card: name, stock and prices. */
@Composable
fun ColumnScope.ProduitCardContent(produit: Produit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(produit.nomProduit, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The stock is red at zero or below and green from 1 up. For example, quantite 0 or -2
            // is red and 1 is green.
            Text(
                "Stock : ${produit.quantite}",
                fontWeight = FontWeight.Bold,
                color = if (produit.quantite <= 0) Color.Red else Color(0xFF2E7D32)
            )
        }
        Spacer(Modifier.height(4.dp))
        Text("Achat : ${produit.prixAchat} FCFA | Vente : ${produit.prixVente} FCFA", fontSize = 12.sp, color = Color.Gray)
    }
}
