/*
 * Composes TableauDeBordScreen inside MonApplicationTheme, after storing one configuration whose
 * nomGerant is "Awa". Each callback appends its own tag to appels. Six dashboard entries are
 * scrolled into view and clicked in turn and must give six tags in click order. The list is then
 * cleared, and four drawer items, each reached by opening the Menu again, must add their tags in
 * order.
 */
package com.torvaren.gerant.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.torvaren.gerant.attendreTexte
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.data.ConfigurationService
import com.torvaren.gerant.reinitialiserBase
import com.torvaren.gerant.ui.screens.TableauDeBordScreen
import com.torvaren.gerant.ui.theme.MonApplicationTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dashboard, composed behind the licence check: each entry calls its own callback. */
@RunWith(RobolectricTestRunner::class)
class TableauDeBordTest {
    init { reinitialiserBase() }

    @get:Rule
    val regle = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun entreesEtTiroir() {
        runBlocking {
            AppDatabase.getDatabase(regle.activity).configurationDao().enregistrerConfiguration(
                ConfigurationService(nomGerant = "Awa", nomService = "Chez Awa", typeService = "Bar", contactWhatsapp = "", villeQuartier = "")
            )
        }
        // Records call order, so a button wired to the wrong callback, or one that fires twice,
        // fails the list comparison.
        val appels = mutableListOf<String>()
        regle.setContent {
            MonApplicationTheme {
                TableauDeBordScreen(
                    onAjoutStockClick = { appels += "ajout_stock" }, onVenteClick = { appels += "vente" },
                    onEcranVenteJournalierClick = { appels += "rapport_journalier" }, onListeStockClick = { appels += "voir_stock" },
                    onListeFacturesClick = { appels += "factures" }, onModifierInfosClick = { appels += "modifier_infos" },
                    onViderBaseClick = { appels += "vider_base" }, onRapportGlobalClick = { appels += "rapport_global" },
                    onAProposClick = { appels += "a_propos" }, onPerteClick = { appels += "perte" }
                )
            }
        }
        regle.attendreTexte("Bonjour Awa")
        for (entree in listOf("Vente", "Ajout de stock", "Liste du stock", "Factures", "Rapport journalier", "Pertes")) {
            regle.onNodeWithText(entree).performScrollTo().performClick()
        }
        assertEquals(listOf("vente", "ajout_stock", "voir_stock", "factures", "rapport_journalier", "perte"), appels)

        appels.clear()
        for (item in listOf("Modifier les Infos", "Rapport Global", "Vider la Base de Données", "À propos")) {
            // The drawer is opened anew for each item. Waiting for "Gérant: Awa" makes sure it
            // shows before the item is clicked.
            regle.onNodeWithContentDescription("Menu").performClick()
            regle.attendreTexte("Gérant: Awa")
            regle.onNodeWithText(item).performClick()
        }
        assertEquals(listOf("modifier_infos", "rapport_global", "vider_base", "a_propos"), appels)
    }
}
