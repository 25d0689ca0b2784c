/*
 * Reads the receipt from the arguments and binds each LiveData of ReceiptViewModel to a view. It
 * then wires the pay, report and close buttons. Only after that does it have the view model
 * disconnect the Bluetooth device and load the model. The buttons act through the view model in
 * the lifecycle scope. Both navigation events finish the host activity, so leaving the receipt
 * ends the whole connection screen. The model is read once here and passed again to each action.
 */
package com.renrafen.vending.ui.connection.receipt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.renrafen.vending.R
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.model.ReceiptItem
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The receipt of a session: the machine, the mode paid with, the products and the total. What is
 * left to pay can be paid by card, and a fridge session's problem reported; closing it ends the
 * connection screen.
 */
@AndroidEntryPoint(BaseFragment::class)
class ReceiptFragment : Hilt_ReceiptFragment() {

    private val viewModel: ReceiptViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_receipt, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The key is the activity's RECEIPT extra, which setGraph passes as the start argument. A
        // missing argument, or one of another type, throws here.
        val model = requireArguments().getSerializable(ConnectionActivity.RECEIPT) as ReceiptModel
        observeViewModel(viewModel)
        // Visibility and text of receiptVm come from two separate LiveData.
        viewModel.vmLabelVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.receiptVm).isVisible = it }
        // The label is a string resource followed by a name. trim drops the trailing space, so an
        // empty name leaves only the title.
        viewModel.vmLabel.observe(viewLifecycleOwner) { (title, name) ->
            ViewCompat.requireViewById<TextView>(view, R.id.receiptVm).text = "${getString(title)} $name".trim()
        }
        viewModel.messageVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.receiptMessage).isVisible = it }
        viewModel.messageText.observe(viewLifecycleOwner) { ViewCompat.requireViewById<TextView>(view, R.id.receiptMessage).setText(it) }
        // receiptMode is written by this observer and the next. The text from whichever LiveData
        // posts last stays.
        viewModel.modeLabel.observe(viewLifecycleOwner) { ViewCompat.requireViewById<TextView>(view, R.id.receiptMode).text = it }
        viewModel.modeLabelRes.observe(viewLifecycleOwner) { ViewCompat.requireViewById<TextView>(view, R.id.receiptMode).setText(it) }
        // receiptModeIcon is also written by the remote icon observer below. The last one to post
        // wins.
        viewModel.modeIcon.observe(viewLifecycleOwner) { ViewCompat.requireViewById<ImageView>(view, R.id.receiptModeIcon).setImageResource(it) }
        // The URL loads through Glide, which shows the placeholder resource while loading.
        viewModel.modeRemoteIcon.observe(viewLifecycleOwner) { (placeholder, url) ->
            Glide.with(this).load(url).placeholder(placeholder).into(ViewCompat.requireViewById<ImageView>(view, R.id.receiptModeIcon))
        }
        // Only Remote items are listed; any other kind of ReceiptItem is left out. Each row is the
        // description and the price joined by two spaces.
        viewModel.receiptItems.observe(viewLifecycleOwner) { items ->
            ViewCompat.requireViewById<ListView>(view, R.id.receiptList).adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                items.filterIsInstance<ReceiptItem.Remote>().map { "${it.description}  ${it.price}" })
        }
        viewModel.totalText.observe(viewLifecycleOwner) { ViewCompat.requireViewById<TextView>(view, R.id.receiptTotal).text = getString(R.string.screen_receipt_total, it) }
        // A null remaining amount clears the text and hides the pay button. Any value shows both.
        viewModel.remainingAmountText.observe(viewLifecycleOwner) { remaining ->
            ViewCompat.requireViewById<TextView>(view, R.id.receiptRemaining).text = remaining?.let { getString(R.string.receipt_remaining, it) }
            ViewCompat.requireViewById<View>(view, R.id.receiptPayRemaining).isVisible = remaining != null
        }
        // Confirming the notice starts adding a card through the view model.
        viewModel.addCardRequiredData.observe(viewLifecycleOwner) { message ->
            AlertDialogManager.showNewAlertDialog(requireActivity(), Alert.SimpleWithMessage(R.string.notice_dialog_title, message,
                positiveButtonFunction = { lifecycleScope.launch { viewModel.addCardClick(requireActivity()) } }))
        }
        // Shown in the child fragment manager, so the dialog belongs to this fragment.
        viewModel.xpayError.observe(viewLifecycleOwner) { (code, timeout) ->
            XPayErrorDialog.getInstance(null, code, timeout).show(childFragmentManager, "XPAY_ERROR_DIALOG")
        }
        // Finishes the activity, so the whole connection flow closes, not just this destination;
        // the close event below does the same.
        viewModel.backToHomeNavigation.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { requireActivity().finish() } }
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { requireActivity().finish() } }
        ViewCompat.requireViewById<View>(view, R.id.receiptPayRemaining).setOnClickListener {
            // Pays what is left of the receipt read from the arguments.
            lifecycleScope.launch { viewModel.purchasePayRemaing(model, requireActivity()) }
        }
        ViewCompat.requireViewById<View>(view, R.id.receiptOpenTicket).apply {
            // Shown only when both flags are true; null counts as false.
            isVisible = model.isFridgeReceipt == true && model.supportRequestsEnabled == true
            // The flag passed is whether nfcStatus is non-zero, read from a new NfcManager at each
            // tap.
            setOnClickListener { lifecycleScope.launch { viewModel.openTicket(model, NfcManager(requireContext()).nfcStatus != 0) } }
        }
        ViewCompat.requireViewById<View>(view, R.id.receiptClose).setOnClickListener { viewModel.closeClicked() }
        // Runs before initialize, after all observers are attached.
        viewModel.disconnectBleDevice("RECEIPT")
        // Loads the model last, so every bound view receives its first values.
        viewModel.initialize(model)
    }
}
