/*
 * onCreate sets up either the accept button or the back arrow, depending on haveToAccept, and then
 * loads the text. The load checks the connection first and, when there is none, shows a dialog
 * whose retry runs the load again. Otherwise it fetches on the io scheduler and shows the HTML in
 * the WebView, with the spinner visible only while the request is active. Pending requests are
 * held in disposables and dropped in onDestroy.
 */
package com.renrafen.vending.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.renrafen.vending.R
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Shows the app's terms and conditions as the server sends them. With HAVE_TO_ACCEPT (true when
 * absent) the user must accept them: back does nothing and the accept button returns RESULT_OK.
 */
class TermsConditionsActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    /**
     * A getter, not a stored value: each read goes back to the intent, so onCreate and
     * onBackPressed see the same flag.
     */
    private val haveToAccept get() = intent.getBooleanExtra(HAVE_TO_ACCEPT, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_conditions)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        val accept = findViewById<View>(R.id.acceptButton)!!
        // This branch sets no navigation icon, so together with the blocked back press, only the
        // accept button closes the screen.
        if (haveToAccept) {
            accept.visibility = View.VISIBLE
            accept.setOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow)
            toolbar.setNavigationOnClickListener { finish() }
        }
        getTermsAndConditions()
    }

    private fun getTermsAndConditions() {
        if (!NetworkConnectionMonitor.isConnected()) {
            // No request is made while offline; retry calls this method again, which checks the
            // connection anew.
            AlertDialogManager.showFullScreenErrorDialog(
                activity = this,
                title = R.string.generic_something_went_wrong_error,
                description = getString(R.string.no_connection_alert_desc),
                positiveButtonText = R.string.retry,
                positiveButtonFunction = { getTermsAndConditions() }
            )
            return
        }
        val spinner = findViewById<View>(R.id.spinner)!!
        disposables.add(
            SmartVendingClient.getTermsAndCondition(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { spinner.visibility = View.VISIBLE }
                .doFinally { spinner.visibility = View.GONE }
                .subscribe({
                    findViewById<WebView>(R.id.webView)!!
                        .loadDataWithBaseURL(null, it.content ?: "", "text/html", "UTF-8", null)
                }, {
                    // Unlike the no-connection dialog, this one offers no retry.
                    AlertDialogManager.showFullScreenErrorDialog(
                        activity = this,
                        title = R.string.server_generic_error_title,
                        description = getString(R.string.server_generic_error_desc)
                    )
                })
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // In accept mode back is swallowed entirely, leaving the accept button as the way out.
        if (!haveToAccept) super.onBackPressed()
    }

    override fun onDestroy() {
        // Disposing the request also runs doFinally, which hides the spinner.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val HAVE_TO_ACCEPT = "HAVE_TO_ACCEPT"
    }
}
