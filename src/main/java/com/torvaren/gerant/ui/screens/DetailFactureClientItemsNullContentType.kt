/*
 * Content-type function that returns null for every item it receives.
 */
package com.torvaren.gerant.ui.screens

object DetailFactureClientItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
