package com.torvaren.gerant.ui.screens

import com.torvaren.gerant.data.LigneTicket
import com.torvaren.gerant.data.Produit

private fun appliquerNouvellesLignes(
    nouvellesLignes: List<LigneTicket>,
    panier: androidx.compose.runtime.MutableState<List<LigneTicket>>,
    produitSelectionne: androidx.compose.runtime.MutableState<Produit?>,
    quantiteSaisie: androidx.compose.runtime.MutableState<Int>
) {
    // On met à jour la liste
    panier.value = nouvellesLignes

    // On vide la sélection et on remet la quantité à 1
    produitSelectionne.value = null
    // The quantity resets to 1, so the next selection starts at one unit.
    quantiteSaisie.value = 1
}
