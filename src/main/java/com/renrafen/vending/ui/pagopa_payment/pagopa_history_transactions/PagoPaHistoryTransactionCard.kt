/*
 * Shows payment records as a vertically scrolling list of white, rounded cards spaced 10dp apart.
 * Tapping a card passes its payment to navigate, and the same callback goes to PagoPaCardContent,
 * which draws the card's body. convertLongToTime turns an epoch-millisecond timestamp into
 * day/month/year text.
 */
package com.renrafen.vending.ui.pagopa_payment.pagopa_history_transactions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.renrafen.vending.R
import com.renrafen.vending.model.dto.PagoPaPayment

import java.text.SimpleDateFormat
import java.util.Date

@Composable
fun PagoPaHistoryCard(list: List<PagoPaPayment>, navigate: (PagoPaPayment) -> Unit) {

    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {

        // The count equals list.size, so an empty list shows no cards, and each index reads its
        // payment from the list.
        items(list.indices.count()) { idx ->

            val item = list[idx]

            Column {
                Card(
                    onClick = { navigate(item) },
                    modifier = Modifier
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(5.dp), colors = CardDefaults.cardColors(containerColor = colorResource(
                        R.color.white))
                ) {

                    PagoPaCardContent(item = item, navigate = navigate)

                }
            }
        }
    }
}

internal fun convertLongToTime(time: Long): String {
    val date = Date(time)
    // The pattern uses the device's default locale and time zone, so time 0 gives "01/01/1970"
    // only in zones at or east of UTC.
    val format = SimpleDateFormat("dd/MM/yyyy")
    return format.format(date)
}
