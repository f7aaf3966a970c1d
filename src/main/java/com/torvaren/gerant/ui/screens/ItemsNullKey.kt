package com.torvaren.gerant.ui.screens

/**
 * Maps every item to null, so no item gets its own key.
 */
internal object ItemsNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
