/*
 * Room entity for the produits table, holding stock quantity, purchase and sale prices, added
 * charges and an optional image reference.
 */
package com.torvaren.gerant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert, and dateAchat defaults to the creation time.
 */
@Entity(tableName = "produits")
data class Produit(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val nomProduit: String,
    val quantite: Int,
    val prixAchat: Double,
    val prixVente: Double,
    val charges: Double = 0.0, // Dépenses ajoutées au produit
    val dateAchat: Long = System.currentTimeMillis(),
    val imageUri: String? = null,
    var estArchive: Boolean = false
)
