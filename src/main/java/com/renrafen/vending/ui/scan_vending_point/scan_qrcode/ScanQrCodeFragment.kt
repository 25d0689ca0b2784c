/*
 * Maps each LiveData of ScanQrCodeViewModel onto a view change, an activity start or an activity
 * result, and onEvent makes sure one-shot events are acted on once. checkPermission names the
 * permission to request; a grant runs initialize again, and a refusal sends that same name to the
 * rationale channel. Most outcomes end in finishWith, which sets the activity's result code with a
 * bundle stored under a key and then finishes. The QR connection instead replaces this activity
 * with its own. Close and back are forwarded to closeClicked and backPressed, and closeNavigation
 * finishes the activity.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import camera.BarcodeCamera
import com.renrafen.vending.R
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.fridge.FridgeActivity
import com.renrafen.vending.ui.micro_market.MicroMarketActivity
import com.renrafen.vending.ui.scan_vending_point.ScanVendingPointActivity
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.ui.vm_qr_connection.QrConnectionActivity
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm

/**
 * The code scanner of ScanVendingPointActivity, driven by ScanQrCodeViewModel: it asks for the
 * camera, location and nearby-devices permissions in turn, reads codes with the camera once CameraX
 * is ready, and goes where a code leads: the QR connection, back to the main page with a machine to
 * connect by Bluetooth, a fridge, a micro market or its cart, the acceptance of a wallet's terms,
 * home or the services.
 */
@AndroidEntryPoint(BaseFragment::class)
class ScanQrCodeFragment : Hilt_ScanQrCodeFragment() {

    private val viewModel: ScanQrCodeViewModel by viewModels()
    /**
     * Remembers the last permission requested, because the result callback receives only whether
     * it was granted, not its name.
     */
    private var permissionAsked = ""
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.initialize() else viewModel.permissionRationaleChannel.trySend(permissionAsked)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan_qrcode, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        observeViewModel(viewModel)
        onEvent(viewModel.checkPermission) { permissionAsked = it; permissionRequest.launch(it) }
        onEvent(viewModel.appSettingsNavigation) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
        }
        onEvent(viewModel.locationSettingsRequest) { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        // Started without a result callback, so the user's answer is not reported back here.
        onEvent(viewModel.bluetoothSettingsRequest) { startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
        // The camera is bound to the view's lifecycle, and decoded codes go into barcodeChannel.
        viewModel.cameraProviderLiveData.observe(viewLifecycleOwner) { BarcodeCamera.open(viewLifecycleOwner, viewModel.barcodeChannel) }
        viewModel.closeVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.scanQrClose).isVisible = it }
        viewModel.scanBoxVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.scanQrBox).isVisible = it }
        viewModel.overlayBoxVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.scanQrOverlay).isVisible = it }
        viewModel.loadingVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.scanQrLoading).isVisible = it }
        onEvent(viewModel.navigateToQrCodeConnection) {
            startActivity(Intent(activity, QrConnectionActivity::class.java))
            // This activity is replaced rather than returning a result.
            activity.finish()
        }
        onEvent(viewModel.connectBleNavigation) {
            // The machine data sits in a bundle under QR_BLE_BUNDLE, which is itself stored under
            // the same key in the result, so the reader has to unwrap it twice.
            finishWith(ScanVendingPointActivity.RESULT_BLE_CONNECTION, MainPageActivity.QR_BLE_BUNDLE, bundleOf(MainPageActivity.QR_BLE_BUNDLE to it))
        }
        onEvent(viewModel.unlockFridgeNavigation) {
            // The fridge intent is built only for its extras, which travel back under "fridge";
            // the intent itself is not started here.
            finishWith(ScanVendingPointActivity.RESULT_OPEN_FRIDGE, "fridge", FridgeActivity.getFridgeIntent(activity, it, null).extras)
        }
        // The pair carries name and address in that order.
        onEvent(viewModel.unlockMicroMarketNavigation) { (name, address) ->
            finishWith(ScanVendingPointActivity.RESULT_OPEN_MICRO_MARKET, "micromarket", MicroMarketActivity.getUnlockIntent(activity, name, address).extras)
        }
        onEvent(viewModel.cartNavigation) {
            // The cart and the micro market unlock share the "micromarket" key and differ only by
            // result code.
            finishWith(ScanVendingPointActivity.RESULT_OPEN_CART, "micromarket", MicroMarketActivity.getCartIntent(activity, it).extras)
        }
        onEvent(viewModel.acceptWalletNavigation) { brand ->
            Realm.getDefaultInstance().use {
                startActivity(MultiWalletManager.createPrivacyAndTermsIntent(activity, brand, UserWalletDAO.getCurrentWalletBrand(), SwitchWalletType.VM_QR_CONNECTION_SCAN, it))
            }
        }
        // Any section other than "HOME" becomes RESULT_OPEN_ADDITIONAL_SERVICE; no extras are
        // sent.
        viewModel.goToSection.observe(viewLifecycleOwner) {
            finishWith(if (it == "HOME") ScanVendingPointActivity.RESULT_OPEN_HOME else ScanVendingPointActivity.RESULT_OPEN_ADDITIONAL_SERVICE, null, null)
        }
        onEvent(viewModel.closeNavigation) { activity.finish() }
        ViewCompat.requireViewById<View>(view, R.id.scanQrClose).setOnClickListener { viewModel.closeClicked() }
        // Tied to viewLifecycleOwner, so the callback is removed with the view and does not pile
        // up over recreations.
        activity.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.backPressed()
        })
        // Called on every view creation, and again after each granted permission.
        viewModel.initialize()
    }

    private fun <T> onEvent(events: LiveData<Event<T>>, handle: (T) -> Unit) {
        // An Event's content is read only once; later deliveries of the same Event, such as after
        // the view is recreated, return null and are skipped.
        events.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let(handle) }
    }

    /** Back to the main page with the result it goes on with, and what it needs under key. */
    private fun finishWith(resultCode: Int, key: String?, bundle: Bundle?) {
        // With a null key the result carries an Intent with no extras.
        requireActivity().setResult(resultCode, Intent().apply { if (key != null) putExtra(key, bundle) })
        // The result takes effect only when the activity finishes, so it is set first.
        requireActivity().finish()
    }
}
