/*
 * Holds the shop's settings as a single Room row. id defaults to 1, the only id the DAO queries
 * read, and dateActivation defaults to the time the object is created.
 */
package com.torvaren.gerant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "configuration_service")
data class ConfigurationService(
    @PrimaryKey
    val id: Int = 1,

    val nomGerant: String,
    val nomService: String,
    val typeService: String,
    val contactWhatsapp: String,
    val villeQuartier: String,
    val dateActivation: Long = System.currentTimeMillis(),
    val logoUri: String? = null
)
