/*
 * Confirm reads the switches when the button is tapped and stops unless the legal switch is on. It
 * then sends one privacy model built from the switch states. Only a successful reply writes the
 * model locally and restarts the task; a failure leaves the screen open with a retry message. The
 * user id comes from the extra that getNavigationIntent sets, and the pending request is held in
 * disposables so that onDestroy can drop it.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.TextView
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The user's privacy consents after login: terms and privacy policy (required), promotions,
 * statistics and transfer to third parties. They are sent to the server and kept locally, then
 * the app starts again from its launcher and goes on logged in.
 */
class PrivacySelectionActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    /**
     * Reads a switch's current state; the !! means every id passed here must exist in
     * activity_privacy_selection.
     */
    private fun checked(id: Int) = findViewById<CompoundButton>(id)!!.isChecked

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_selection)
        findViewById<TextView>(R.id.confirmBtn)!!.setOnClickListener { confirm() }
    }

    private fun confirm() {
        val errorText = findViewById<TextView>(R.id.errorText)!!
        if (!checked(R.id.legalContentSwitch)) {
            errorText.setText(R.string.legal_content_required)
            return
        }
        // Clears the required-consent message from an earlier tap before the request is sent.
        errorText.text = ""
        val privacy = UserPrivacyAndTermsModel()
        privacy.isLegalContentAccepted = true
        privacy.isPromotionalCommunication = checked(R.id.promoSwitch)
        privacy.isPersonalDataElaboration = checked(R.id.statisticSwitch)
        privacy.isPersonalDataTransfer = checked(R.id.thirdPartSwitch)
        // The request runs on the io scheduler and answers on the main thread, so both callbacks
        // may touch views and start activities.
        disposables.add(
            SmartVendingClient.updatePrivacy(this, intent.getStringExtra(USER_ID_KEY)!!, privacy)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    PrivacyAndTermsDAO.updateUserPrivacy(privacy, this)
                    // NEW_TASK with CLEAR_TASK drops every activity of the current task, and the
                    // launcher starts in a fresh one; with no launch intent the screen just
                    // finishes.
                    packageManager.getLaunchIntentForPackage(packageName)?.let {
                        startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    }
                    finish()
                }, { errorText.setText(R.string.generic_temporary_error_retry) })
        )
    }

    override fun onDestroy() {
        // Disposing the pending request keeps its callbacks from running on a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val USER_ID_KEY = "USER_ID_KEY"

        @JvmStatic
        fun getNavigationIntent(activity: Activity, userId: String): Intent =
            Intent(activity, PrivacySelectionActivity::class.java).putExtra(USER_ID_KEY, userId)
    }
}
