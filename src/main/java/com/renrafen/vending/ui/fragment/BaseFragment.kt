package com.renrafen.vending.ui.fragment

import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's Kotlin fragments: the subscriptions they start end with the fragment, and the
 * error screens they share.
 */
abstract class BaseFragment : Fragment() {

    protected val disposables = CompositeDisposable()

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** No connection while logging in; with a retry the screen offers it next to "close". */
    protected fun showNoConnectionFullScreenForLogin(retry: (() -> Unit)?, errorCode: String) {
        AlertDialogManager.showFullScreenErrorDialog(
            activity = requireActivity(),
            title = R.string.no_connection_alert_title,
            description = getString(R.string.no_connection_alert_desc_for_login),
            secondPositiveBtnTxt = if (retry != null) R.string.retry else null,
            secondPositiveBtnCallback = retry,
            errorCode = errorCode
        )
    }

    protected fun showFullScreenGenericError(errorCode: String? = null) {
        AlertDialogManager.showFullScreenErrorDialog(
            activity = requireActivity(),
            title = R.string.server_generic_error_title,
            description = getString(R.string.server_generic_error_desc),
            errorCode = errorCode
        )
    }

    /**
     * The system wants the user told why the permission is asked before asking again: the view
     * model points the user to the app's settings, with the screen's explanation.
     */
    protected fun showPermissionRationale(viewModel: NewWelcomeViewModel, permission: String) {
        viewModel.appSettingsNavigation.value = Event(Unit)
    }

    /** The server answered 503: the service is down for maintenance. */
    protected fun showServiceUnavailableFullscreenAlert() {
        AlertDialogManager.showFullScreenErrorDialog(
            activity = requireActivity(),
            title = R.string.courtesy_page_title,
            description = getString(R.string.courtesy_page_message)
        )
    }
}
