/*
 * Shows a padded summary card body for one table. A header row holds the table label and its sales
 * total. Below it, smaller lines give client and payment counts, broken products and the last sale
 * date.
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

@Composable
internal fun ColumnScope.TableResumeContent(table: TableResume, dateStr: String) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // SpaceBetween pins the label to the left edge and the total to the right edge, whatever
        // their widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "Table ${table.table}",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // The total is inserted through its string form with no grouping or rounding, so a
            // value of 12500 shows as "12500 FCFA".
            Text(
                "${table.totalVentes} FCFA",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF2E7D32)
            )
        }

        Spacer(Modifier.height(8.dp))

        // The three counts are displayed as given, and this line never checks that paid plus
        // unpaid equals clients.
        Text(
            "Clients: ${table.nbClients} | Non payées: ${table.nbNonPayees} | Payées: ${table.nbPayees}",
            fontSize = 12.sp,
            color = Color.Gray
        )


        Text(
            "Produits cassés: ${table.nbCasses}",
            fontSize = 12.sp,
            color = Color.Red
        )
        // The date line always appears, even when dateStr is empty.
        Text(
            "Dernière vente: $dateStr",
            fontSize = 12.sp,
            color = Color.Gray
        )
    }
}
