/*
 * Adapts a per-item content-type function into one looked up by list index.
 */
package com.torvaren.gerant.ui.screens

class DetailFactureClientItemsContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) : Any? {
        return contentType(items[index])
    }
}
