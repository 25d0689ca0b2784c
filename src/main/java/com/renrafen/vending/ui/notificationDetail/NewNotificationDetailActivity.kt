/*
 * Shows one notification and reports the outcome to the caller through setResult. onCreate picks
 * the notification, either from the intent's object or from the server by id; show renders it and
 * stores it in detail, which answer and finishWith read later. markRead and answer send a state to
 * the server first and write the local status after. Every exit goes through finishWith.
 */
package com.renrafen.vending.ui.notificationDetail

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.renrafen.vending.R
import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.model.singlerow.NotificationDetail
import com.renrafen.vending.model.singlerow.SingleRowNotification
import com.renrafen.vending.persistence.dao.NotificationsDAO
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.repository.NotificationDetailRepository
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.fragment.NotificationsFragment
import com.renrafen.vending.ui.utils.bindPlainScreen
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.SortingUtil
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.ResultWrapper
import io.realm.Realm
import kotlinx.coroutines.launch

/**
 * Detail of a notification, opened from the notification list (request 13), the main page and the
 * push receivers with its NOTIFICATION_OBJ, or with its NOTIFICATION_ID alone, whose detail is
 * then asked of the server. It shows the notification's title, text and credit and marks it read
 * at the server (READED_NOT_SEND locally when that fails). An interactive notification (see
 * SortingUtil.checkInteractiveNotification) is accepted or refused here: accepted credit returns
 * 2 (home tab, where the credit shows), an accepted gift 1 (services tab); every other end returns
 * 5 with the row's new state (NOTIFICATION_ACCEPTED / NOTIFICATION_READ) for the list to patch.
 */
class NewNotificationDetailActivity : BaseActivity() {

    /**
     * Created on first use by loadDetail, markRead or answer; all three share this one instance.
     */
    private val repository by lazy {
        NotificationDetailRepository(HttpClientSelector.getSmartVendingApi(), RequestHelper(applicationContext), VmModeManager(resources))
    }
    /**
     * Null until show runs; while it is null, answer ignores taps, and finishWith sends no id and
     * takes the type from the intent.
     */
    private var detail: NotificationDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)
        root().bindPlainScreen(R.string.screen_notification_detail)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back always reports the notification as read; it counts as accepted when the status
            // starts with NotificationsDAO.ACCEPTED, so any status whose text begins that way
            // counts too.
            override fun handleOnBackPressed() =
                finishWith(5, accepted = detail?.textStatus?.startsWith(NotificationsDAO.ACCEPTED) == true, read = true)
        })
        val fromList = intent.getSerializableExtra(NotificationsFragment.NOTIFICATION_OBJ) as NotificationDetail?
        lifecycleScope.launch {
            val shown = fromList ?: intent.getStringExtra(NotificationsFragment.NOTIFICATION_ID)?.let { loadDetail(it) }
            if (shown == null) {
                // When there is no object and no detail from the server, the screen shows only the
                // type string from the intent, and detail stays null.
                root().bindPlainScreen(R.string.screen_notification_detail, intent.getStringExtra(NotificationsFragment.NOTIFICATION_TYPE))
                return@launch
            }
            show(shown)
            // Only unset, NEW, VIEW or READED_NOT_SEND statuses are sent as read, so a
            // notification already read, accepted or refused is not reported again, while a
            // READED_NOT_SEND one is retried.
            if (shown.textStatus == null || shown.textStatus in listOf(NotificationsDAO.NEW, NotificationsDAO.VIEW, NotificationsDAO.READED_NOT_SEND)) markRead(shown)
        }
    }

    private fun root(): View = ActivityCompat.requireViewById(this, android.R.id.content)

    /** The detail the server holds, with the status stored on the device. */
    private suspend fun loadDetail(id: String): NotificationDetail? {
        // Any result other than Success, or a Success with no response, yields null.
        val response = (repository.getNotificationDetail(UserDAO.getUserId(), id) as? ResultWrapper.Success)?.response ?: return null
        return NotificationDetail().apply {
            notificationId = response.id.toString()
            textTitle = response.title
            textDescription = response.description
            type = response.type
            walletBrand = response.brand
            iconPath = response.image
            creditAmount = response.creditAmount?.toDouble()
            regTime = response.regTime
            bleAddress = response.bleAddress
            sessionToken = response.sessionToken
            paymentMethodType = response.paymentMethodType
            vmDescription = response.vmDescription
            // use closes the Realm instance after the lookup; a notification not stored on the
            // device leaves the status null, which onCreate treats as unread.
            textStatus = Realm.getDefaultInstance().use { NotificationsDAO.getClonedNotificationById(response.id, it)?.status }
        }
    }

    private fun show(notification: NotificationDetail) {
        detail = notification
        // For 3.5 the credit line is built from 3.50, with the decimal mark of the default locale;
        // with no credit the line is left out, since listOfNotNull drops null parts.
        val credit = notification.creditAmount?.let { getString(R.string.notification_detail_credit, String.format("%.2f", it)) }
        root().bindPlainScreen(R.string.screen_notification_detail,
            listOfNotNull(notification.textTitle, notification.textDescription, credit).joinToString("\n"))
        val row = SingleRowNotification().apply { type = notification.type; textStatus = notification.textStatus }
        if (SortingUtil.checkInteractiveNotification(row)) {
            ActivityCompat.requireViewById<View>(this, R.id.notificationAcceptBtn).apply { visibility = View.VISIBLE; setOnClickListener { answer(true) } }
            ActivityCompat.requireViewById<View>(this, R.id.notificationRefuseBtn).apply { visibility = View.VISIBLE; setOnClickListener { answer(false) } }
        }
    }

    private suspend fun markRead(notification: NotificationDetail) {
        val id = notification.notificationId?.toIntOrNull() ?: return
        if (repository.updateNotificationState(NotificationsDAO.READ, intArrayOf(id)) is ResultWrapper.Success) {
            NotificationsDAO.updateReadNotificationStatus(id)
        } else NotificationsDAO.updateReadedNotSendNotificationStatus(id)
    }

    /** Sends the answer; the device records it (and the credit it brings) once the server took it. */
    private fun answer(accept: Boolean) {
        val notification = detail ?: return
        val id = notification.notificationId?.toIntOrNull() ?: return
        // A refusal is sent as REFUSED whatever the type; an accepted COFFEE_FRIEND_GIFT is sent
        // as ACCEPTED_CREDIT, and any other accepted type as ACCEPTED.
        val status = when {
            !accept -> NotificationsDAO.REFUSED
            notification.type == "COFFEE_FRIEND_GIFT" -> NotificationsDAO.ACCEPTED_CREDIT
            else -> NotificationsDAO.ACCEPTED
        }
        lifecycleScope.launch {
            // On failure the alert shows and the screen stays open with its buttons, so the user
            // can answer again; nothing is stored locally.
            if (repository.updateNotificationState(status, intArrayOf(id)) !is ResultWrapper.Success) {
                AlertDialogManager.showGenericErrorAlert(this@NewNotificationDetailActivity)
                return@launch
            }
            NotificationsDAO.updateInteractiveNotificationStatus(applicationContext, id, status)
            // Worked cases: any refusal gives 5; an accepted CALLFRIEND_STARS gives 5; an accepted
            // CREDIT or COFFEE_FRIEND_GIFT gives 2, being in CREDIT_TYPES; any other accepted type
            // gives 1.
            val resultCode = when {
                !accept || notification.type == "CALLFRIEND_STARS" -> 5
                notification.type in CREDIT_TYPES -> 2
                else -> 1
            }
            finishWith(resultCode, accepted = accept, read = accept)
        }
    }

    private fun finishWith(resultCode: Int, accepted: Boolean, read: Boolean) {
        // The type falls back to the intent's extra when no detail was shown, so the caller still
        // gets a type when back is pressed early.
        setResult(resultCode, Intent()
            .putExtra(NotificationsFragment.NOTIFICATION_ID, detail?.notificationId)
            .putExtra(NotificationsFragment.NOTIFICATION_TYPE, detail?.type ?: intent.getStringExtra(NotificationsFragment.NOTIFICATION_TYPE))
            .putExtra("NOTIFICATION_ACCEPTED", accepted)
            .putExtra("NOTIFICATION_READ", read))
        finish()
    }

    private companion object {
        /**
         * Read only by answer, for accepted types other than CALLFRIEND_STARS.
         */
        val CREDIT_TYPES = listOf("CREDIT", "CALLFRIEND_CREDIT", "COFFEE_FRIEND_GIFT", "ONLINE_RECHARGE")
    }
}
