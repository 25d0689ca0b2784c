/*
 * Binds VmConnectionViewModel to the session screen. The machine and the mode come from the
 * arguments, and the view model's status, credit and navigation events drive the views and the
 * moves away. The disconnect button and back both only ask the view model to end the link. The
 * screen is left through one of three navigation events: the receipt, the QR-code connection or
 * closing the activity. initialize is called last, after every observer is attached.
 */
package com.renrafen.vending.ui.connection.vm_connection

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.vm_qr_connection.QrConnectionActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * The session with the machine ConnectionActivity hands in, with the mode chosen: its state and
 * the credit left while products are bought; it leads to the receipt when the session ends (the
 * machine ends it, or the user with the button or back).
 */
@AndroidEntryPoint(BaseFragment::class)
class VmConnectionFragment : Hilt_VmConnectionFragment() {

    /**
     * Scoped to the fragment, so it outlives the view; when the view is created again, initialize
     * is called once more and the view model ignores it.
     */
    private val viewModel: VmConnectionViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_vm_connection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the argument is missing or of another type, so whoever starts this
        // screen must put a VendingMachine there.
        val vm = requireArguments().getSerializable(ConnectionActivity.VENDING_MACHINE) as VendingMachine
        ViewCompat.requireViewById<TextView>(view, R.id.vmConnectionName).text = vm.nameToShow ?: getString(vm.title)
        observeViewModel(viewModel)
        // statusText holds string resource ids, hence setText with an Int rather than a String.
        viewModel.statusText.observe(viewLifecycleOwner) { ViewCompat.requireViewById<TextView>(view, R.id.vmConnectionStatus).setText(it) }
        viewModel.creditText.observe(viewLifecycleOwner) {
            ViewCompat.requireViewById<TextView>(view, R.id.vmConnectionCredit).text = getString(R.string.vm_connection_credit, it)
        }
        ViewCompat.requireViewById<View>(view, R.id.vmConnectionDisconnect).setOnClickListener { viewModel.disconnectClicked() }
        // leaving the screen ends the session, as the button does
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // Because the callback is enabled, it takes every back press while the view lives, so
            // back never pops this screen directly; the screen leaves only when the view model
            // sends one of its navigation events.
            override fun handleOnBackPressed() = viewModel.disconnectClicked()
        })
        viewModel.receiptNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                // Removes this screen from the back stack as the receipt opens, so back from the
                // receipt can't return to the ended session.
                val toReceipt = NavOptions.Builder().setPopUpTo(R.id.vmConnectionFragment, true).build()
                findNavController().navigate(R.id.receiptFragment, bundleOf(ConnectionActivity.RECEIPT to it), toReceipt)
            }
        }
        viewModel.qrConnectionNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                startActivity(Intent(requireContext(), QrConnectionActivity::class.java))
                // This activity finishes, so the QR-code connection replaces it instead of
                // stacking on top of it.
                requireActivity().finish()
            }
        }
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { requireActivity().finish() }
        }
        // Same cast rule as the machine. It runs after the observers are set; on a recreated view
        // it returns at once, and the observers get the latest values held.
        viewModel.initialize(vm, requireArguments().getSerializable(ConnectionActivity.VM_MODE) as VmMode)
    }
}
