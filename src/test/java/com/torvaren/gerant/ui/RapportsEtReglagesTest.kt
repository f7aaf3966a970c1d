/*
 * Checks the daily and global report screens, the wipe screen and the info editing screen against
 * one day that journee seeds before each test. The seed holds a configuration, a Bière product, a
 * paid bill of 3200 with a sold line and a CASSE line refunded 200, an unpaid bill of 500, and a
 * loss of 2 beers. The report tests press the PDF button and then call pdfPartage, which takes the
 * started share intent and checks the one file in files/pdfs. The two settings tests require
 * onRetourClick to run on the main looper, then read the result back through the DAO or
 * ServeurLocal's HTTP API.
 */
package com.torvaren.gerant.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.torvaren.gerant.ServeurLocal
import com.torvaren.gerant.attendre
import com.torvaren.gerant.attendreTexte
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.ConfigurationService
import com.torvaren.gerant.data.LigneTicket
import com.torvaren.gerant.data.Perte
import com.torvaren.gerant.data.Produit
import com.torvaren.gerant.data.TicketVente
import com.torvaren.gerant.debutDeJournee
import com.torvaren.gerant.reinitialiserBase
import com.torvaren.gerant.ui.screens.ModifierInfosScreen
import com.torvaren.gerant.ui.screens.RapportGlobalScreen
import com.torvaren.gerant.ui.screens.RapportJournalierScreen
import com.torvaren.gerant.ui.screens.ViderBaseScreen
import java.io.File
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class RapportsEtReglagesTest {
    init { reinitialiserBase() }

    @get:Rule
    val regle = createAndroidComposeRule<ComponentActivity>()

    private val dao by lazy { AppDatabase.getDatabase(regle.activity).configurationDao() }

    @Before
    fun journee(): Unit = runBlocking {
        // infosModifieesServiesParLApi reads nomService, contactWhatsapp and typeService back over
        // HTTP, and expects nomGerant to stay "Awa" after the edit.
        dao.enregistrerConfiguration(ConfigurationService(nomGerant = "Awa", nomService = "Chez Awa", typeService = "Bar", contactWhatsapp = "0102", villeQuartier = "Plateau"))
        dao.ajouterProduit(Produit(nomProduit = "Bière", quantite = 10, prixAchat = 600.0, prixVente = 1000.0))
        val paye = dao.creerTicket(TicketVente(numeroTable = "1", numeroClient = "1", estPaye = true, montantTotal = 3200.0)).toInt()
        dao.ajouterLigneTicket(LigneTicket(ticketId = paye, produitId = 1, nomProduit = "Bière", quantite = 3, prixUnitaire = 1000.0))
        dao.ajouterLigneTicket(LigneTicket(ticketId = paye, produitId = 1, nomProduit = "Verre", quantite = 1, prixUnitaire = 500.0, statut = "CASSE", montantRembourse = 200.0))
        dao.creerTicket(TicketVente(numeroTable = "2", numeroClient = "1", montantTotal = 500.0))
        dao.enregistrerPerte(Perte(nomProduit = "Bière", quantitePerdue = 2, raison = "tombées"))
    }

    /** The PDF just written under files/pdfs, shared by a share intent (WhatsApp first). */
    private fun pdfPartage(): File {
        regle.attendre { shadowOf(regle.activity).peekNextStartedActivity() != null }
        val partage = shadowOf(regle.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, partage.action)
        assertEquals("application/pdf", partage.type)
        val pdf = File(regle.activity.filesDir, "pdfs").listFiles()!!.single()
        // The shared uri must end with "pdfs/" plus the file name, so it points at that exact
        // file.
        assertTrue(partage.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("pdfs/" + pdf.name))
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text
        // without decoding errors.
        val texte = String(pdf.readBytes(), Charsets.ISO_8859_1)
        assertTrue(texte.startsWith("%PDF-1.4") && texte.contains("/Type /Page ") && texte.trimEnd().endsWith("%%EOF"))
        return pdf
    }

    @Test
    fun rapportJournalierAfficheLesChiffresEtPartageLePdf() {
        regle.setContent { RapportJournalierScreen(onRetourClick = {}) }
        regle.attendreTexte("Total des ventes : 3200.0 FCFA")
        regle.onNodeWithText("Remboursements : 200.0 FCFA").assertExists()
        regle.onNodeWithText("Factures payées : 1").assertExists()
        regle.onNodeWithText("Factures non payées : 1").assertExists()
        // 2 equals the recorded loss alone; counting the CASSE line's quantity of 1 as well would
        // give 3.
        regle.onNodeWithText("Produits cassés : 2").assertExists()
        regle.onNodeWithText("Table 1 - Client 1 : 3200.0 FCFA").assertExists()
        regle.onNodeWithText("2 × Bière (tombées)").assertExists()
        regle.onNodeWithText("GÉNÉRER ET ENVOYER LE PDF").performScrollTo().performClick()
        // copyTo creates target/rapports under the working directory if needed, and overwrite =
        // true replaces a copy left by an earlier run.
        pdfPartage().copyTo(File("target/rapports/journalier.pdf"), overwrite = true)
    }

    @Test
    fun rapportGlobalSurLaPeriode() {
        regle.setContent { RapportGlobalScreen(onRetourClick = {}) }
        // 31/02 is not a real date, so generation must stop with the format message. A valid start
        // date then lets the PDF be generated and shared.
        regle.onNodeWithText("Du (jj/mm/aaaa)").performTextReplacement("31/02/2026")
        regle.onNodeWithText("GÉNÉRER ET ENVOYER LE PDF").performClick()
        regle.onNodeWithText("Dates invalides : utilisez le format jj/mm/aaaa.").assertExists()
        regle.onNodeWithText("Du (jj/mm/aaaa)").performTextReplacement("01/01/2020")
        regle.onNodeWithText("GÉNÉRER ET ENVOYER LE PDF").performClick()
        pdfPartage().copyTo(File("target/rapports/global.pdf"), overwrite = true)
    }

    @Test
    fun viderLaBaseApresConfirmationSeulement() {
        var retour = false
        var surLeFilPrincipal = false
        // The callback records whether it ran on the main thread, and the test asserts that it
        // did.
        regle.setContent { ViderBaseScreen(onRetourClick = { retour = true; surLeFilPrincipal = Looper.getMainLooper().isCurrentThread }) }
        regle.onNodeWithText("EFFACER TOUTES LES DONNÉES").performClick()
        regle.onNodeWithText("Annuler").performClick()
        // Cancelling the dialog must keep both seeded tickets.
        assertEquals(2, runBlocking { dao.obtenirTousLesTickets().first() }.size)

        regle.onNodeWithText("EFFACER TOUTES LES DONNÉES").performClick()
        regle.onNodeWithText("Oui, tout effacer").performClick()
        regle.attendre { retour }
        assertTrue(surLeFilPrincipal)
        // Confirming must also share a PDF. Then products, tickets, today's lines and losses over
        // the widest Long range must all be empty.
        pdfPartage()
        runBlocking {
            assertTrue(dao.obtenirTousLesProduitsSync().isEmpty())
            assertTrue(dao.obtenirTousLesTickets().first().isEmpty())
            assertTrue(dao.toutesLesLignesDuJour(0).isEmpty())
            assertTrue(dao.obtenirPertesParPeriode(0, Long.MAX_VALUE).isEmpty())
        }
    }

    @Test
    fun infosModifieesServiesParLApi() {
        var retour = false
        var surLeFilPrincipal = false
        regle.setContent { ModifierInfosScreen(onRetourClick = { retour = true; surLeFilPrincipal = Looper.getMainLooper().isCurrentThread }) }
        regle.attendreTexte("Chez Awa")
        regle.onNodeWithText("Chez Awa").performTextReplacement("Chez Awa & Fils")
        regle.onNodeWithText("0102").performTextReplacement("0708")
        regle.onNodeWithText("💾 ENREGISTRER").performScrollTo().performClick()
        regle.attendre { retour }
        assertTrue(surLeFilPrincipal)
        // Built with 0 where a port would go, the server is reached on listeningPort, the port it
        // reports once started. stop() sits in finally, so a failed assertion does not leave it
        // running.
        val serveur = ServeurLocal(regle.activity, AppDatabase.getDatabase(regle.activity), 0).apply { start(5000, false) }
        try {
            val infos = JSONObject(URL("http://127.0.0.1:${serveur.listeningPort}/api/infos").readText())
            assertEquals("Chez Awa & Fils", infos.getString("nomService"))
            assertEquals("0708", infos.getString("contact"))
            // The API renames fields: contactWhatsapp is served as "contact" and typeService as
            // "type".
            assertEquals("Bar", infos.getString("type"))
        } finally {
            serveur.stop()
        }
        // nomGerant was not edited, so saving the two changed fields must keep it.
        assertEquals("Awa", runBlocking { dao.recupererConfigurationSync() }!!.nomGerant)
    }
}
