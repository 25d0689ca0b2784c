/*
 * Wires SelectVmViewModel to a list, a Lottie animation, texts, a retry button and a mode bottom
 * sheet, then starts the first scan. A scan is a call to initialize in the lifecycle scope. It
 * runs at start, from retry, after any permission answer and after Bluetooth is turned on. Each
 * navigation event is consumed once. A machine with a mode goes to the session destination inside
 * this activity. Fridge, micro market and banned user end the activity with results 12, 8 and 4. A
 * scanned QR code replaces this activity with QrConnectionActivity.
 */
package com.renrafen.vending.ui.connection.select_vm

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.airbnb.lottie.LottieAnimationView
import com.renrafen.vending.R
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.fridge.FridgeActivity
import com.renrafen.vending.ui.micro_market.MicroMarketActivity
import com.renrafen.vending.ui.pane_bottom_sheet.PaneProductSheet
import com.renrafen.vending.ui.vm_qr_connection.QrConnectionActivity
import com.renrafen.vending.ui.widget.bottomsheet.SelectVmModeBottomSheet
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm
import kotlinx.coroutines.launch
import notification.SupportManager

/**
 * The machines around, as SelectVmViewModel finds them by scanning (Bluetooth and the location
 * permission are asked for first). A machine tapped in the list, or whose NFC tag the phone
 * touches, is connected: the mode sheet, then the session; fridges and micro markets go back to
 * the main page, which opens them, and so does a banned user, who is logged out there.
 */
@AndroidEntryPoint(BaseFragment::class)
class SelectVmFragment : Hilt_SelectVmFragment() {

    private val viewModel: SelectVmViewModel by viewModels()
    /**
     * Built in onViewCreated; the observers below show, hide and fill it.
     */
    private lateinit var modeSheet: SelectVmModeBottomSheet

    /**
     * Only an accepted Bluetooth request scans again. A refusal leaves the screen as it was.
     */
    private val bluetoothRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) scan()
    }
    /**
     * Scans again whatever the permission answers are.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { scan() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_vm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        // The first lambda runs when a mode is picked. The last lambda reports the sheet's
        // dismissal to the view model.
        modeSheet = SelectVmModeBottomSheet(activity, { mode ->
            lifecycleScope.launch {
                // A card mode with no card goes to adding a card. Any other mode, including a card
                // mode that has a card, goes to onModeClicked.
                if (mode is CreditCardMode && mode.creditCard == null) viewModel.addCardClicked(activity, mode)
                else viewModel.onModeClicked(mode, activity)
            }
        }, null, null) { viewModel.bottomSheetDismissed() }
        // Alerts, loading and session ends are handled by the base fragment.
        observeViewModel(viewModel)
        observeScan(view)
        // true shows the sheet; false dismisses it.
        viewModel.modeBottomSheetVisible.observe(viewLifecycleOwner) { if (it) modeSheet.show() else modeSheet.dismiss() }
        viewModel.modeBottomSheetVmData.observe(viewLifecycleOwner) { modeSheet.setVm(it) }
        viewModel.modeBottomSheetListData.observe(viewLifecycleOwner) { modeSheet.setVmModes(it) }
        viewModel.modeBottomSheetCcData.observe(viewLifecycleOwner) { modeSheet.setCreditCardMode(it) }
        // Requests location and both Bluetooth permissions together. The answer triggers a scan
        // through permissionRequest.
        viewModel.gpsPermissionRequest.observe(viewLifecycleOwner) {
            permissionRequest.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
        }
        // The system's prompt to turn Bluetooth on. Its result goes to bluetoothRequest.
        viewModel.bluetoothSettingsRequest.observe(viewLifecycleOwner) { bluetoothRequest.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
        viewModel.connectVmtNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                // Navigates inside this activity's graph with the same keys ConnectionActivity
                // uses for its start arguments, so the session receives the machine and mode the
                // same way either way.
                findNavController().navigate(R.id.vmConnectionFragment, bundleOf(ConnectionActivity.VENDING_MACHINE to it.vm, ConnectionActivity.VM_MODE to it.mode))
            }
        }
        // Result 12, with the fridge intent's extras under "fridge".
        viewModel.connectFridgeNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { finishWith(12, "fridge", FridgeActivity.getFridgeIntent(activity, it.vm, it.mode)) }
        }
        // Result 8, with the micro market unlock intent's extras under "micromarket".
        viewModel.microMarketNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { (name, address) ->
                finishWith(8, "micromarket", MicroMarketActivity.getUnlockIntent(activity, name, address))
            }
        }
        viewModel.startQrConnection.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                // The code is stored on scanQrUtils. Then QrConnectionActivity starts and this
                // activity finishes.
                viewModel.scanQrUtils.scannedQrCode = it
                startActivity(Intent(activity, QrConnectionActivity::class.java))
                activity.finish()
            }
        }
        // The pair's second value is unused. A Realm instance is opened just to build the privacy
        // and terms intent, and use closes it afterwards, even if building throws.
        viewModel.acceptWalletNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { (brand, _) ->
                Realm.getDefaultInstance().use {
                    startActivity(MultiWalletManager.createPrivacyAndTermsIntent(activity, brand, UserWalletDAO.getCurrentWalletBrand(), SwitchWalletType.VM_SELECT, it))
                }
            }
        }
        viewModel.wrongAppNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let {
                // Full-screen error: its main button opens the developer's page in the store, and
                // its other button closes the dialog.
                AlertDialogManager.showFullScreenErrorDialog(activity, R.string.generic_something_went_wrong_error, getString(R.string.wrong_app_error),
                    R.string.go_to_store, { startActivity(SupportManager.retrieveStoreDeveloperPageIntent(activity)) }, R.string.generic_close)
            }
        }
        // Result 4 with an empty intent, since no key is given.
        viewModel.userBanned.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { finishWith(4, null, null) } }
        // Finishes with no result set here.
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { activity.finish() } }
        // Opens the URL in a Custom Tab on the host activity.
        viewModel.openChromeTab.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(it)) }
        }
        // Shown in the child fragment manager, so the dialog belongs to this fragment.
        viewModel.xpayError.observe(viewLifecycleOwner) { (code, timeout) ->
            XPayErrorDialog.getInstance(null, code, timeout).show(childFragmentManager, "XPAY_ERROR_DIALOG")
        }
        // The response and the next step are passed to the product sheet unchanged.
        viewModel.paneProductList.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { (response, next) -> PaneProductSheet.show(activity, response, next) }
        }
        // Retry starts a new scan.
        ViewCompat.requireViewById<View>(view, R.id.selectVmRetry).setOnClickListener { scan() }
        // The first scan starts only after every observer is attached.
        scan()
    }

    /**
     * showList rebuilds the adapter and the click listener together, so a tapped position always
     * indexes the list the adapter was built from.
     */
    private fun observeScan(view: View) {
        val list = ViewCompat.requireViewById<ListView>(view, R.id.selectVmList)
        val animation = ViewCompat.requireViewById<LottieAnimationView>(view, R.id.selectVmAnimation)
        // Each row shows the display name over the Bluetooth name, separated by a line break. A
        // null display name falls back to the title resource.
        val showList = { machines: List<VendingMachine> ->
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                machines.map { "${it.nameToShow ?: getString(it.title)}\n${it.bleName}" })
            list.setOnItemClickListener { _, _, position, _ ->
                lifecycleScope.launch { viewModel.onVmClicked(machines[position], requireActivity()) }
            }
        }
        viewModel.vmList.observe(viewLifecycleOwner) { showList(it) }
        // Rebuilds from the current vmList value. Nothing happens while it has no value.
        viewModel.vmInfoChanged.observe(viewLifecycleOwner) { viewModel.vmList.value?.let(showList) }
        // Each new animation starts playing at once. Repeat count and speed are set separately as
        // they arrive.
        viewModel.animationRaw.observe(viewLifecycleOwner) { animation.setAnimation(it); animation.playAnimation() }
        viewModel.animationRepeat.observe(viewLifecycleOwner) { animation.repeatCount = it }
        viewModel.animationSpeed.observe(viewLifecycleOwner) { animation.speed = it }
        viewModel.title.observe(viewLifecycleOwner) { ViewCompat.requireViewById<TextView>(view, R.id.selectVmTitle).setText(it) }
        viewModel.description.observe(viewLifecycleOwner) { ViewCompat.requireViewById<TextView>(view, R.id.selectVmDescription).setText(it) }
        viewModel.retryButtonVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.selectVmRetry).isVisible = it }
    }

    private fun scan() {
        // Every call launches a new initialize. Earlier ones are not cancelled here.
        lifecycleScope.launch { viewModel.initialize() }
    }

    /** The machine tag the phone touched while the list shows. */
    fun handleNfcIntent(intent: Intent) {
        // Called by ConnectionActivity only while this fragment is the primary navigation
        // fragment.
        lifecycleScope.launch { viewModel.handleNfcIntent(intent, requireActivity()) }
    }

    /** Back to the main page with the result it opens the fridge, the micro market or the logout with. */
    private fun finishWith(resultCode: Int, key: String?, intent: Intent?) {
        // An extra is added only when a key is given. Its value is the other intent's extras
        // Bundle, or null when there is no intent. Example: finishWith(8, "micromarket", unlock)
        // puts unlock's extras under "micromarket" with result 8.
        requireActivity().setResult(resultCode, Intent().apply { if (key != null) putExtra(key, intent?.extras) })
        // Finishing right after setResult delivers that result and data to the caller.
        requireActivity().finish()
    }
}
