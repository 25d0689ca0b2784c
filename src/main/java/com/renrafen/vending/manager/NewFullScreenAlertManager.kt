/*
 * Shows full-screen error dialogs through AlertDialogManager on the fragment's activity, which
 * requireActivity demands be attached: one dialog has a single button that runs the caller's
 * download action, the other has retry and close buttons wired to the caller's callbacks.
 */
package com.renrafen.vending.manager

import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager

/** The full-screen alerts shown over a fragment: the forced update and the missing connection. */
class NewFullScreenAlertManager {

    /** The server's message; the button runs the download (the store page). */
    fun downloadNewAppVersion(fragment: Fragment, message: String?, download: () -> Unit, errorCode: String?) {
        // The message may be null and is passed on as given; errorCode goes to the dialog
        // unchanged.
        AlertDialogManager.showFullScreenErrorDialog(
            activity = fragment.requireActivity(),
            title = R.string.mandatory_update_title,
            description = message,
            positiveButtonText = R.string.ok,
            positiveButtonFunction = download,
            errorCode = errorCode
        )
    }

    fun showNoConnectionFullScreen(fragment: Fragment, tryAgain: () -> Unit, cancel: () -> Unit) {
        // Unlike the update dialog, the description is resource text read through the fragment,
        // and no error code is passed.
        AlertDialogManager.showFullScreenErrorDialog(
            activity = fragment.requireActivity(),
            title = R.string.generic_something_went_wrong_error,
            description = fragment.getText(R.string.generic_error_retry_no_connection),
            positiveButtonText = R.string.retry,
            positiveButtonFunction = tryAgain,
            secondPositiveBtnTxt = R.string.generic_close,
            secondPositiveBtnCallback = cancel
        )
    }
}
