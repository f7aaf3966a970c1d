/*
 * Drives the setup flow through the Compose test rule, with ServeurLicenceStandIn running for each
 * test and stopped in @After. The full-form test fills the fields and answers the logo picker with
 * a faked activity result. It then expects the licence screen to report a refusal, and checks the
 * saved row and the copied logo. A second test hosts the form alone to see which thread runs its
 * completion callback. A third test checks that a blank service name saves nothing.
 */
package com.torvaren.gerant

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.stubs.ServeurLicenceStandIn
import com.torvaren.gerant.ui.screens.FormulaireInstallationScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Welcome screen -> setup form -> saved configuration -> licence check (the stand-in refuses). */
@RunWith(RobolectricTestRunner::class)
class InstallationTest {
    /**
     * Init blocks and property initializers run in textual order. The database is therefore
     * cleared before the licence server starts and before the rule builds MainActivity.
     */
    init { reinitialiserBase() }

    /**
     * JUnit creates a new instance per test, so each test starts its own server and arreter stops
     * it.
     */
    private val licence = ServeurLicenceStandIn().apply { start(5000, false) }

    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @After
    fun arreter() = licence.stop()

    /**
     * Waits for the first screen and the welcome button. It then treats the form's "VALIDER ET
     * ENTRER" text as the sign that navigation to the form has finished.
     */
    private fun ouvrirFormulaire() {
        regle.attendrePremierEcran()
        regle.attendreTexte("CONFIGURER MON SERVICE")
        regle.onNodeWithText("CONFIGURER MON SERVICE").performClick()
        regle.attendreTexte("VALIDER ET ENTRER")
    }

    @Test
    fun formulaireCompletEnregistreLaConfigurationEtLeLogo() {
        ouvrirFormulaire()
        regle.onNodeWithText("Votre nom (Gérant)").performTextInput("Awa")
        regle.onNodeWithText("Nom de votre service").performTextInput("Chez Awa")
        regle.onNodeWithText("Contact").performTextInput("0102")
        // The logo is written to cacheDir, but the assertions expect a copy under filesDir/logos
        // with the same three bytes. The form must copy the picked file rather than keep the given
        // URI.
        val logo = File(regle.activity.cacheDir, "logo.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        regle.onNodeWithText("Cliquez pour ajouter votre logo").performScrollTo().performClick()
        // runOnIdle lets the click's picker request be recorded first.
        // nextStartedActivityForResult takes that request, and receiveResult answers it with
        // RESULT_OK and the file URI, as if the user had picked the file.
        regle.runOnIdle {
            val demande = shadowOf(regle.activity).nextStartedActivityForResult
            shadowOf(regle.activity).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(logo)))
        }
        regle.onNodeWithText("VALIDER ET ENTRER").performScrollTo().performClick()

        // After validation the app moves on to the licence check. Against this server, both
        // refusal texts must appear.
        regle.attendreTexte("Licence non active")
        regle.attendreTexte("Aucune licence n'est attribuée")
        // Reads the row directly, without a Flow. The !! makes the test fail outright if nothing
        // was saved.
        val config = runBlocking { AppDatabase.getDatabase(regle.activity).configurationDao().recupererConfigurationSync() }!!
        assertEquals("Awa", config.nomGerant)
        assertEquals("Chez Awa", config.nomService)
        val copie = File(config.logoUri!!)
        assertEquals(File(regle.activity.filesDir, "logos"), copie.parentFile)
        assertTrue(copie.readBytes().contentEquals(byteArrayOf(9, 8, 7)))
    }

    @Test
    fun validationAppelleLaSuiteSurLeFilPrincipal() {
        var surLeFilPrincipal: Boolean? = null
        // setContent replaces MainActivity's content with the form alone, so neither navigation
        // nor the licence check takes part in this test.
        regle.runOnUiThread {
            regle.activity.setContent { FormulaireInstallationScreen(onRetourClick = {}, onValiderClick = { surLeFilPrincipal = Looper.getMainLooper().isCurrentThread }) }
        }
        regle.onNodeWithText("Votre nom (Gérant)").performTextInput("Awa")
        regle.onNodeWithText("Nom de votre service").performTextInput("Chez Awa")
        regle.onNodeWithText("VALIDER ET ENTRER").performScrollTo().performClick()
        // null means the callback has not run yet. attendre polls on the wall clock because the
        // form may call it only after work off the main thread.
        regle.attendre { surLeFilPrincipal != null }
        assertEquals(true, surLeFilPrincipal)
    }

    @Test
    fun nomDeServiceVideNEnregistreRien() {
        ouvrirFormulaire()
        regle.onNodeWithText("Votre nom (Gérant)").performTextInput("Awa")
        // A service name made only of spaces counts as empty. The form stays open, shown by its
        // button still existing, and no configuration row is written.
        regle.onNodeWithText("Nom de votre service").performTextInput("   ")
        regle.onNodeWithText("VALIDER ET ENTRER").performScrollTo().performClick()
        regle.onNodeWithText("VALIDER ET ENTRER").assertExists()
        assertNull(runBlocking { AppDatabase.getDatabase(regle.activity).configurationDao().recupererConfigurationSync() })
    }
}
