/*
 * Turns a list index into the key that key gives for that ticket line.
 */
package com.torvaren.gerant.ui.screens

import com.torvaren.gerant.data.LigneTicket

class LigneItemKeyProvider(private val key: (LigneTicket) -> Any, private val items: List<LigneTicket>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
