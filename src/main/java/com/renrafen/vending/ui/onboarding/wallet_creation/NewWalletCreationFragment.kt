/*
 * Runs the search for a sale point through SearchSalePointViewModel, whose LiveData drive both
 * this screen's texts and its navigation. scan asks the view model to initialize on view creation,
 * on retry, on restartScan and after every Bluetooth or permission answer, so each settings detour
 * ends in a new search. While a search runs, retry is hidden; a settings report shows it. A single
 * sale point leads to the privacy step with the last BLE name that saveBleName delivered, and
 * several wallets lead to the wallet list. Scanning a code or skipping stops the search first.
 */
package com.renrafen.vending.ui.onboarding.wallet_creation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.onboarding.search_sale_point.SearchSalePointViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * Creation of the user's wallet, the onboarding's first step: the sale point nearby is searched for
 * (SearchSalePointViewModel, after Bluetooth, location and the permissions), and its wallet's
 * privacy step, or the choice among the wallets found, follows; the sale point's code can be
 * scanned instead (ScanQrForOnBoardingFragment); the step can be skipped.
 */
@AndroidEntryPoint(BaseFragment::class)
class NewWalletCreationFragment : Hilt_NewWalletCreationFragment() {

    /**
     * Fragment-scoped, so this is a different instance from the activity-scoped one that the
     * privacy step obtains.
     */
    private val viewModel: SearchSalePointViewModel by viewModels()
    private var bleName: String? = null
    /** What the view model last led to, per destination, which it hands again to a view made anew on the way back. */
    private var handled: Any? = null
    /**
     * Kept apart from handled, so a sale point and a wallet list are each checked against their
     * own last value, in whatever order they arrive.
     */
    private var handledWallets: Any? = null

    /**
     * The result is not read; a new search follows whether or not the user turned Bluetooth on.
     */
    private val bluetoothRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { scan() }
    /**
     * Grants and refusals alike start a new search.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { scan() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_new_wallet_creation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val description = ViewCompat.requireViewById<TextView>(view, R.id.walletCreationDescription)
        val retry = ViewCompat.requireViewById<View>(view, R.id.walletCreationRetry)
        observeViewModel(viewModel)
        viewModel.run {
            // The value itself is ignored; any emission means a search is running.
            animationRaw.observe(viewLifecycleOwner) {
                description.setText(R.string.select_vm_description_searching)
                retry.isVisible = false
            }
            submitSettingsList.observe(viewLifecycleOwner) {
                description.setText(R.string.report_scan_settings)
                retry.isVisible = true
            }
            restartScan.observe(viewLifecycleOwner) { scan() }
            bluetoothSettingsRequest.observe(viewLifecycleOwner) { bluetoothRequest.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
            gpsPermissionRequest.observe(viewLifecycleOwner) { askPermissions() }
            // Both requests open the same dialog, which asks for location and both nearby-devices
            // permissions at once.
            nearDeviceSettingsRequest.observe(viewLifecycleOwner) { askPermissions() }
            saveBleName.observe(viewLifecycleOwner) { bleName = it }
            salePointNavigation.observe(viewLifecycleOwner) {
                // Compared by reference: the fragment instance outlives its view and LiveData
                // re-delivers its last value to the new view, so coming back from the privacy step
                // does not navigate again.
                if (it !== handled) {
                    handled = it
                    findNavController().navigate(R.id.salePointPrivacyPolicyDestination, bundleOf("walletBrand" to it.first,
                        "walletId" to it.second, "bleName" to bleName, "isFromCallfriendDirection" to false, "notFromOnboarding" to false))
                }
            }
            goToMultiWalletFragment.observe(viewLifecycleOwner) {
                if (it !== handledWallets) {
                    handledWallets = it
                    // Placed under wallets, the key the wallet list reads.
                    findNavController().navigate(R.id.multiWalletDestination, bundleOf("wallets" to it))
                }
            }
            // Consumed once; the whole activity is closed, not only this step.
            closeNavigation.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { requireActivity().finish() } }
        }
        retry.setOnClickListener { scan() }
        ViewCompat.requireViewById<View>(view, R.id.walletCreationScanQr).setOnClickListener {
            // The search is stopped before the scanner opens.
            viewModel.stopScan(true)
            findNavController().navigate(R.id.scanQrForOnBoardingDestination)
        }
        ViewCompat.requireViewById<View>(view, R.id.walletCreationSkip).setOnClickListener {
            viewModel.stopScan(true)
            // skipRegistration suspends, so it runs in the fragment's lifecycleScope and is
            // cancelled if the fragment is destroyed.
            lifecycleScope.launch { viewModel.skipRegistration(requireContext(), requireActivity()) }
        }
        viewModel.logUserPermissionStatus(requireActivity())
        scan()
    }

    private fun scan() {
        // initialize suspends, so every call to scan starts its own coroutine in the fragment's
        // lifecycleScope.
        lifecycleScope.launch { viewModel.initialize(requireActivity()) }
    }

    /**
     * The same three permissions are asked for whichever request led here.
     */
    private fun askPermissions() = permissionRequest.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    )
}
