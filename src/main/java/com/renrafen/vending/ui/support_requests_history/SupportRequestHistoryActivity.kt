/*
 * Loads the user's support requests once and shows them, grouped under month headers, in a Compose
 * list. Tapping a request shows its detail, and back returns to the list. The two Compose state
 * fields hold everything on screen: replacing the list or the selection recomposes the content. A
 * failed load shows a generic error and leaves the list empty.
 */
package com.renrafen.vending.ui.support_requests_history

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.main_page.support.SupportRepository
import com.renrafen.vending.ui.support_requests_history.detail.screens.ReportDetailScreen
import com.renrafen.vending.ui.support_requests_history.detail.screens.ReportHistoryScreen
import com.renrafen.vending.ui.support_requests_history.models.BaseTicketModel
import com.renrafen.vending.ui.support_requests_history.models.HeaderTicketModel
import com.renrafen.vending.ui.support_requests_history.models.TicketModel
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.ResultWrapper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The support requests the user opened on the current wallet, opened from the support tab: the
 * server's list under a header per month; a tap shows the request's detail, and back returns to
 * the list.
 */
class SupportRequestHistoryActivity : BaseActivity() {

    /**
     * Starts empty; the request in onCreate replaces it with the headed list, which recomposes the
     * screen.
     */
    private var tickets by mutableStateOf<List<BaseTicketModel>>(emptyList())
    /**
     * Null means the list is shown; a ticket means its detail is shown.
     */
    private var selected by mutableStateOf<TicketModel?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Copied into a local so the null check smart-casts for ReportDetailScreen.
            val ticket = selected
            if (ticket == null) ReportHistoryScreen(tickets) { selected = it }
            else {
                // Registered only while a detail is shown, so back clears the selection instead of
                // leaving the activity. On the list, back keeps its default behaviour.
                BackHandler { selected = null }
                ReportDetailScreen(ticket)
            }
        }
        // Runs in lifecycleScope, so the request is cancelled if the activity is destroyed before
        // it answers.
        lifecycleScope.launch {
            when (val result = SupportRepository(RequestHelper(applicationContext)).getTicketHistory()) {
                is ResultWrapper.Success -> tickets = withMonthHeaders(result.response.tickets.orEmpty())
                else -> AlertDialogManager.showGenericErrorAlert(this@SupportRequestHistoryActivity)
            }
        }
    }

    private fun withMonthHeaders(list: List<TicketModel>): List<BaseTicketModel> {
        val month = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        // groupBy keeps months in order of their first ticket and keeps ticket order within each
        // month. A ticket without a date falls under the month of epoch 0 in the device's time
        // zone.
        return list.groupBy { month.format(Date(it.ticketDate ?: 0)) }
            .flatMap { (header, monthTickets) -> listOf(HeaderTicketModel(header)) + monthTickets }
    }
}
