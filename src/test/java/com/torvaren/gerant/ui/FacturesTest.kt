/*
 * Checks ListeFacturesScreen and genererImageFacture against three bills that ventes seeds before
 * each test. Table 1 client 1 is unpaid with 2 beers (its id kept in t1c1), table 1 client 2 is
 * paid with 1, and table 2 client 1 is unpaid with 3. The first test walks from tables to a
 * client, declares a breakage, shares the bill as a PNG and marks it paid. The second reads pixels
 * back from a 20-line bill image. The third cancels bills and checks stock and ticket state.
 * NATIVE graphics mode makes the bitmaps really drawn and decodable.
 */
package com.torvaren.gerant.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torvaren.gerant.attendre
import com.torvaren.gerant.attendreTexte
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.LigneTicket
import com.torvaren.gerant.data.Produit
import com.torvaren.gerant.data.TicketVente
import com.torvaren.gerant.genererImageFacture
import com.torvaren.gerant.reinitialiserBase
import com.torvaren.gerant.ui.screens.ListeFacturesScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FacturesTest {
    init { reinitialiserBase() }

    @get:Rule
    val regle = createAndroidComposeRule<ComponentActivity>()

    private val dao by lazy { AppDatabase.getDatabase(regle.activity).configurationDao() }
    /**
     * Ids written by ventes before each test and read by the tests.
     */
    private var biere = 0
    private var t1c1 = 0

    @Before
    fun ventes(): Unit = runBlocking {
        // Stock starts at 7. The seeded lines are written straight to the DAO and leave it at 7,
        // so cancelling table 2's 3 beers must bring it to 10.
        dao.ajouterProduit(Produit(nomProduit = "Bière", quantite = 7, prixAchat = 600.0, prixVente = 1000.0))
        biere = dao.obtenirProduitParNom("Bière")!!.id
        // Writes one ticket with a single Bière line and a total of quantite × 1000, and returns
        // the new id (creerTicket's Long narrowed to Int). For example, quantite 3 gives a total
        // of 3000.0.
        suspend fun vente(table: String, client: String, paye: Boolean, quantite: Int): Int {
            val id = dao.creerTicket(TicketVente(numeroTable = table, numeroClient = client, estPaye = paye, montantTotal = quantite * 1000.0)).toInt()
            dao.ajouterLigneTicket(LigneTicket(ticketId = id, produitId = biere, nomProduit = "Bière", quantite = quantite, prixUnitaire = 1000.0))
            return id
        }
        t1c1 = vente("1", "1", false, 2)
        vente("1", "2", true, 1)
        vente("2", "1", false, 3)
        Unit
    }

    @Test
    fun tablesClientsFactureCasseEnvoiEtPaiement() {
        regle.setContent { ListeFacturesScreen(onRetourClick = {}) }
        regle.attendreTexte("Table 2")
        // onNodeWithText fails on several matches, so exactly one node on the table list may read
        // "1000.0 FCFA".
        regle.onNodeWithText("Clients: 2 | Non payées: 1 | Payées: 1").assertExists()
        regle.onNodeWithText("1000.0 FCFA").assertExists()

        regle.onNodeWithText("Table 1").performClick()
        regle.attendreTexte("Client 2")
        regle.onNodeWithText("2000.0 FCFA").assertExists()
        regle.onNodeWithText("Client 1").performClick()
        regle.attendreTexte("2x Bière")

        // After this breakage with a 300 refund, the ticket holds a single CASSE line carrying
        // 300, and its total drops from 2000 to 300.
        regle.onNodeWithContentDescription("Casser").performClick()
        regle.onNodeWithText("Montant remboursé (FCFA)").performTextInput("300")
        regle.onNodeWithText("CONFIRMER").performClick()
        regle.attendreTexte("Cassé (client) - 300.0 FCFA")
        val ligne = runBlocking { dao.obtenirLignesDuTicketSync(t1c1) }.single()
        assertEquals("CASSE" to 300.0, ligne.statut to ligne.montantRembourse)
        assertEquals(300.0, runBlocking { dao.obtenirTicketParId(t1c1) }!!.montantTotal, 0.0)

        regle.onNodeWithText("ENVOYER LA FACTURE").performClick()
        // Takes the first intent the activity started. It must be ACTION_SEND to the com.whatsapp
        // package, typed image/png, and its EXTRA_STREAM uri must end with the name of the only
        // file in files/images.
        regle.attendre { shadowOf(regle.activity).peekNextStartedActivity() != null }
        val partage = shadowOf(regle.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, partage.action)
        assertEquals("com.whatsapp", partage.`package`)
        val image = File(regle.activity.filesDir, "images").listFiles()!!.single()
        assertEquals("image/png", partage.type)
        assertTrue((partage.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)).toString().endsWith(image.name))
        // These four bytes are the start of the PNG file signature.
        assertTrue(image.readBytes().copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)))

        regle.onNodeWithText("MARQUER PAYÉ").performClick()
        regle.attendreTexte("Payé")
        assertTrue(runBlocking { dao.obtenirTicketParId(t1c1) }!!.estPaye)
        regle.onNodeWithContentDescription("Retour").performClick()
        // Back on the client list, the paid status must now show.
        regle.attendreTexte("Statut: Payé")
    }

    @Test
    fun factureDeVingtLignesGardeLeCadreDuTotalAuDessusDuPied() {
        // Twenty one-unit lines at 1000 with a total of 20000 are passed straight to
        // genererImageFacture, and the returned file is decoded back into a bitmap.
        val lignes = List(20) { LigneTicket(ticketId = t1c1, produitId = biere, nomProduit = "Bière $it", quantite = 1, prixUnitaire = 1000.0) }
        val fichier = runBlocking { genererImageFacture(regle.activity, AppDatabase.getDatabase(regle.activity), "1", "1", lignes, 20000.0, t1c1) }!!
        val image = fichier.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The total box's green left edge (x 400-402), 70 rows high, drawn whole above the footer.
        val vertes = (0 until image.height).filter { image.getPixel(401, it) == android.graphics.Color.parseColor("#2E7D32") }
        // Seventy matching rows means the whole edge was drawn. The last one must lie above
        // image.height − 70, clear of the bottom 70 rows.
        assertEquals(70, vertes.size)
        assertTrue(vertes.last() < image.height - 70)
    }

    @Test
    fun annulationRendLeStockEtSupprimeLeTicketVide() {
        regle.setContent { ListeFacturesScreen(onRetourClick = {}) }
        // Opens client 1 of the table from the table list, and waits for its sold line.
        fun ouvrirClient1(table: String, ligneVendue: String) {
            regle.attendreTexte(table)
            regle.onNodeWithText(table).performClick()
            regle.attendreTexte("Client 1")
            regle.onNodeWithText("Client 1").performClick()
            regle.attendreTexte(ligneVendue)
        }
        ouvrirClient1("Table 2", "3x Bière")
        // Answering "Non" must leave the stock at the seeded 7.
        regle.onNodeWithText("ANNULER LA FACTURE").performClick()
        regle.onNodeWithText("Non").performClick()
        assertEquals(7, runBlocking { dao.obtenirProduitParId(biere) }!!.quantite)

        regle.onNodeWithText("ANNULER LA FACTURE").performClick()
        regle.onNodeWithText("Oui, annuler la facture").performClick()
        // Table 2's bill has only sold lines, so cancelling removes it: no open bill remains for
        // table 2 client 1, and the 3 beers go back, 7 + 3 = 10.
        regle.attendre { runBlocking { dao.trouverFactureOuverte("2", "1", 0) } == null }
        assertEquals(10, runBlocking { dao.obtenirProduitParId(biere) }!!.quantite)
        // The client list empties, and back on the table list table 2 is gone.
        regle.attendre { regle.onAllNodesWithText("Client 1").fetchSemanticsNodes().isEmpty() }
        regle.onNodeWithContentDescription("Retour").performClick()
        regle.attendreTexte("Table 1")
        regle.onNodeWithText("Table 2").assertDoesNotExist()

        // A bill keeping a breakage line is marked cancelled, and a new sale does not reopen it.
        runBlocking { dao.ajouterLigneTicket(LigneTicket(ticketId = t1c1, produitId = biere, nomProduit = "Bière", quantite = 1, prixUnitaire = 1000.0, montantRembourse = 300.0, statut = "CASSE")) }
        ouvrirClient1("Table 1", "2x Bière")
        regle.onNodeWithText("ANNULER LA FACTURE").performClick()
        regle.onNodeWithText("Oui, annuler la facture").performClick()
        // Waits on the stored flag, since this bill is kept, not removed. The null check after it
        // shows a cancelled bill is not found as open.
        regle.attendre { runBlocking { dao.obtenirTicketParId(t1c1) }!!.estAnnulee }
        assertEquals(null, runBlocking { dao.trouverFactureOuverte("1", "1", 0) })
    }
}
