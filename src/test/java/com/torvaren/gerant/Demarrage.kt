package com.torvaren.gerant

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.torvaren.gerant.stubs.ServeurLicenceStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start of the app in its Robolectric host: launches MainActivity (with the licence server's
 * stand-in on this machine), writes the first screen to target/screenshots/demarrage.png and keeps
 * the app, and its HTTP server on port 8080, running for -Dgerant.secondes=N seconds.
 *   mvn -q test -Dtest=Demarrage -Dgerant.secondes=120
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage {
    init { reinitialiserBase() }

    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun demarrer() {
        val licence = ServeurLicenceStandIn().apply { start(5000, false) }
        try {
            regle.attendrePremierEcran()
            regle.attendreChargement()
            regle.waitForIdle()
            println("Gérant+ : premier écran dans " + saveWindow(regle, "demarrage").absolutePath)
            val secondes = System.getProperty("gerant.secondes")?.toLongOrNull() ?: 0L
            if (secondes > 0) println("Gérant+ : serveur sur http://127.0.0.1:8080 pendant $secondes s")
            val fin = System.currentTimeMillis() + secondes * 1000
            while (System.currentTimeMillis() < fin) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
        } finally {
            licence.stop()
        }
    }
}
