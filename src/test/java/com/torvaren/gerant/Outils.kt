package com.torvaren.gerant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.torvaren.gerant.data.AppDatabase
import java.io.File

/**
 * Robolectric gives each test a new application (and files folder): the static database of the
 * last one goes, and so do FileProvider's cached folders.
 */
fun reinitialiserBase() {
    val champ = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (champ.get(null) as AppDatabase?)?.close()
    champ.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Waits until a node shows this text (substring). */
fun ComposeTestRule.attendreTexte(texte: String, delai: Long = 15_000) =
    attendre(delai) { onAllNodesWithText(texte, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits, on the wall clock, until work done off the main thread makes the condition true. */
fun ComposeTestRule.attendre(delai: Long = 15_000, condition: () -> Boolean) {
    val fin = System.currentTimeMillis() + delai
    while (!condition()) {
        check(System.currentTimeMillis() < fin) { "Condition still false after $delai ms" }
        Thread.sleep(50)
        waitForIdle()
    }
}

/** Waits until no progress indicator is shown. */
fun ComposeTestRule.attendreChargement(delai: Long = 15_000) =
    attendre(delai) { onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() }

/**
 * Waits for MainActivity's first screen. The compose test host starts navigationPrincipale's
 * LaunchedEffect inside the first composition (its effect dispatcher is unconfined); on a slow
 * first composition of MainActivity in a run, the state written from the IO thread can land before
 * Compose counts that state as initialised, and the spinner then never goes. The activity is then
 * created again, up to three times, as a user relaunching the app would.
 */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.attendrePremierEcran() {
    repeat(3) {
        try {
            return attendreChargement(10_000)
        } catch (e: IllegalStateException) {
            activityRule.scenario.recreate()
        }
    }
    attendreChargement()
}

/** Draws the activity window into target/screenshots/NAME.png. */
fun saveWindow(rule: AndroidComposeTestRule<*, out ComponentActivity>, name: String): File {
    val view = rule.activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    rule.runOnUiThread { view.draw(Canvas(bitmap)) }
    return File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        .also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
