/*
 * Saves a configuration row in @Before, so launching MainActivity goes past the welcome screen
 * straight to the licence check. An empty compose rule together with ActivityScenario.launch lets
 * each test choose when the activity starts and which server is running. The refusal test runs
 * ServeurLicenceStandIn and checks the screen, then checks LicenceManager.activer and the stored
 * end date directly. The other test starts no server and expects SERVEUR_INJOIGNABLE.
 */
package com.torvaren.gerant

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.ConfigurationService
import com.torvaren.gerant.licence.LicenceManager
import com.torvaren.gerant.licence.LicenceStatut
import com.torvaren.gerant.stubs.ServeurLicenceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A set-up app checks its licence at launch; only the server's grant opens the dashboard. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @get:Rule
    val regle = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun installer() {
        // The reset comes before the write, so the configuration row goes into this test's
        // database rather than the previous test's.
        reinitialiserBase()
        runBlocking {
            AppDatabase.getDatabase(context).configurationDao().enregistrerConfiguration(
                ConfigurationService(nomGerant = "Awa", nomService = "Chez Awa", typeService = "Bar", contactWhatsapp = "0102", villeQuartier = "Plateau")
            )
        }
    }

    @Test
    fun serveurQuiRefuseLaisseSurLEcranDeLicence() {
        val serveur = ServeurLicenceStandIn().apply { start(5000, false) }
        try {
            // use closes the scenario, destroying the activity, before LicenceManager is called
            // directly below.
            ActivityScenario.launch(MainActivity::class.java).use {
                regle.attendreTexte("Aucune licence n'est attribuée")
                // Pressing activate again against a refusing server keeps the licence screen. No
                // "Bonjour" greeting appears, which means the dashboard was never shown.
                regle.onNodeWithText("ACTIVER LA LICENCE").performClick()
                regle.attendreTexte("ACTIVER LA LICENCE")
                regle.onNodeWithText("Licence non active").assertExists()
                regle.onNodeWithText("Aucune licence n'est attribuée", substring = true).assertExists()
                regle.onNodeWithText("Bonjour", substring = true).assertDoesNotExist()
            }
            assertTrue(runBlocking { LicenceManager.activer(context) } is LicenceStatut.REFUSEE)
            // A refusal leaves no licence end date stored.
            assertNull(LicenceManager.dateFinLicence(context))
        } finally {
            serveur.stop()
        }
    }

    @Test
    fun serveurInjoignableSansDateAccordeeLaisseSurLEcranDeLicence() {
        // No server is started here, so the licence request cannot connect. With no end date
        // granted earlier, the app stays on the licence screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            regle.attendreTexte("serveur de licences est injoignable")
            regle.onNodeWithText("Licence non active").assertExists()
        }
        assertEquals(LicenceStatut.SERVEUR_INJOIGNABLE, runBlocking { LicenceManager.verifier(context) })
    }
}
