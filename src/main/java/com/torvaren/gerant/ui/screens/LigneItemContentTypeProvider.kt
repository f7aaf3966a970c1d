/*
 * Maps a lazy list index to the content type of the ticket line at that index.
 */
package com.torvaren.gerant.ui.screens

import com.torvaren.gerant.data.LigneTicket

class LigneItemContentTypeProvider(private val contentType: (LigneTicket) -> Any?, private val items: List<LigneTicket>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
