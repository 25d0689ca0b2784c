/*
 * Hosts the connection navigation graph and picks its start from the launch intent. A receipt
 * extra wins; otherwise a machine together with a mode; otherwise the graph's declared start. The
 * chosen extras become the start destination's arguments. NFC foreground dispatch is on only
 * between onResume and onPause. Each new intent is passed on only when the primary navigation
 * fragment is the machine list. The companion builds the launch intents with the same keys
 * onCreate reads.
 */
package com.renrafen.vending.ui.connection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import com.renrafen.vending.R
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.ui.connection.select_vm.SelectVmFragment
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel
import com.renrafen.vending.ui.vm_qr_connection.BaseConnectionActivity
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener
import dagger.hilt.android.AndroidEntryPoint

/**
 * Connection to a vending machine, opened from the main page, the home page and the transaction
 * details for result 88: the machines around (SelectVmFragment), the session with the one chosen
 * (VmConnectionFragment) and its receipt (ReceiptFragment). Opened with a machine and its mode it
 * starts at the session, opened with a receipt at the receipt. While the list shows, a machine's
 * NFC tag touched by the phone selects that machine.
 */
@AndroidEntryPoint(BaseConnectionActivity::class)
class ConnectionActivity : Hilt_ConnectionActivity(), BaseLoadingListener {

    /**
     * Lazy, so the fragment container is looked up after setContentView has inflated it.
     */
    private val navHostFragment: NavHostFragment by lazy { supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment }
    /**
     * Created on first use in onResume and kept for the activity's lifetime.
     */
    private val nfcManager by lazy { NfcManager(this) }

    override fun getLoadingView(): FrameLayout? = findViewById(R.id.spinnerContainer)

    /**
     * Shows or hides the spinner container. If the layout has no such view, nothing happens.
     */
    override fun setLoading(loading: Boolean) {
        getLoadingView()?.isVisible = loading
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_connection)
        val navController = navHostFragment.navController
        val graph = navController.navInflater.inflate(R.navigation.connection_nav)
        val receipt = intent.getSerializableExtra(RECEIPT) as ReceiptModel?
        val vm = intent.getSerializableExtra(VENDING_MACHINE) as VendingMachine?
        val mode = intent.getSerializableExtra(VM_MODE) as VmMode?
        if (receipt != null) {
            // The receipt is checked first, so an intent carrying both a receipt and a machine
            // opens the receipt.
            graph.setStartDestination(R.id.receiptFragment)
            navController.setGraph(graph, bundleOf(RECEIPT to receipt))
        } else if (vm != null && mode != null) {
            // Both machine and mode are needed. Either one alone falls through to the default
            // start.
            graph.setStartDestination(R.id.vmConnectionFragment)
            navController.setGraph(graph, bundleOf(VENDING_MACHINE to vm, VM_MODE to mode))
        } else {
            // The graph's declared start destination opens with no arguments.
            navController.setGraph(graph, null)
        }
    }

    override fun onResume() {
        super.onResume()
        nfcManager.enableForegroundDispatch(this)
    }

    override fun onPause() {
        super.onPause()
        nfcManager.disableForegroundDispatch(this)
    }

    /**
     * Only the machine list handles the intent. On any other destination the intent is dropped.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        (navHostFragment.childFragmentManager.primaryNavigationFragment as? SelectVmFragment)?.handleNfcIntent(intent)
    }

    companion object {
        const val VENDING_MACHINE = "VENDING_MACHINE"
        const val VM_MODE = "VM_MODE"
        private const val REQUEST_LOCATION_PERMISSION = "REQUEST_LOCATION_PERMISSION"
        private const val IS_FROM_TAP_NFC = "IS_FROM_TAP_NFC"
        const val RECEIPT = "RECEIPT"

        /**
         * A null requestLocationPermission is stored as false. vm and vmMode may be null; onCreate
         * starts at the session only when both are set.
         */
        @JvmStatic
        fun getConnectionNavigationIntent(
            context: Context,
            vm: VendingMachine?,
            vmMode: VmMode?,
            requestLocationPermission: Boolean?,
            isFromTapNfc: Boolean
        ): Intent = Intent(context, ConnectionActivity::class.java)
            .putExtra(VENDING_MACHINE, vm)
            .putExtra(VM_MODE, vmMode)
            .putExtra(REQUEST_LOCATION_PERMISSION, requestLocationPermission == true)
            .putExtra(IS_FROM_TAP_NFC, isFromTapNfc)

        /**
         * With only the receipt extra set, onCreate starts at the receipt destination.
         */
        @JvmStatic
        fun getReceiptNavigationIntent(activity: Activity, receipt: ReceiptModel): Intent =
            Intent(activity, ConnectionActivity::class.java).putExtra(RECEIPT, receipt)
    }
}
