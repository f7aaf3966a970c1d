/*
 * Turns a list index into the key that key gives for that product.
 */
package com.torvaren.gerant.ui.screens

import com.torvaren.gerant.data.Produit

class ProduitItemKeyProvider(private val key: (Produit) -> Any, private val items: List<Produit>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
