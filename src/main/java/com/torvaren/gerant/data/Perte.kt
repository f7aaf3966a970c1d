package com.torvaren.gerant.data

/**
 * Refers to the product by name, not id. datePerte is epoch milliseconds at creation.
 */
data class Perte(
    val id: Int = 0,
    val nomProduit: String,
    val quantitePerdue: Int,
    val raison: String,
    val datePerte: Long = System.currentTimeMillis()
)
