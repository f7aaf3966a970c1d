/*
 * Starts an embedded HTTP server on port 8080 over the app's Room database when the activity is
 * created, logs the Wi-Fi address where it can be reached, then shows the Compose UI. The server
 * is stopped in onDestroy. A failure while starting is only logged, so the UI still appears
 * without the server.
 */
package com.torvaren.gerant

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import com.torvaren.gerant.data.AppDatabase
import com.torvaren.gerant.ui.theme.MonApplicationTheme
import fi.iki.elonen.NanoHTTPD

class MainActivity : ComponentActivity() {

    private var serveurLocal: ServeurLocal? = null // Notre serveur Android

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // --- Démarrage automatique du serveur local ---
        try {
            val db = AppDatabase.getDatabase(applicationContext)
            serveurLocal = ServeurLocal(applicationContext, db, 8080)
            // The second argument is NanoHTTPD's daemon flag, so the listening thread is not a
            // daemon thread. The timeout is the library's default socket read timeout.
            serveurLocal?.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)

            // Afficher l'IP dans les logs (pour debug)
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ipInt = wifiManager.connectionInfo.ipAddress
            // The Wi-Fi address integer holds the first octet in its lowest byte, so 0x0101A8C0
            // prints as 192.168.1.1.
            val ipAddress = String.format(
                "%d.%d.%d.%d",
                (ipInt and 0xff),
                (ipInt shr 8 and 0xff),
                (ipInt shr 16 and 0xff),
                (ipInt shr 24 and 0xff)
            )
            Log.d("ServeurLocal", "Serveur démarré sur http://$ipAddress:8080")
        } catch (e: Exception) {
            Log.e("ServeurLocal", "Erreur démarrage: ${e.message}")
        }

        setContent {
            MonApplicationTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    Box(modifier = Modifier.padding(innerPadding)) { navigationPrincipale() }
                }
            }
        }
    }

    // S'arrêter quand l'application est fermée

    override fun onDestroy() {
        super.onDestroy()
        // Frees port 8080; if it stayed bound, a later onCreate would fail to start the server and
        // only log the error.
        serveurLocal?.stop()
    }
}
