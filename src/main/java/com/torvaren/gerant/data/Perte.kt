/*
 * Room entity for the pertes table: each row records a lost quantity of a product, named by
 * nomProduit, with its reason.
 */
package com.torvaren.gerant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * datePerte defaults to the creation time in epoch milliseconds.
 */
@Entity(tableName = "pertes")
data class Perte(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val nomProduit: String,
    val quantitePerdue: Int,
    val raison: String,
    val datePerte: Long = System.currentTimeMillis()
)
