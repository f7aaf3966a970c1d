/*
 * Draws a client's summary card, with the client and total in FCFA on one row, then payment
 * status, order count and, when known, when the latest order was opened.
 */
package com.torvaren.gerant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ColumnScope.ClientCardContent(groupe: ClientGroupe) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("Client ${groupe.client}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            // The total prints as a raw Double with no rounding or grouping, so 1500 shows as
            // 1500.0 FCFA.
            Text("${groupe.total} FCFA", color = Color(0xFF2E7D32), fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Statut: ${if (groupe.estPaye) "Payé" else "Non payé"}",
            color = if (groupe.estPaye) Color(0xFF2E7D32) else Color.Red,
            fontSize = 12.sp
        )
        Text(
            "Nombre de commandes: ${groupe.tickets.size}",
            color = Color.Gray,
            fontSize = 12.sp
        )
        // maxOf throws on an empty ticket list; groups built by chargerClientsDeLaTable always
        // hold at least one ticket, because groupBy creates no empty groups.
        val derniereCommande = groupe.tickets.maxOf { it.dateOuverture }
        // A zero or negative open time is treated as unknown and hides the line; otherwise it is
        // read as epoch milliseconds.
        if (derniereCommande > 0) {
            Text(
                "Dernière commande: ${SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault()).format(Date(derniereCommande))}",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}
