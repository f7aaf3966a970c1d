/*
 * Adapts a per-item key function to take a list index.
 */
package com.torvaren.gerant.ui.screens

class DetailFactureClientItemsKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) : Any? {
        return key(items[index])
    }
}
