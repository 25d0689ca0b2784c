/*
 * Draws the connection screen entirely from QrConnectionViewModel's LiveData and sends user input
 * back as disconnectClicked and backPressed. Several observers write to the same view: the credit
 * line is set by currencyCredit and by preAuthAmount, and the free-vend line by two labels, so
 * whichever posts last is shown. The error, receipt and close events are one-shot, and each ends
 * the activity. initialize is called only after every observer and the back callback are attached.
 */
package com.renrafen.vending.ui.vm_qr_connection.connection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.airbnb.lottie.LottieAnimationView
import com.renrafen.vending.R
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import dagger.hilt.android.AndroidEntryPoint

/**
 * The connection to a machine by its QR code, driven by QrConnectionViewModel, which asks the
 * server for the session's state until the machine ends it: the state, the machine, the mode with
 * the credit or free vends left, how to use the machine, a micro market's unlock; at the end the
 * receipt of the purchases (ConnectionActivity's), or the screen closes.
 */
@AndroidEntryPoint(BaseFragment::class)
class QrConnectionFragment : Hilt_QrConnectionFragment() {

    private val viewModel: QrConnectionViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_qr_connection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        // Finds the view anew on each call; requireViewById throws if the layout lacks the id.
        val text = { id: Int -> ViewCompat.requireViewById<TextView>(view, id) }
        val animation = ViewCompat.requireViewById<LottieAnimationView>(view, R.id.qrConnectionAnimation)
        observeViewModel(viewModel)
        viewModel.animationRaw.observe(viewLifecycleOwner) { animation.setAnimation(it); animation.playAnimation() }
        viewModel.animationRepeat.observe(viewLifecycleOwner) { animation.repeatCount = it }
        viewModel.animationSpeed.observe(viewLifecycleOwner) { animation.speed = it }
        viewModel.statusText.observe(viewLifecycleOwner) { text(R.id.qrConnectionStatus).setText(it) }
        // Only the second value of the pair, a background resource, is used.
        viewModel.cardHeaderBackground.observe(viewLifecycleOwner) { text(R.id.qrConnectionStatus).setBackgroundResource(it.second) }
        viewModel.cardAlpha.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.qrConnectionCard).alpha = it }
        // nameToShow is used when present; otherwise the title resource is shown.
        viewModel.vmLabel.observe(viewLifecycleOwner) { text(R.id.qrConnectionVm).text = it.nameToShow ?: getString(it.title) }
        viewModel.vmTypeIcon.observe(viewLifecycleOwner) { text(R.id.qrConnectionVm).setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
        viewModel.modeLabel.observe(viewLifecycleOwner) { text(R.id.qrConnectionMode).text = it }
        // A null leaves whatever text modeLabel set.
        viewModel.modeLabelRes.observe(viewLifecycleOwner) { if (it != null) text(R.id.qrConnectionMode).setText(it) }
        viewModel.modeIcon.observe(viewLifecycleOwner) { text(R.id.qrConnectionMode).setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
        viewModel.modeRemoteIcon.observe(viewLifecycleOwner) {
            if (it != null) text(R.id.qrConnectionMode).setCompoundDrawablesWithIntrinsicBounds(it.first, 0, 0, 0)
        }
        viewModel.currencyCredit.observe(viewLifecycleOwner) { text(R.id.qrConnectionCredit).text = getString(R.string.vm_connection_credit, it) }
        viewModel.preAuthAmount.observe(viewLifecycleOwner) { text(R.id.qrConnectionCredit).text = it }
        // Hides the credit line whatever value is posted.
        viewModel.currencyCreditHide.observe(viewLifecycleOwner) { text(R.id.qrConnectionCredit).isVisible = false }
        viewModel.freeVendVisible.observe(viewLifecycleOwner) { text(R.id.qrConnectionFreeVend).isVisible = it }
        viewModel.freeVendIcon.observe(viewLifecycleOwner) { text(R.id.qrConnectionFreeVend).setCompoundDrawablesWithIntrinsicBounds(it, 0, 0, 0) }
        // A null label clears the text.
        viewModel.freeVendLabel.observe(viewLifecycleOwner) { text(R.id.qrConnectionFreeVend).text = it?.toString() }
        viewModel.freeVendWalletCreditLabel.observe(viewLifecycleOwner) { text(R.id.qrConnectionFreeVend).text = it?.toString() }
        // Each way of use goes on its own line.
        viewModel.waysToUse.observe(viewLifecycleOwner) { ways -> text(R.id.qrConnectionWaysToUse).text = ways.joinToString("\n") { it.text } }
        viewModel.startUnlockSpinner.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.qrConnectionUnlocking).isVisible = it }
        viewModel.successAnimationVisible.observe(viewLifecycleOwner) { text(R.id.qrConnectionUnlocked).isVisible = it }
        // With a null name only the title remains; trim removes the trailing space.
        viewModel.titleSerialText.observe(viewLifecycleOwner) { (title, name) -> text(R.id.qrConnectionUnlocked).text = "${getString(title)} ${name.orEmpty()}".trim() }
        viewModel.disconnectVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.qrConnectionDisconnect).isVisible = it }
        viewModel.closeVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.qrConnectionClose).isVisible = it }
        // The dialog's button closes the activity, and the error code goes along with the message.
        viewModel.errorDialog.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { (message, code) ->
                AlertDialogManager.showFullScreenErrorDialog(activity, R.string.generic_something_went_wrong_error, message,
                    positiveButtonFunction = { activity.finish() }, errorCode = code)
            }
        }
        viewModel.receiptNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                // The activity is finished after the receipt starts, so back does not return to
                // this screen.
                startActivity(ConnectionActivity.getReceiptNavigationIntent(activity, it))
                activity.finish()
            }
        }
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { activity.finish() } }
        ViewCompat.requireViewById<View>(view, R.id.qrConnectionDisconnect).setOnClickListener { viewModel.disconnectClicked() }
        ViewCompat.requireViewById<View>(view, R.id.qrConnectionClose).setOnClickListener { activity.finish() }
        // The callback is enabled from the start and tied to the view's lifecycle, so system back
        // goes to the view model instead of closing the screen.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.backPressed()
        })
        viewModel.initialize()
    }
}
