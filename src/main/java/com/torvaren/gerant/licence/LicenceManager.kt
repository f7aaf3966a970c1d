package com.torvaren.gerant.licence

import android.content.Context
import com.torvaren.gerant.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the licence server (its address is the string resource licence_serveur_url) about this
 * install. The end date that the server grants is kept; it is the only thing that lets the app
 * open while the server can't be reached.
 */
object LicenceManager {
    private const val PREFS = "licence"
    private const val CLE_INSTALLATION = "installation"
    private const val CLE_DATE_FIN = "dateFin"

    /** Checks the licence with the server: GET /licence/verifier. */
    suspend fun verifier(context: Context): LicenceStatut = demander(context, "verifier")

    /** Asks the server to activate this install: POST /licence/activer. */
    suspend fun activer(context: Context): LicenceStatut = demander(context, "activer")

    /** The end date the server last granted, or null. */
    fun dateFinLicence(context: Context): Long? =
        prefs(context).getLong(CLE_DATE_FIN, 0L).takeIf { it > 0L }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun installation(context: Context): String {
        val p = prefs(context)
        return p.getString(CLE_INSTALLATION, null) ?: UUID.randomUUID().toString().also {
            p.edit().putString(CLE_INSTALLATION, it).apply()
        }
    }

    private suspend fun demander(context: Context, action: String): LicenceStatut = withContext(Dispatchers.IO) {
        val id = URLEncoder.encode(installation(context), "UTF-8")
        val base = context.getString(R.string.licence_serveur_url).trimEnd('/')
        val reponse = try {
            val connexion = if (action == "activer") {
                (URL("$base/licence/activer").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
            } else {
                URL("$base/licence/verifier?installation=$id").openConnection() as HttpURLConnection
            }
            connexion.connectTimeout = 5000
            connexion.readTimeout = 5000
            try {
                if (action == "activer") connexion.outputStream.use { it.write("installation=$id".toByteArray()) }
                val flux = if (connexion.responseCode < 400) connexion.inputStream else connexion.errorStream
                JSONObject(flux?.bufferedReader()?.use { it.readText() } ?: "{}")
            } finally {
                connexion.disconnect()
            }
        } catch (e: IOException) {
            null
        } catch (e: org.json.JSONException) {
            JSONObject()
        }

        if (reponse == null) {
            val fin = dateFinLicence(context)
            return@withContext if (fin != null && fin > System.currentTimeMillis()) LicenceStatut.HORS_LIGNE_TOLERE
            else LicenceStatut.SERVEUR_INJOIGNABLE
        }
        val dateFin = reponse.optLong("dateFin", 0L)
        val statut = when {
            reponse.optString("statut") == "ACTIVE" && dateFin > System.currentTimeMillis() -> LicenceStatut.ACTIVE
            reponse.optString("statut") == "EXPIREE" -> LicenceStatut.EXPIREE
            else -> LicenceStatut.REFUSEE(reponse.optString("message").ifBlank { "Licence refusée par le serveur." })
        }
        // Only a grant keeps an end date; any answer of the server that is not a grant drops it.
        if (statut is LicenceStatut.ACTIVE) prefs(context).edit().putLong(CLE_DATE_FIN, dateFin).apply()
        else prefs(context).edit().remove(CLE_DATE_FIN).apply()
        statut
    }
}
