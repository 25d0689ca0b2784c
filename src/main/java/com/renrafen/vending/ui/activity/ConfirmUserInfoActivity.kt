/*
 * sendEmail checks name, surname and e-mail on the device before sending anything. When the server
 * accepts them, it reveals the code field and the confirm button. confirmEmail then sends the
 * e-mail and the code, both read again from the fields. Both go through call, which clears the old
 * error, shows the spinner while the request runs, and either continues or prints the server's
 * message. The user id comes from the intent that getNavigationIntent builds.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.renrafen.vending.R
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.models.BaseResponse
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * For a user whose registration stopped at USER_INFO_NOT_CONFIRMED: name, surname and e-mail are
 * sent, the code mailed to that address confirms it, and the app starts again from its launcher,
 * which logs the user in and goes on with the next registration step.
 */
class ConfirmUserInfoActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    /**
     * Read from the intent on each use; the !! throws if the activity was started without this
     * extra.
     */
    private val userId get() = intent.getStringExtra(USER_ID_KEY)!!
    private val errorText get() = findViewById<TextView>(R.id.errorText)!!
    /**
     * The input is trimmed, so spaces around it neither fail validation nor reach the server.
     */
    private fun text(id: Int) = findViewById<EditText>(id)!!.text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_user_info)
        findViewById<View>(R.id.sendBtn)!!.setOnClickListener { sendEmail() }
        findViewById<View>(R.id.confirmBtn)!!.setOnClickListener { confirmEmail() }
    }

    private fun sendEmail() {
        val name = text(R.id.nameEdt)
        val surname = text(R.id.surnameEdt)
        val email = text(R.id.emailEdt)
        when {
            // Names are checked before the e-mail, so only the first problem found is shown.
            !FormatUtil.isUserNameValid(name) || !FormatUtil.isUserNameValid(surname) ->
                errorText.setText(R.string.user_name_invalid)
            !FormatUtil.isInternationalMailValid(email) -> errorText.setText(R.string.email_invalid)
            else -> call(SmartVendingClient.setEmailToConfirm(this, userId, email, name, surname, null)) {
                findViewById<View>(R.id.codeEdt)!!.visibility = View.VISIBLE
                findViewById<View>(R.id.confirmBtn)!!.visibility = View.VISIBLE
            }
        }
    }

    private fun confirmEmail() {
        // The e-mail is read again here, so an address edited after sending is what goes out with
        // the code.
        call(SmartVendingClient.confirmRegistrationMail(this, userId, text(R.id.emailEdt), text(R.id.codeEdt))) {
            // When the package has no launch intent, the activity only finishes.
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                // CLEAR_TASK with NEW_TASK drops this screen and the rest of the task, so back
                // cannot return here.
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            finish()
        }
    }

    /** Runs the request with the spinner shown; "ok" goes on, anything else shows its message. */
    private fun call(request: Maybe<BaseResponse>, onOk: () -> Unit) {
        val spinner = findViewById<View>(R.id.spinner)!!
        // Clearing the text first keeps an old error from staying next to a new attempt.
        errorText.text = ""
        disposables.add(
            request.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { spinner.visibility = View.VISIBLE }
                .doFinally { spinner.visibility = View.GONE }
                .subscribe({
                    // Only an exact "ok" goes on. Otherwise the text reads, for example, "Invalid
                    // code [<error-code label> 12]". An empty Maybe reaches neither branch and
                    // only hides the spinner.
                    if (it.result == "ok") onOk()
                    else errorText.text = "${it.message} [${getString(R.string.error_code_text)} ${it.errorCode}]"
                }, {
                    errorText.setText(R.string.generic_temporary_error_retry)
                })
        )
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val USER_ID_KEY = "USER_ID_KEY"
        private const val IS_FROM_LOGIN = "IS_FROM_LOGIN"

        /**
         * JvmOverloads gives Java callers a two-argument form that passes isFromLogin as true.
         */
        @JvmStatic
        @JvmOverloads
        fun getNavigationIntent(activity: Activity, userId: String, isFromLogin: Boolean = true): Intent =
            Intent(activity, ConfirmUserInfoActivity::class.java)
                .putExtra(USER_ID_KEY, userId)
                .putExtra(IS_FROM_LOGIN, isFromLogin)
    }
}
