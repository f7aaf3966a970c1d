/*
 * Content-type function that gives null for any item.
 */
package com.torvaren.gerant.ui.screens

object ProduitItemContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
