/*
 * Maps a lazy list index to the content type of the product there.
 */
package com.torvaren.gerant.ui.screens

import com.torvaren.gerant.data.Produit

class ProduitItemContentTypeProvider(private val contentType: (Produit) -> Any?, private val items: List<Produit>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
