/*
 * Drives the stock screens: adding a product with a picked photo and then archiving it from the
 * list, refusing bad input on the add form, and recording a loss. Fields are filled through
 * saisir, which finds a field by the text it shows and types into it. The add test switches from
 * AjoutStockScreen to ListeStockScreen through a state variable set in onValiderClick, and answers
 * the photo picker by feeding a result to the activity shadow. Each test then checks the stored
 * Produit or Perte rows through the DAO.
 */
package com.torvaren.gerant.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvaren.gerant.attendre
import com.torvaren.gerant.attendreTexte
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.Produit
import com.torvaren.gerant.debutDeJournee
import com.torvaren.gerant.reinitialiserBase
import com.torvaren.gerant.ui.screens.AjoutStockScreen
import com.torvaren.gerant.ui.screens.ListeStockScreen
import com.torvaren.gerant.ui.screens.PerteStockScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StockTest {
    init { reinitialiserBase() }

    @get:Rule
    val regle = createAndroidComposeRule<ComponentActivity>()

    private val dao by lazy { AppDatabase.getDatabase(regle.activity).configurationDao() }

    private fun saisir(champ: String, valeur: String) = regle.onNodeWithText(champ).performTextInput(valeur)

    @Test
    fun ajoutAvecPhotoPuisListeEtArchivage() {
        var valide = false
        // Compose state, so setting it inside onValiderClick recomposes to the list screen.
        var ecran by mutableStateOf("ajout")
        regle.setContent {
            if (ecran == "ajout") AjoutStockScreen(onRetourClick = {}, onValiderClick = { valide = true; ecran = "liste" })
            else ListeStockScreen(onRetourClick = {})
        }
        saisir("Nom du produit", "Bière")
        saisir("Quantité", "24")
        saisir("Prix d'achat (FCFA)", "400")
        saisir("Prix de vente (FCFA)", "650")
        // A three-byte file stands as the picked photo. The stored imageUri must name a file with
        // the same bytes.
        val photo = File(regle.activity.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(5, 6, 7)) }
        regle.onNodeWithText("Cliquez pour ajouter une photo (optionnel)").performScrollTo().performClick()
        // Runs once the click has started the picker. The pending request is taken from the shadow
        // and answered with RESULT_OK and a file uri, as a picker activity would.
        regle.runOnIdle {
            val demande = shadowOf(regle.activity).nextStartedActivityForResult
            shadowOf(regle.activity).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        regle.onNodeWithText("ENREGISTRER LE PRODUIT").performScrollTo().performClick()
        regle.attendreTexte("Stock : 24")
        assertTrue(valide)

        val produit = runBlocking { dao.obtenirProduitParNom("Bière") }!!
        assertEquals(650.0, produit.prixVente, 0.0)
        // charges was never typed, so it must come out as 0.0.
        assertEquals(0.0, produit.charges, 0.0)
        assertTrue(File(produit.imageUri!!).readBytes().contentEquals(byteArrayOf(5, 6, 7)))

        regle.onNodeWithText("Bière").performClick()
        regle.onNodeWithText("ARCHIVER").performClick()
        // Archiving the only product empties the list, while the row stays stored with estArchive
        // set.
        regle.attendreTexte("Aucun produit en stock.")
        assertTrue(runBlocking { dao.obtenirProduitParId(produit.id) }!!.estArchive)
    }

    @Test
    fun ajoutRefuseUnNomVideOuUnPrixIllisible() {
        regle.setContent { AjoutStockScreen(onRetourClick = {}, onValiderClick = {}) }
        saisir("Quantité", "3")
        saisir("Prix d'achat (FCFA)", "100")
        saisir("Prix de vente (FCFA)", "200")
        // With no name, the name error shows. performTextInput appends, so the later sale price
        // reads "200x", which is not a number. Neither attempt may store a product.
        regle.onNodeWithText("ENREGISTRER LE PRODUIT").performScrollTo().performClick()
        regle.onNodeWithText("Le nom du produit est obligatoire.").assertExists()
        saisir("Nom du produit", "Eau")
        saisir("Prix de vente (FCFA)", "x")
        regle.onNodeWithText("ENREGISTRER LE PRODUIT").performScrollTo().performClick()
        regle.onNodeWithText("Les prix doivent être des nombres.").assertExists()
        assertTrue(runBlocking { dao.obtenirTousLesProduitsSync() }.isEmpty())
    }

    @Test
    fun perteBaisseLeStockEtCompteDansLeRapport() {
        runBlocking { dao.ajouterProduit(Produit(nomProduit = "Verre", quantite = 10, prixAchat = 100.0, prixVente = 300.0)) }
        var retour = false
        // retour only turns true if the screen calls back, so it shows whether the save left the
        // screen.
        regle.setContent { PerteStockScreen(onRetourClick = { retour = true }) }
        regle.attendreTexte("Verre")
        regle.onNodeWithText("Verre").performClick()
        // Saving with no reason must show the message, record no loss and stay on the screen.
        regle.onNodeWithText("ENREGISTRER LA PERTE").performClick()
        regle.onNodeWithText("Indiquez la raison de la perte.").assertExists()
        assertTrue(runBlocking { dao.obtenirPertesDuJourSync(debutDeJournee()) }.isEmpty())
        assertFalse(retour)

        // One press takes the lost quantity to 2: 10 − 2 leaves the 8 asserted, and
        // totalProduitsCassesDuJour counts those 2.
        regle.onNodeWithContentDescription("Plus").performClick()
        saisir("Raison de la perte", "tombés")
        regle.onNodeWithText("ENREGISTRER LA PERTE").performClick()
        regle.attendre { retour }
        assertEquals(8, runBlocking { dao.obtenirProduitParNom("Verre") }!!.quantite)
        assertEquals(2, runBlocking { dao.totalProduitsCassesDuJour(debutDeJournee()) })
        assertEquals("tombés", runBlocking { dao.obtenirPertesDuJourSync(debutDeJournee()) }.single().raison)
    }
}
