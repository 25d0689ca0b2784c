package com.renrafen.vending.ui.automatic_reports

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.LogDAO
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.network.models.ResultWrapper
import io.reactivex.Completable
import io.realm.Realm
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * A report the user writes in a form (activity_report_form): its title, the notes and the button
 * that sends it as a support ticket; then reportSent.
 */
abstract class ReportFormActivity : BaseActivity() {

    @Inject
    lateinit var reportsRepository: AutomaticReportsRepository

    protected val notes: String get() = ActivityCompat.requireViewById<EditText>(this, R.id.reportNotes).text.toString()

    /** Sends the ticket; true once the server has it. */
    protected abstract suspend fun send(): Boolean

    protected abstract fun reportTitle(): CharSequence?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_form)
        ActivityCompat.requireViewById<TextView>(this, R.id.reportTitle).text = reportTitle()
        ActivityCompat.requireViewById<TextView>(this, R.id.reportSend).setOnClickListener { button ->
            button.isEnabled = false
            lifecycleScope.launch {
                val ok = send()
                button.isEnabled = !ok
                reportSent(ok)
            }
        }
    }

    /** A ticket sent through a helper: it reached the server when the call succeeded. */
    protected fun sent(result: ResultWrapper<Response<*>>) = result is ResultWrapper.Success && result.response.isSuccessful
}

/** The events logged on the device, which the tickets sent through SmartVendingClient carry. */
fun loggedEvents() = Realm.getDefaultInstance().use { EventsLog.eventModelAdapter(LogDAO.getLogEntries(it)) }

/** A ticket sent through SmartVendingClient: true once the server has it. */
suspend fun sent(ticket: Completable) = withContext(Dispatchers.IO) { runCatching { ticket.blockingAwait() }.isSuccess }

/**
 * Once the server has the report's ticket, the user is told so and the report closes with
 * RESULT_OK, as the screens that open the reports await it; otherwise the report says the ticket
 * could not be sent and stays.
 */
fun Activity.reportSent(sent: Boolean) {
    if (sent) {
        SupportHistoryManager.updateWalletHasTicketHistory()
        showReportSent()
    } else {
        AlertDialogManager.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, getString(R.string.error_ticket_send))
    }
}

/** The server has the report's ticket: the user is told so, and the report closes with RESULT_OK. */
fun Activity.showReportSent() {
    AlertDialogManager.showFullScreenCheckDialog(
        this, R.string.report_success_alert_title, getString(R.string.report_success_alert_label), R.string.generic_got_it_button, {
            setResult(Activity.RESULT_OK)
            finish()
        })
}
