package com.renrafen.vending.ui.base

import com.renrafen.vending.R
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager

/**
 * Base of the fragments whose view models extend BaseViewModel: the alerts and the loading state
 * they post, and the ends of session they signal (expired session, service unavailable,
 * certificate error), are handled here once for all of them.
 */
abstract class BaseFragment : com.renrafen.vending.ui.fragment.BaseFragment() {

    open fun observeViewModel(viewModel: BaseViewModel) {
        viewModel.alertDialog.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { AlertDialogManager.showNewAlertDialog(requireActivity(), it) }
        }
        viewModel.showLoading.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { (activity as? BaseLoadingListener)?.setLoading(it) }
        }
        viewModel.sessionExpiredNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.session_expired) }
        }
        viewModel.serviceUnavailableNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { HttpManager.getInstance().doRequest().doLogoutForServiceUnavailable() }
        }
        viewModel.certificateErrorNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { HttpManager.getInstance().doRequest().doLogoutForCertificateError() }
        }
    }
}
