/*
 * Exercises the configuration DAO against the app database, reset by reinitialiserBase before and
 * after each test. Dates are built from debutDeJournee(): hier is exactly 24 hours before
 * aujourdhui. The ticket helper inserts a TicketVente, one second into today by default. The tests
 * cover daily totals and counts, open-invoice lookup, per-table summaries, period filters, stock
 * and archiving, and a Flow that re-emits after a write.
 */
package com.torvaren.gerant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.torvaren.gerant.debutDeJournee
import com.torvaren.gerant.reinitialiserBase
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurationDaoTest {
    private lateinit var dao: ConfigurationDao
    private val aujourdhui = debutDeJournee()
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day. The L suffix makes the product a Long before it
     * is subtracted from aujourdhui.
     */
    private val hier = aujourdhui - 24 * 3600 * 1000L

    @Before
    fun ouvrir() {
        reinitialiserBase()
        dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext<Context>()).configurationDao()
    }

    @After
    fun fermer() = reinitialiserBase()

    /**
     * Returns the new row id as an Int, the type used for LigneTicket.ticketId and the id
     * comparisons below. The default date, aujourdhui + 1000, falls inside today.
     */
    private suspend fun ticket(table: String, client: String, paye: Boolean, total: Double, date: Long = aujourdhui + 1000, annule: Boolean = false) =
        dao.creerTicket(TicketVente(numeroTable = table, numeroClient = client, dateOuverture = date, estPaye = paye, montantTotal = total, estAnnulee = annule)).toInt()

    @Test
    fun totauxEtComptesDuJour() = runBlocking {
        // Only this ticket is paid, not cancelled and dated today. The unpaid 500, the cancelled
        // 9999 and yesterday's 7000 must be left out of today's totals.
        val paye = ticket("1", "1", true, 3000.0)
        ticket("1", "2", false, 500.0)
        ticket("2", "1", true, 9999.0, annule = true)
        ticket("3", "1", true, 7000.0, date = hier)
        dao.ajouterLigneTicket(LigneTicket(ticketId = paye, produitId = 1, nomProduit = "Bière", quantite = 1, prixUnitaire = 1000.0, statut = "CASSE", montantRembourse = 400.0))
        dao.enregistrerPerte(Perte(nomProduit = "Bière", quantitePerdue = 2, raison = "chute"))
        dao.enregistrerPerte(Perte(nomProduit = "Bière", quantitePerdue = 5, raison = "vieille", datePerte = hier))

        // Trace: 3000 (paid) is counted and 500, 9999 and 7000 are not, giving 3000. The refund
        // total is the CASSE line's 400. Broken products count only today's 2-unit loss, not
        // yesterday's 5.
        assertEquals(3000.0, dao.totalVentesDuJour(aujourdhui)!!, 0.0)
        assertEquals(1, dao.nbFacturesPayeesDuJour(aujourdhui))
        assertEquals(1, dao.nbFacturesNonPayeesDuJour(aujourdhui))
        assertEquals(400.0, dao.totalRemboursementsDuJour(aujourdhui)!!, 0.0)
        assertEquals(2, dao.totalProduitsCassesDuJour(aujourdhui))
        assertEquals(listOf(paye), dao.obtenirTicketsPayesDuJourSync(aujourdhui).map { it.id })
        // Only the ticket dated hier is earlier than today, and it is the one for table "3".
        assertEquals(listOf("3"), dao.obtenirTicketsAnterieurs(aujourdhui).map { it.numeroTable })
        // A day with no tickets gives null rather than 0.0.
        assertNull(dao.totalVentesDuJour(aujourdhui + 24 * 3600 * 1000L))
    }

    @Test
    fun factureOuverteParTableClientEtJour() = runBlocking {
        // Yesterday's unpaid ticket and today's paid one share table 2 and client 1, yet only
        // today's unpaid ticket may be returned as open.
        ticket("2", "1", false, 0.0, date = hier)
        ticket("2", "1", true, 100.0)
        val ouvert = ticket("2", "1", false, 0.0)
        assertEquals(ouvert, dao.trouverFactureOuverte("2", "1", aujourdhui)!!.id)
        assertNull(dao.trouverFactureOuverte("2", "2", aujourdhui))
        assertNull(dao.trouverFactureOuverte("3", "1", aujourdhui))
        // Three tickets exist for table 2 and client 1, yet the result is 1, so it reports
        // existence rather than a count. No date limits it.
        assertEquals(1, dao.verifierClientExiste("2", "1"))
        assertEquals(0, dao.verifierClientExiste("2", "3"))
    }

    @Test
    fun resumesParTable() = runBlocking {
        val t1 = ticket("1", "1", true, 1500.0, date = aujourdhui + 10)
        ticket("1", "1", true, 500.0, date = aujourdhui + 20)
        ticket("1", "2", false, 800.0, date = aujourdhui + 30)
        ticket("2", "1", true, 100.0)
        dao.ajouterLigneTicket(LigneTicket(ticketId = t1, produitId = 1, nomProduit = "Verre", quantite = 1, prixUnitaire = 500.0, statut = "DOMMAGE"))
        // Table 1: the paid 1500 + 500 = 2000; the unpaid 800 is left out. Clients 1 and 2 give 2.
        // The two paid tickets, both for client 1, give 1. The DOMMAGE line counts as broken.
        assertEquals(2000.0, dao.totalVentesParTable("1")!!, 0.0)
        assertEquals(2, dao.compterClientsParTable("1"))
        assertEquals(1, dao.compterFacturesPayeesParTable("1"))
        assertEquals(1, dao.compterFacturesNonPayeesParTable("1"))
        assertEquals(1, dao.compterProduitsCassesParTable("1"))
        assertEquals(0, dao.compterProduitsCassesParTable("2"))
        // The latest dateOuverture for table 1 is the unpaid ticket's aujourdhui + 30, so payment
        // does not matter for the last-sale date.
        assertEquals(aujourdhui + 30, dao.dateDerniereVenteParTable("1"))
    }

    @Test
    fun filtresParPeriode() = runBlocking {
        val dedans = ticket("1", "1", true, 100.0, date = hier + 10)
        val dehors = ticket("1", "2", true, 200.0, date = hier - 24 * 3600 * 1000L)
        ticket("1", "3", true, 300.0, date = hier + 20, annule = true)
        dao.ajouterLigneTicket(LigneTicket(ticketId = dedans, produitId = 1, nomProduit = "A", quantite = 1, prixUnitaire = 100.0))
        dao.ajouterLigneTicket(LigneTicket(ticketId = dehors, produitId = 1, nomProduit = "B", quantite = 1, prixUnitaire = 200.0))
        dao.enregistrerPerte(Perte(nomProduit = "A", quantitePerdue = 1, raison = "x", datePerte = hier + 5))
        // The range [hier, aujourdhui - 1] covers yesterday only. It keeps dedans at hier + 10,
        // drops dehors from two days back, and drops the cancelled ticket at hier + 20 even though
        // it lies inside the range.
        assertEquals(listOf(dedans), dao.obtenirTicketsParPeriode(hier, aujourdhui - 1).map { it.id })
        assertEquals(listOf("A"), dao.obtenirLignesParPeriode(hier, aujourdhui - 1).map { it.nomProduit })
        // obtenirLignesDuTicket is a Flow; first() takes the value it emits on subscription.
        assertEquals(listOf("B"), dao.obtenirLignesDuTicket(dehors).first().map { it.nomProduit })
        assertEquals(1, dao.obtenirPertesParPeriode(hier, aujourdhui - 1).size)
    }

    @Test
    fun stockEtArchivage() = runBlocking {
        dao.ajouterProduit(Produit(nomProduit = "Bière", quantite = 10, prixAchat = 400.0, prixVente = 600.0))
        val id = dao.obtenirProduitParNom("Bière")!!.id
        dao.diminuerStock(id, 3)
        dao.augmenterStock(id, 1)
        // 10 - 3 + 1 = 8.
        assertEquals(8, dao.obtenirProduitParId(id)!!.quantite)
        dao.archiverProduit(id)
        // An archived product disappears from the obtenirTousLesProduits Flow but is still
        // returned by the Sync list, and desarchiverProduit brings it back.
        assertTrue(dao.obtenirTousLesProduits().first().isEmpty())
        assertEquals(1, dao.obtenirTousLesProduitsSync().size)
        dao.desarchiverProduit(id)
        assertEquals(listOf("Bière"), dao.obtenirTousLesProduits().first().map { it.nomProduit })
    }

    @Test
    fun annulationSansLigneEtFluxApresEcriture() = runBlocking {
        val id = ticket("4", "1", false, 900.0)
        // With no lines, the recalculated total is 0.0, replacing the 900 given when the ticket
        // was created.
        dao.recalculerTotalTicket(id)
        assertEquals(0.0, dao.obtenirTicketParId(id)!!.montantTotal, 0.0)
        dao.supprimerTicket(id)
        assertNull(dao.obtenirTicketParId(id))

        // drop(1) skips the value emitted on subscription, so only an emission caused by the
        // insert counts. The 500 ms delay lets the subscription start first. withTimeout fails the
        // test instead of hanging if no new value comes.
        val suivant = async { withTimeout(10_000) { dao.obtenirTousLesProduits().drop(1).first() } }
        delay(500)
        dao.ajouterProduit(Produit(nomProduit = "Eau", quantite = 1, prixAchat = 100.0, prixVente = 200.0))
        assertEquals(listOf("Eau"), suivant.await().map { it.nomProduit })
    }
}
