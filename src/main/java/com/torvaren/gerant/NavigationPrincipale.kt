/*
 * Picks the screen shown at startup and switches between screens by keeping the current screen as
 * a string key in remembered state, and every screen callback reassigns that key. On first
 * composition a background job reads the configuration count. With no configuration it shows the
 * welcome screen. Otherwise it marks as paid the tickets returned for today's midnight, then
 * verifies the licence to choose between the dashboard and the blocked-licence screen. A spinner
 * is shown until that choice is made, the licence is checked again right after installation, and
 * it is re-verified every five minutes while the dashboard is showing.
 */
package com.torvaren.gerant

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.ui.screens.AProposScreen
import com.torvaren.gerant.ui.screens.AccueilScreen
import com.torvaren.gerant.ui.screens.AjoutStockScreen
import com.torvaren.gerant.ui.screens.EcranLicenceScreen
import com.torvaren.gerant.ui.screens.FacturationScreen
import com.torvaren.gerant.ui.screens.FormulaireInstallationScreen
import com.torvaren.gerant.ui.screens.ListeFacturesScreen
import com.torvaren.gerant.ui.screens.ListeStockScreen
import com.torvaren.gerant.ui.screens.ModifierInfosScreen
import com.torvaren.gerant.ui.screens.PerteStockScreen
import com.torvaren.gerant.ui.screens.RapportGlobalScreen
import com.torvaren.gerant.ui.screens.RapportJournalierScreen
import com.torvaren.gerant.ui.screens.TableauDeBordScreen
import com.torvaren.gerant.ui.screens.ViderBaseScreen

/**
 * Held as a composable lambda value rather than a function, so callers invoke it as
 * navigationPrincipale().
 */
internal val navigationPrincipale: @Composable () -> Unit = {
    val context = LocalContext.current
    val database = AppDatabase.getDatabase(context)

    var isLoading by remember { mutableStateOf(true) }
    var ecranActuel by remember { mutableStateOf("accueil") }

    LaunchedEffect(Unit) {
        // The DAO and licence calls run on Dispatchers.IO so they stay off the main thread, and
        // LaunchedEffect(Unit) runs this block once when it enters composition, not on each
        // recomposition.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val config = database.configurationDao()
            // A count of zero sends the user to the welcome and installation flow, and any count
            // above zero counts as installed.
            val estInstalle = config.verifierSiConfigure() > 0

            if (!estInstalle) {
                ecranActuel = "accueil"
            } else {
                // Start of the current day in the device's default time zone, in epoch
                // milliseconds; at 14:30 this gives the same day's 00:00:00.000.
                val aujourdHui = java.util.Calendar.getInstance().apply {
                    set(java.util.Calendar.HOUR_OF_DAY, 0)
                    set(java.util.Calendar.MINUTE, 0)
                    set(java.util.Calendar.SECOND, 0)
                    set(java.util.Calendar.MILLISECOND, 0)
                }.timeInMillis

                // Each returned ticket is written back as a copy with estPaye set to true, one
                // update call per ticket; an empty list changes nothing.
                val ticketsAnciens = database.configurationDao().obtenirTicketsAnterieurs(aujourdHui)
                if (ticketsAnciens.isNotEmpty()) {
                    ticketsAnciens.forEach { ticket ->
                        database.configurationDao().mettreAJourTicket(ticket.copy(estPaye = true))
                    }
                }

                // Only ACTIVE and HORS_LIGNE_TOLERE open the dashboard, and every other status
                // leads to the blocked-licence screen.
                val statutLicence = com.torvaren.gerant.licence.LicenceManager.verifier(context)
                if (statutLicence is com.torvaren.gerant.licence.LicenceStatut.ACTIVE
                    || statutLicence is com.torvaren.gerant.licence.LicenceStatut.HORS_LIGNE_TOLERE
                ) {
                    ecranActuel = "tableau_de_bord"
                } else {
                    ecranActuel = "licence_bloquee"
                }
            }
            // Set only after a target screen has been chosen, so the spinner stays up through the
            // database and licence work.
            isLoading = false
        }
    }

    // Vérification silencieuse toutes les 5 minutes
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes before the check, so the first verification happens 300,000 ms after
            // composition. The loop ends when this composable leaves composition, because
            // LaunchedEffect then cancels the coroutine at its next suspension.
            kotlinx.coroutines.delay(5 * 60 * 1000L)
            // The key is read again on each pass, so a round is skipped whenever any other screen
            // is showing at that moment.
            if (ecranActuel == "tableau_de_bord") {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    com.torvaren.gerant.licence.LicenceManager.verifier(context)
                }
            }
        }
    }

    androidx.compose.material3.Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
        if (isLoading) {
            androidx.compose.foundation.layout.Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = androidx.compose.ui.Alignment.Center
            ) {
                androidx.compose.material3.CircularProgressIndicator()
            }
        } else {
            // Routes on the screen key; a key with no matching branch renders nothing inside the
            // scaffold, since there is no else branch.
            when (ecranActuel) {
                "licence_bloquee" -> EcranLicenceScreen(onActiver = { ecranActuel = "tableau_de_bord" })
                "accueil" -> AccueilScreen(modifier = Modifier.padding(innerPadding), onConfigurerClick = { ecranActuel = "formulaire" })
                "formulaire" -> FormulaireInstallationScreen(
                    onRetourClick = { ecranActuel = "accueil" },
                    onValiderClick = { ecranActuel = "verification_licence_post_install" }
                )
                "verification_licence_post_install" -> {
                    // Starts when this branch enters composition. Once ecranActuel is reassigned
                    // the branch leaves composition, so the check runs once per visit.
                    LaunchedEffect(Unit) {
                        val statut = com.torvaren.gerant.licence.LicenceManager.verifier(context)
                        // Uses the same two accepted statuses as the startup check, so an
                        // installation and a restart reach the same screen for a given licence
                        // state.
                        ecranActuel = if (statut is com.torvaren.gerant.licence.LicenceStatut.ACTIVE
                            || statut is com.torvaren.gerant.licence.LicenceStatut.HORS_LIGNE_TOLERE
                        ) "tableau_de_bord" else "licence_bloquee"
                    }
                    // Spinner shown while the post-install licence check runs.
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = androidx.compose.ui.Alignment.Center
                    ) {
                        androidx.compose.material3.CircularProgressIndicator()
                    }
                }
                "tableau_de_bord" -> TableauDeBordScreen(
                    onAjoutStockClick = { ecranActuel = "ajout_stock" },
                    onVenteClick = { ecranActuel = "vente" },
                    onEcranVenteJournalierClick = { ecranActuel = "rapport_journalier" },
                    onListeStockClick = { ecranActuel = "voir_stock" },
                    onListeFacturesClick = { ecranActuel = "factures" },
                    onModifierInfosClick = { ecranActuel = "modifier_infos" },
                    onViderBaseClick = { ecranActuel = "vider_base" },
                    onRapportGlobalClick = { ecranActuel = "rapport_global" },
                    onAProposClick = { ecranActuel = "a_propos" },
                    onPerteClick = { ecranActuel = "perte" }
                )
                "rapport_global" -> RapportGlobalScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })
                "a_propos" -> AProposScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })
                "ajout_stock" -> AjoutStockScreen(onRetourClick = { ecranActuel = "tableau_de_bord" }, onValiderClick = { ecranActuel = "tableau_de_bord" })
                "modifier_infos" -> ModifierInfosScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })
                "perte" -> PerteStockScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })
                "vente" -> FacturationScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })
                "factures" -> ListeFacturesScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })
                "voir_stock" -> ListeStockScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })
                "vider_base" -> ViderBaseScreen(onRetourClick = { ecranActuel = "tableau_de_bord" })

                "rapport_journalier" -> RapportJournalierScreen(
                    onRetourClick = { ecranActuel = "tableau_de_bord" }
                )

            }
        }
    }
}
