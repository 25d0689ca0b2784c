/*
 * Every server call goes through request, which subscribes on the IO scheduler, answers on the
 * main thread and keeps the subscription in disposables until onDestroy. onCreate fills the list
 * with the wallet's areas. A tap on an area goes to showSlots, which opens a dialog of that area's
 * slots. Picking a slot calls reserve, which stores reservationId, shows the reservation box and
 * sets RESULT_OK. cancel acts only on that stored id, then hides the box and sets RESULT_CANCELED.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.adapter.BreakAreaAdapter
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.models.BreakAreaTimeSlotResponse
import com.renrafen.vending.util.network.models.BreakStatusResponse.BreakAreasData.BreakArea
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Break booking, opened from the home page, the TAKE5 tutorial and a purchase detail: the
 * wallet's break areas; a tap shows the area's free slots, a slot picked is reserved at the
 * server, and the reservation made can be cancelled. A reservation made ends the screen with
 * RESULT_OK.
 */
class BreakBookingActivity : BaseActivity() {

    /**
     * Cleared in onDestroy, so answers that arrive after the screen is gone do not reach its views
     * or dialogs.
     */
    private val disposables = CompositeDisposable()
    /**
     * Read once, on first use, and shared by every call; a missing brand is sent as an empty
     * string.
     */
    private val walletBrand by lazy { UserWalletDAO.getCurrentWalletBrand() ?: "" }
    /**
     * The one reservation that the cancel button acts on; null means there is nothing to cancel.
     */
    private var reservationId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_break_booking)
        ActivityCompat.requireViewById<Toolbar>(this, R.id.toolbar).setNavigationOnClickListener { finish() }
        ActivityCompat.requireViewById<View>(this, R.id.cancelReservationBtn).setOnClickListener { cancel() }
        request(SmartVendingClient.retrieveBreakAreas(this, walletBrand)) { response ->
            ActivityCompat.requireViewById<RecyclerView>(this, R.id.breakAreaList).adapter =
                BreakAreaAdapter(response.breakAreasData?.breakAreas.orEmpty(), object : BreakAreaAdapter.BreakAreaItemClickListener {
                    override fun onItemClick(item: BreakArea) = showSlots(item)
                })
        }
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun showSlots(area: BreakArea) {
        // An area with no id is asked for as area 0.
        request(SmartVendingClient.retrieveBreakAreaTimeSlot(this, walletBrand, area.breakAreaId ?: 0)) { response ->
            val slots = response.timeSlots.orEmpty()
            // The dialog lists the labels in slot order, so the clicked index which picks the
            // matching slot directly.
            AlertDialog.Builder(this).setTitle(area.breakAreaTitle)
                .setItems(slots.map { label(it) }.toTypedArray()) { _, which -> reserve(area, slots[which]) }
                .show()
        }
    }

    private fun reserve(area: BreakArea, slot: BreakAreaTimeSlotResponse.TimeSlot) {
        // Missing start or end times are sent as 0.
        request(SmartVendingClient.createReservation(this, walletBrand, area.breakAreaId ?: 0, slot.startTime ?: 0, slot.endTime ?: 0)) { response ->
            if (response.result == "ko") return@request showError(response.message)
            reservationId = response.reservationId
            ActivityCompat.requireViewById<TextView>(this, R.id.reservationTxt).text =
                getString(R.string.break_booking_reserved, area.breakAreaTitle, label(slot))
            ActivityCompat.requireViewById<View>(this, R.id.reservationContainer).visibility = View.VISIBLE
            // A later cancel overwrites this with RESULT_CANCELED, so the opener receives
            // whichever of the two happened last.
            setResult(Activity.RESULT_OK)
        }
    }

    private fun cancel() {
        // Without a stored reservation, the click does nothing and no call is made.
        val id = reservationId ?: return
        request(SmartVendingClient.cancelReservation(this, walletBrand, id)) { response ->
            if (response.result == "ko") return@request showError(response.message)
            reservationId = null
            ActivityCompat.requireViewById<View>(this, R.id.reservationContainer).visibility = View.GONE
            setResult(Activity.RESULT_CANCELED)
        }
    }

    /** Runs the call off the main thread and hands its answer to onAnswer; a failed call shows the error. */
    private fun <T : Any> request(call: Single<T>, onAnswer: (T) -> Unit) {
        // The error branch ignores the throwable and always shows the no-connection text; refusals
        // from the server arrive here as answers and are checked by each caller.
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(onAnswer) { showError(getString(R.string.generic_error_retry_no_connection)) })
    }

    private fun showError(message: String?) {
        AlertDialogManager.showNewAlertDialog(this, Alert.FullscreenWithMessage(R.string.generic_something_went_wrong_error, message))
    }

    /**
     * Times are epoch milliseconds, shown as 24-hour time in the device's zone; for example, a
     * slot from 9:00 to 9:30 reads "09:00 - 09:30".
     */
    private fun label(slot: BreakAreaTimeSlotResponse.TimeSlot): String {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        return "${format.format(Date(slot.startTime ?: 0))} - ${format.format(Date(slot.endTime ?: 0))}"
    }
}
