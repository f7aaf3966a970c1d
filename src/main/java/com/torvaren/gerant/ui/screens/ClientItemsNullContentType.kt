package com.torvaren.gerant.ui.screens

/**
 * Maps every item to null, so all items share one content type.
 */
internal object ClientItemsNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
