/*
 * Drives FacturationScreen under Robolectric and checks what it stores through the configuration
 * DAO. Each test seeds products straight through the DAO and opens table 2 client 1 with
 * ouvrirTable2Client1. It then builds a cart, declares a breakage and sends through envoyer. The
 * screen's onRetourClick bumps a counter, and the test waits on it before reading the stored
 * ticket, its lines and the stock. The first test reopens the same client and sends again, and the
 * stored state must not change.
 */
package com.torvaren.gerant.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvaren.gerant.attendre
import com.torvaren.gerant.attendreTexte
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.Produit
import com.torvaren.gerant.debutDeJournee
import com.torvaren.gerant.reinitialiserBase
import com.torvaren.gerant.ui.screens.FacturationScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacturationTest {
    init { reinitialiserBase() }

    @get:Rule
    val regle = createAndroidComposeRule<ComponentActivity>()

    /**
     * Lazy because regle.activity only exists once a test is running, so the DAO cannot be fetched
     * while the class is being constructed.
     */
    private val dao by lazy { AppDatabase.getDatabase(regle.activity).configurationDao() }

    private fun ouvrirTable2Client1() {
        regle.attendreTexte("VALIDER (SUIVANT)")
        // One press on the first "Plus" must show "Table 2". The later header check expects client
        // 1, so the client counter is left alone.
        regle.onAllNodesWithContentDescription("Plus")[0].performClick()
        regle.onNodeWithText("Table 2").assertExists()
        regle.onNodeWithText("VALIDER (SUIVANT)").performClick()
        regle.attendreTexte("Table: 2 | Client: 1")
    }

    // On this small host screen the cart pushes the button out of the laid-out area: it is pressed
    // through its click action, as an accessibility service would.
    private fun envoyer() = regle.onNodeWithText("VALIDER ET ENVOYER EN CUISINE").performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun venteAvecCassePuisReouvertureSansDoublon() {
        runBlocking {
            // Bidon has quantite 0 and also matches the search "bi" below. Bière starts at 10, so
            // selling 3 must leave the 7 checked in verifier.
            dao.ajouterProduit(Produit(nomProduit = "Bidon", quantite = 0, prixAchat = 50.0, prixVente = 100.0))
            dao.ajouterProduit(Produit(nomProduit = "Bière", quantite = 10, prixAchat = 600.0, prixVente = 1000.0))
            dao.ajouterProduit(Produit(nomProduit = "Eau", quantite = 10, prixAchat = 100.0, prixVente = 200.0))
        }
        val biere = runBlocking { dao.obtenirProduitParNom("Bière") }!!
        // Counts onRetourClick calls. Because it is Compose state and also the key below, each
        // increment throws away the composition, so the reopening starts from a fresh
        // FacturationScreen.
        var retours by mutableStateOf(0)
        regle.setContent { key(retours) { FacturationScreen(onRetourClick = { retours++ }) } }

        ouvrirTable2Client1()
        regle.onNodeWithText("Rechercher un produit...").performTextInput("bi")
        regle.attendreTexte("Bière")
        regle.onNodeWithText("Eau").assertDoesNotExist()
        // onAllNodesWithText lists the matches in order. The test expects Bidon, with no stock, as
        // the first match and disabled, and Bière as the second.
        regle.onAllNodesWithText("SÉLECTIONNER")[0].assertIsNotEnabled()
        regle.onAllNodesWithText("SÉLECTIONNER")[1].performClick()
        // Two presses from the dialog's starting quantity give the 3 shown in the cart line "3 x
        // 1000.0".
        regle.onNodeWithContentDescription("Plus").performClick()
        regle.onNodeWithContentDescription("Plus").performClick()
        regle.onNodeWithText("AJOUTER").performClick()
        regle.attendreTexte("3 x 1000.0")

        // The breakage button is found by an empty content description, and
        // onNodeWithContentDescription fails on several matches, so it must stay the only node
        // with that description.
        regle.onNodeWithContentDescription("").performClick()
        regle.attendreTexte("Déclarer une casse")
        regle.onNodeWithText("Montant remboursé (FCFA)").performTextInput("500")
        regle.onNodeWithText("CONFIRMER").performClick()
        regle.attendreTexte("4000.0 FCFA")
        envoyer()
        // Waiting for the callback keeps the DAO reads below from running before the screen has
        // finished sending.
        regle.attendre { retours == 1 }

        // Used at both checkpoints. After the resend the state must equal the state after the
        // first send: one ticket in all and still unpaid, two lines both on Bière, a 500 refund on
        // the DAMAGE line, a total of 4000, and 10 − 3 = 7 in stock.
        fun verifier() = runBlocking {
            val ticket = dao.trouverFactureOuverte("2", "1", debutDeJournee())!!
            val lignes = dao.obtenirLignesDuTicketSync(ticket.id)
            assertEquals(listOf("VENDU" to 3, "DOMMAGE" to 1), lignes.map { it.statut to it.quantite })
            assertEquals(listOf(biere.id, biere.id), lignes.map { it.produitId })
            assertEquals(500.0, lignes[1].montantRembourse, 0.0)
            assertEquals(4000.0, ticket.montantTotal, 0.0)
            assertFalse(ticket.estPaye)
            assertEquals(1, dao.obtenirTousLesTickets().first().size)
            assertEquals(7, dao.obtenirProduitParId(biere.id)!!.quantite)
        }
        verifier()

        // The reopened bill must show the breakage line "Bouteille de Bière" before it is sent
        // again with nothing added.
        ouvrirTable2Client1()
        regle.attendreTexte("Bouteille de Bière")
        envoyer()
        regle.attendre { retours == 2 }
        verifier()
    }

    @Test
    fun casseAChargeDuGerantCompteSonRemboursement() {
        runBlocking { dao.ajouterProduit(Produit(nomProduit = "Verre", quantite = 5, prixAchat = 100.0, prixVente = 300.0)) }
        var retours by mutableStateOf(0)
        regle.setContent { FacturationScreen(onRetourClick = { retours++ }) }
        ouvrirTable2Client1()
        regle.attendreTexte("Verre")
        regle.onNodeWithText("SÉLECTIONNER").performClick()
        regle.onNodeWithText("AJOUTER").performClick()
        regle.attendreTexte("1 x 300.0")
        regle.onNodeWithContentDescription("").performClick()
        // The responsible field starts at "client". Replacing it with "gérant" puts the breakage
        // on the manager's side.
        regle.onNodeWithText("client").performTextReplacement("gérant")
        regle.onNodeWithText("Montant remboursé (FCFA)").performTextInput("100")
        regle.onNodeWithText("CONFIRMER").performClick()
        regle.attendreTexte("Bouteille de Verre (BRISÉ)")
        envoyer()
        regle.attendre { retours == 1 }
        val ticket = runBlocking { dao.trouverFactureOuverte("2", "1", debutDeJournee()) }!!
        // One glass at 300 plus the 100 refunded on the manager-borne breakage gives 400.
        assertEquals(400.0, ticket.montantTotal, 0.0)
    }
}
