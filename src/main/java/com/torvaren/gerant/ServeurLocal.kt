/*
 * Serves a small read-only HTTP API from the app's database. GET /api/produits returns the
 * products as a JSON array, with each image file inlined as Base64. GET /api/infos returns the
 * shop settings row. Any other path or method gets an HTML page that links both routes. NanoHTTPD
 * calls serve for each request, and serve blocks that request's thread on Room through runBlocking
 * on the IO dispatcher, since the DAO methods are suspend. Any exception that escapes a route
 * becomes a 500 plain-text reply carrying the exception message.
 */
package com.torvaren.gerant

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.torvaren.gerant.data.AppDatabase
import fi.iki.elonen.NanoHTTPD
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class ServeurLocal(private val context: Context, private val db: AppDatabase, port: Int = 8080) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.method

        return try {
            when {
                // 1. Route pour récupérer la liste des produits (JSON + Images en Base64)
                uri == "/api/produits" && method == Method.GET -> {
                    // This query has no estArchive filter, so archived products are listed too.
                    val produits = runBlocking(Dispatchers.IO) { db.configurationDao().obtenirTousLesProduitsSync() }
                    val jsonArray = JSONArray()

                    for (produit in produits) {
                        val json = JSONObject()
                        json.put("id", produit.id)
                        json.put("nom", produit.nomProduit)
                        json.put("prix", produit.prixVente)
                        json.put("stock", produit.quantite)

                        // Encodage de l'image en Base64 pour la transmission HTTP
                        val imageBase64 = produit.imageUri?.let {
                            try {
                                val file = File(it)
                                if (file.exists()) {
                                    // NO_WRAP keeps the encoded text on one line, with no newline
                                    // characters inside the JSON string.
                                    Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                                } else {
                                    ""
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                        } ?: ""
                        json.put("image", imageBase64)
                        jsonArray.put(json)
                    }
                    newFixedLengthResponse(Response.Status.OK, "application/json", jsonArray.toString())
                }

                // 2. Route pour récupérer les informations de la boutique
                uri == "/api/infos" && method == Method.GET -> {
                    // Falls back to "Mon Service" and empty strings when the settings row with id
                    // 1 has not been saved yet.
                    val configs = runBlocking(Dispatchers.IO) { db.configurationDao().recupererConfigurationSync() }
                    val infos = JSONObject()
                    infos.put("nomService", configs?.nomService ?: "Mon Service")
                    infos.put("contact", configs?.contactWhatsapp ?: "")
                    infos.put("type", configs?.typeService ?: "")
                    newFixedLengthResponse(Response.Status.OK, "application/json", infos.toString())
                }

                else -> {
                    // Page par défaut pour tester que le serveur fonctionne
                    val html = """
                        <!DOCTYPE html>
                        <html>
                        <head><title>Gerant+</title></head>
                        <body style="font-family: Arial; text-align: center; padding: 50px;">
                            <h1>Bienvenue sur Gerant+</h1>
                            <p>Le serveur local fonctionne !</p>
                            <p>Adresse IP : <strong>${TextUtils.htmlEncode(session.headers["host"].toString())}</strong></p>
                            <p>Pour voir les produits : <a href="/api/produits">/api/produits</a></p>
                            <p>Pour voir les infos : <a href="/api/infos">/api/infos</a></p>
                        </body>
                        </html>
                    """.trimIndent()
                    // The page above HTML-escapes the Host header before inserting it; when that
                    // header is absent, toString on null prints "null".
                    newFixedLengthResponse(Response.Status.OK, "text/html", html)
                }
            }
        } catch (e: Exception) {
            // This also catches failures inside runBlocking and while building JSON. The client
            // still receives a normal response and NanoHTTPD keeps serving later requests.
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                "Erreur: ${e.message}"
            )
        }
    }
}
