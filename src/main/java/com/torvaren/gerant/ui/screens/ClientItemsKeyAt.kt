/*
 * Turns an item-based key function into an index-based lookup over the given list.
 */
package com.torvaren.gerant.ui.screens

internal class ClientItemsKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
