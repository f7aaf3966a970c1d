/*
 * Generates the invoice image for a client group and shares it as a PNG with a thank-you message.
 * The send intent is aimed at the WhatsApp package first; if starting it throws, the package is
 * cleared and the system chooser is shown. If no image is produced, a short error toast appears
 * instead.
 */
package com.torvaren.gerant.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.torvaren.gerant.genererImageFacture

suspend fun envoyerFactureClient(context: Context, database: com.torvaren.gerant.data.AppDatabase, client: ClientGroupe, totalReel: Double, toutesLesLignes: MutableState<List<com.torvaren.gerant.data.LigneTicket>>) {
    val nomClient = client.client
    // With no tickets, the table shows as "?" and the invoice id below falls back to 0.
    val numeroTable = client.tickets.firstOrNull()?.numeroTable ?: "?"
    val lignesFacture = toutesLesLignes.value
    val maxIdFacture = client.tickets.maxOfOrNull { it.id } ?: 0 // On prend l'ID le plus élevé du groupe

    // On génère l'image de la facture
    val fichierImage = genererImageFacture(context, database, nomClient, numeroTable, lignesFacture, totalReel, maxIdFacture)

    if (fichierImage != null) {
        // The authority must match the FileProvider declared for this package, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", fichierImage)

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, "Voici votre facture. Merci de votre visite !")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // On lance directement WhatsApp
        try {
            intent.setPackage("com.whatsapp")
            context.startActivity(intent)
        } catch (e: Exception) {
            // Si l'utilisateur n'a pas WhatsApp installé, on lui propose de choisir
            intent.setPackage(null)
            context.startActivity(Intent.createChooser(intent, "Envoyer la facture via"))
        }
    } else {
        android.widget.Toast.makeText(context, "Erreur lors de la génération.", android.widget.Toast.LENGTH_SHORT).show()
    }
}
