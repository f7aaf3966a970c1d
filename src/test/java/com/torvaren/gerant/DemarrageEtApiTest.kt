/*
 * Launches MainActivity on a cleared database, waits for the welcome screen, then reads the local
 * HTTP API through lire. It first checks the default infos before any setup. Then it inserts two
 * products directly through the DAO and reads them back from /api/produits. This shows that rows
 * written by the DAO reach the HTTP responses, with an image file's bytes sent as Base64 text.
 */
package com.torvaren.gerant

import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.Produit
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity starts ServeurLocal on 8080 and, on a fresh install, shows the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class DemarrageEtApiTest {
    /**
     * Runs before the rule's property initializer, so the previous test's database instance is
     * closed and cleared before MainActivity opens its own.
     */
    init { reinitialiserBase() }

    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * Any status other than 200 fails the test. The 5-second connect and read timeouts make an
     * absent server fail quickly instead of hanging.
     */
    private fun lire(chemin: String): String {
        val connexion = URL("http://127.0.0.1:8080$chemin").openConnection() as HttpURLConnection
        connexion.connectTimeout = 5000; connexion.readTimeout = 5000
        assertEquals(200, connexion.responseCode)
        return connexion.inputStream.bufferedReader().use { it.readText() }
    }

    @Test
    fun accueilPuisApiProduitsEtInfos() {
        regle.attendrePremierEcran()
        regle.attendreTexte("CONFIGURER MON SERVICE")
        regle.onNodeWithText("Gérant+").assertExists()

        // Nothing has been configured yet, so these values are what the API sends with no saved
        // configuration: service name "Mon Service" and an empty contact.
        val infos = JSONObject(lire("/api/infos"))
        assertEquals("Mon Service", infos.getString("nomService"))
        assertEquals("", infos.getString("contact"))

        // Four known bytes are written under filesDir/produits. The product's "image" field must
        // equal their Base64 encoding with NO_WRAP, while a product with no imageUri must send "".
        val image = File(regle.activity.filesDir, "produits/photo.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3, 4)) }
        runBlocking {
            val dao = AppDatabase.getDatabase(regle.activity).configurationDao()
            dao.ajouterProduit(Produit(nomProduit = "Bière", quantite = 12, prixAchat = 400.0, prixVente = 650.0, imageUri = image.absolutePath))
            dao.ajouterProduit(Produit(nomProduit = "Eau", quantite = 3, prixAchat = 100.0, prixVente = 200.0))
        }
        val produits = JSONArray(lire("/api/produits"))
        // Index 0 is expected to be the first product inserted, so the check relies on the API
        // keeping that order.
        val biere = produits.getJSONObject(0)
        assertEquals("Bière", biere.getString("nom"))
        assertEquals(650.0, biere.getDouble("prix"), 0.0)
        assertEquals(12, biere.getInt("stock"))
        assertEquals(Base64.encodeToString(byteArrayOf(1, 2, 3, 4), Base64.NO_WRAP), biere.getString("image"))
        assertEquals("", produits.getJSONObject(1).getString("image"))

        assertTrue(lire("/autre").contains("Bienvenue sur Gerant+"))
    }
}
