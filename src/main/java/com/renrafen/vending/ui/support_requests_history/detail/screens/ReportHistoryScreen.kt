/*
 * Lays out the support-request history as one scrolling list where header entries become grey
 * section titles and ticket entries become clickable cards. Tapping a card hands that ticket to
 * navigate, leaving navigation to the caller.
 */
package com.renrafen.vending.ui.support_requests_history.detail.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renrafen.vending.ui.support_requests_history.models.BaseTicketModel
import com.renrafen.vending.ui.support_requests_history.models.HeaderTicketModel
import com.renrafen.vending.ui.support_requests_history.models.TicketModel

@Composable
fun ReportHistoryScreen(
    list : List<BaseTicketModel>,
    navigate : (TicketModel) -> Unit
){
    // contentPadding pads inside the scroll area, so the first and last entries keep 20dp
    // clearance.
    LazyColumn(
        contentPadding = PaddingValues(
            top = 20.dp,
            bottom = 20.dp, start = 20.dp, end = 20.dp
        ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by index only, and any entry that is neither HeaderTicketModel nor
        // TicketModel matches no branch and draws nothing.
        items(list.size) { index ->
            when (val item = list[index]) {
                is HeaderTicketModel -> HistoryHeader(item.headerText)
                is TicketModel -> HistoryItemCard(
                    onClick = {
                        navigate(item)
                    },
                    item
                )
            }
        }
    }
}
