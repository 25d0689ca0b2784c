/*
 * Shows a credit, gift or donation transaction with a button that sends credit. The view model
 * decides the outcome and reports it through LiveData events observed here. Opening the sending
 * closes the host activity with result 145. If sending is turned off, a dialog offers the
 * settings, closing with 150. If credit is below the wallet's step, a notice shows that step
 * formatted in the wallet's currency.
 */
package com.renrafen.vending.ui.transaction_history.detail.credit_gift_donation_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.renrafen.vending.R
import com.renrafen.vending.databinding.PurchaseDetailsTransactionBinding
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.transaction_history.detail.showTransaction
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.WidgetUtil
import dagger.hilt.android.AndroidEntryPoint
import java.math.BigDecimal

/**
 * A credit received, given or donated, opened from the history: its title, time and amount, and
 * the sending of credit to a friend. Its host closes with 145 for the main page to open the
 * sending, or with 150 for its settings where sending is turned off; credit below the wallet's
 * step is told here.
 */
@AndroidEntryPoint(BaseFragment::class)
class CreditTransactionDetailFragment : Hilt_CreditTransactionDetailFragment() {

    /**
     * Scoped to this fragment, so it survives configuration changes with it.
     */
    private val viewModel: CreditTransactionDetailViewModel by viewModels()
    /**
     * Reads the "transaction" argument that NewTransactionHistoryActivity puts into the graph's
     * start bundle.
     */
    private val args: CreditTransactionDetailFragmentArgs by navArgs()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = PurchaseDetailsTransactionBinding.inflate(inflater, container, false)
        // The layout is filled straight from the argument; no request is needed for it.
        binding.showTransaction(args.transaction)
        binding.toolbar.setNavigationOnClickListener { viewModel.backPressed() }
        binding.cardButton.setText(R.string.screen_send_micro_credit)
        // The view model receives the activity and the child fragment manager and answers through
        // one of the events observed in onViewCreated.
        binding.cardButton.setOnClickListener { viewModel.handleMicroCredit(requireActivity(), childFragmentManager) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel(viewModel)
        // Back from the toolbar goes through the activity's own back handling, like the system
        // back.
        viewModel.backNavigation.observe(viewLifecycleOwner) { requireActivity().onBackPressed() }
        // 145 tells the main page to open the credit sending.
        viewModel.openMicroCreditActivity.observe(viewLifecycleOwner) { closeWith(145) }
        // The settings button of this dialog closes with 150; cancel keeps the detail open.
        viewModel.openMicroCreditErrorDialog.observe(viewLifecycleOwner) {
            AlertDialogManager.showNewAlertDialog(requireActivity(), Alert.SimpleWithMessage(R.string.enable_send_micro_credit_title,
                getString(R.string.enable_send_micro_credit_message), R.string.settings_toolbar_title, { closeWith(150) }, R.string.generic_cancel))
        }
        // The event value is destructured into step, currency and decimals; the step is formatted
        // with them for the message.
        viewModel.errorDialog.observe(viewLifecycleOwner) { (step, currency, decimals) ->
            AlertDialogManager.showNewAlertDialog(requireActivity(), Alert.SimpleWithMessage(R.string.notice_dialog_title,
                getString(R.string.no_credit_to_send_gift_message, WidgetUtil.formatCurrency(BigDecimal(step), currency, decimals, false))))
        }
    }

    /**
     * The result is set before finish so the opener receives it when the activity closes.
     */
    private fun closeWith(resultCode: Int) {
        requireActivity().setResult(resultCode)
        requireActivity().finish()
    }
}
