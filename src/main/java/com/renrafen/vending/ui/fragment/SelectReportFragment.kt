/*
 * Shows the list of report types a user can open and routes each tap to the matching reporting
 * flow. On every resume the view model loads the available services, and its fillPage event hands
 * a ServicesListResponse to fillData, which builds the rows and submits them to the adapter. Each
 * row carries an integer type that onReportItemClick switches on to post a bus event, show a
 * dialog or start an activity. pendingReport keeps the last tapped row, so an OK result with
 * request code 4 runs that same tap again. The binding exists only between onCreateView and
 * onDestroyView.
 */
package com.renrafen.vending.ui.fragment

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentSelectReportBinding
import com.renrafen.vending.manager.analytics.AnalyticsManager
import com.renrafen.vending.manager.eventbus.BusManager
import com.renrafen.vending.manager.eventbus.event.OnShowCreditProblemActivity
import com.renrafen.vending.manager.eventbus.event.OnShowSelectVMForReportActivity
import com.renrafen.vending.manager.eventbus.event.OpenReportFaultActivityEvent
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.model.SelectReportItem
import com.renrafen.vending.model.dto.ServicesListResponse
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.activity.ReportDiagnosticSelectVMActivity
import com.renrafen.vending.ui.activity.ReportEcommerceActivity
import com.renrafen.vending.ui.adapter.SelectReportAdapter
import com.renrafen.vending.ui.automatic_reports.gift_card.ReportGiftCardActivity
import com.renrafen.vending.ui.automatic_reports.ocs.ReportOcsActivity
import com.renrafen.vending.ui.automatic_reports.pagopa.ReportPagoPaActivity
import com.renrafen.vending.ui.permissions.PermissionsActivity
import com.renrafen.vending.ui.reports.ReportsActivity
import com.renrafen.vending.ui.utils.Alert
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.NetworkConnectionMonitor
import com.renrafen.vending.util.os.SettingsHelper
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm
import kotlinx.coroutines.launch

@AndroidEntryPoint(Fragment::class)
class SelectReportFragment : Hilt_SelectReportFragment() {
    /**
     * Backing field for the view binding; it is null outside the view lifecycle, so the binding
     * getter throws if used before onCreateView or after onDestroyView.
     */
    private var _binding: FragmentSelectReportBinding? = null
    private val binding get() = _binding!!
    private val viewModel: SelectReportViewModel by viewModels()
    /**
     * Created on first use in setupListener; every row click goes to onReportItemClick.
     */
    private val adapter: SelectReportAdapter by lazy {
        SelectReportAdapter(::onReportItemClick)
    }
    /** The report that sent the user to PermissionsActivity, which goes on once all is given. */
    private var pendingReport: SelectReportItem? = null

    /**
     * The two dialog tags are looked up in the activity's fragment manager so a dialog already
     * showing under that tag is not opened again.
     */
    companion object {
        private const val CONFIRM_WALLET_SEND_CREDIT_PROBLEM = "CONFIRM_WALLET_SEND_CREDIT_PROBLEM"
        private const val NO_WALLET_SEND_CREDIT_PROBLEM_TAG = "NO_WALLET_SEND_CREDIT_PROBLEM_TAG"
        private const val ECOMMERCE = "ECOMMERCE"

        // arguments key
        private const val SHOW_FRIDGE_KEY = "SHOW_FRIDGE_KEY"

        /**
         * The flag travels in the arguments bundle, so it is restored along with the fragment when
         * the system recreates it.
         */
        @JvmStatic
        fun newInstance(showFridgeSection: Boolean): SelectReportFragment {
            val bundle = bundleOf(
                SHOW_FRIDGE_KEY to showFridgeSection
            )
            return SelectReportFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records one screen view per fragment creation, named by the class's simple name.
        AnalyticsManager.getInstance(requireContext())
            .trackScreenView(requireActivity(), javaClass.simpleName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentSelectReportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListener()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so the list is rebuilt after coming back from any report screen;
        // the coroutine is tied to the fragment lifecycle and is cancelled with it.
        lifecycleScope.launch {
            viewModel.getServices(requireContext())
        }
    }

    /**
     * Rows are added in a fixed order: credit problem first, fault report only for a wallet with a
     * main office code, then the service-gated rows, the connectivity check, and fridge last. For
     * example, services holding only TICKET_PAGOPA_PURCHASE and a wallet without a main office
     * code give rows of type 1, 9, 5.
     */
    private fun fillData(serviceListReponse: ServicesListResponse) {
        // item types: 1 credit problem
        val data =
            arrayListOf(SelectReportItem(null, R.string.credit_problem, R.string.credit_problem_subtitle, 1))

        // `use` closes the Realm instance after the block, so the wallet object is read only
        // inside it.
        Realm.getDefaultInstance().use { realm ->
            UserWalletDAO.getCurrentWallet(realm)?.let { currentWallet ->
                if (currentWallet.walletMainOfficeCod != null) {
                    data.add(
                        SelectReportItem(
                            null,
                            R.string.fault_report,
                            R.string.fault_report_subtitle,
                            2
                        )
                    )
                }
            }
        }
        // The `== true` comparison makes a null services list, or one with no match, count as
        // false.
        if( serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_SOLD_OUT"
            } == true ) {
            data.add(
                SelectReportItem(
                    null,
                    R.string.product_soldout,
                    R.string.product_soldout_subtitle,
                    3
                )
            )
        }
        if( serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_PAGOPA_PURCHASE"
            } == true ) {
            data.add(
                SelectReportItem(
                    null,
                    R.string.pagopa_ticket_cell_title,
                    R.string.pagopa_ticket_cell_descr,
                    9
                )
            )
        }
        if( serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_GIFT_CARD_PURCHASE"
            } == true ) {
            data.add(
                SelectReportItem(
                    null,
                    R.string.gift_card_banner_title,
                    R.string.gift_card_report_card_desc,
                    11
                )
            )
        }
        // Either of the two ecommerce service names is enough for the single ecommerce row (type
        // 8).
        if(serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_ECOMMERCE_PURCHASE"
            } == true
            || serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_ECOMMERCE_PO_NUMBER"
            } == true
        ) {
            data.add(
                SelectReportItem(
                    null,
                    R.string.support_ecommerce_cell_title,
                    R.string.support_ecommerce_cell_descr,
                    8
                )
            )
        }
        // Either OCS service name adds the single OCS row (type 10).
        if(serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_OCS_PURCHASE"
            } == true
            || serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_OCS_PRODUCT_SUPPLY"
            } == true
        ) {
            data.add(
                SelectReportItem(
                    null,
                    R.string.ocs_ticket_cell_title,
                    R.string.ocs_ticket_cell_descr,
                    10
                )
            )
        }
        // The connectivity check row (type 5) is always present, whatever services come back.
        data.add(
            SelectReportItem(
                null,
                R.string.select_fault_type_smart_label,
                R.string.report_connectivity_check,
                5
            )
        )

        // The fridge row needs both the TICKET_FRIDGE service and fridge credit support on the
        // current wallet; a missing wallet leaves it out.
        if( serviceListReponse.services?.any {
                it?.type?.name ==  "TICKET_FRIDGE"
            } == true ) {
            Realm.getDefaultInstance().use { realm ->
                UserWalletDAO.getCurrentWallet(realm)?.let { userWallet ->
                    if (userWallet.walletHasCreditFridgeSupport) {
                        data.add(
                            SelectReportItem(
                                null,
                                R.string.report_fridge_reservation_card_title,
                                R.string.report_fridge_reservation_card_sub_title,
                                4
                            )
                        )
                    }
                }
            }
        }

        // The whole list is submitted each time, replacing whatever the adapter showed before.
        adapter.submitList(data)
    }

    private fun observeViewModel() {
        // Observed with viewLifecycleOwner, so updates stop at onDestroyView; the back stack is
        // popped only when the event yields non-null content.
        viewModel.closeNavigation.observe(viewLifecycleOwner) {
            it.contentIfNotHandledOrReturnNull?.let {
                findNavController().popBackStack()
            }
        }

        viewModel.fillPage.observe(viewLifecycleOwner) {
            it.contentIfNotHandledOrReturnNull?.let {
                fillData(it)
            }
        }
    }

    private fun setupListener() {
        binding.reportRv.adapter = adapter

        // The toolbar click is passed to the activity's back handling rather than popping the
        // navigation stack here.
        binding.toolbarLoyalty.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun onReportItemClick(selectReportItem: SelectReportItem) {
        // Stored before dispatching, so the permission and retry paths can replay this same row
        // from onActivityResult.
        pendingReport = selectReportItem
        when (selectReportItem.type) {
            1 -> {
                // An empty brand for the logged user means there is no wallet to report against,
                // so only the error dialog is shown and the flow stops.
                if (MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId()) == "") {
                    val noWalletDialog = requireActivity().supportFragmentManager
                        .findFragmentByTag(NO_WALLET_SEND_CREDIT_PROBLEM_TAG)

                    if (noWalletDialog == null) {
                        showReportErrorCreditProblemAlertDialog()
                    }

                    return
                }

                // With exactly one wallet, the credit problem screen opens without asking which
                // wallet to use.
                if (UserWalletDAO.walletsSize() == 1) {
                    BusManager.getInstance().post(OnShowCreditProblemActivity());
                    return
                }

                val newConfirmWalletDialog =
                    requireActivity().supportFragmentManager.findFragmentByTag(CONFIRM_WALLET_SEND_CREDIT_PROBLEM)

                // With several wallets but one activated, the confirmation is skipped as well;
                // otherwise the user confirms the current wallet or switches it.
                if (newConfirmWalletDialog == null) {
                    if (UserWalletDAO.activatedWalletsSize() == 1) {
                        BusManager.getInstance().post(OnShowCreditProblemActivity());
                        return
                    }
                    showReportCreditProblemAlertDialog(false)
                }
            }
            2 -> {
                BusManager.getInstance().post(OpenReportFaultActivityEvent())
                return
            }
            3 -> {
                // Sold-out reports need a connection; the retry button calls this method again
                // with the same row, which repeats the check.
                val isConnected = NetworkConnectionMonitor.Network.isConnected()
                if(isConnected) {
                    checkMultiplePermissionsAndMoveForward("EXTRA_TO_PRODUCT_SOLD_OUT_ACTIVITY")
                } else {
                    AlertDialogManager.showFullScreenErrorDialog(
                        requireActivity(),
                        R.string.generic_something_went_wrong_error,
                        getString(R.string.no_connection_alert_desc),
                        R.string.retry,
                        {
                            onReportItemClick(selectReportItem)
                        },
                        R.string.generic_close,
                        null,
                        null
                    )
                }
            }
            5 -> {
                checkBluetoothStatusThenCheckConnectivity()
                return
            }
            4 -> {
                // Types 4, 8, 9, 10 and 11 each start their screen from the host activity, all
                // with request code 4.
                val connectivityIntent = Intent(requireContext(), ReportsActivity::class.java)
                requireActivity().startActivityForResult(connectivityIntent, 4)
                return
            }
            8 -> {
                val ecommerceIntent = Intent(requireContext(), ReportEcommerceActivity::class.java)
                requireActivity().startActivityForResult(ecommerceIntent, 4)
                return
            }
            9 -> {
                val pagopaIntent = Intent(requireContext(), ReportPagoPaActivity::class.java)
                requireActivity().startActivityForResult(pagopaIntent, 4)
                return
            }
            10 -> {
                val ocsIntent = Intent(requireContext(), ReportOcsActivity::class.java)
                requireActivity().startActivityForResult(ocsIntent, 4)
                return
            }
            11 -> {
                val giftCardIntent = Intent(requireContext(), ReportGiftCardActivity::class.java)
                requireActivity().startActivityForResult(giftCardIntent, 4)
                return
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: tapping sold-out (type 3) with location off opens PermissionsActivity with code
        // 4; on RESULT_OK, type 3 is checked again and, if all is granted, goes on to machine
        // selection. With no pendingReport nothing happens.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) pendingReport?.let(::onReportItemClick)
    }

    private fun showReportCreditProblemAlertDialog(openFridge: Boolean) {
        val stringMessage = resources.getString(R.string.confirm_credit_problem_on_current_wallet_message)
        // The current wallet's name is put into the message's format placeholder.
        val message = String.format(stringMessage, UserWalletDAO.getWalletNameOfCurrentWallet())
        AlertDialogManager.showNewAlertDialog(
            requireActivity(), Alert.SimpleWithMessage(
                R.string.notice_dialog_title, // Dialog Title
                message, // Message
                R.string.ok, // Positive Button Text
                {
                    // Confirming keeps the current wallet and opens the credit problem screen
                    // through the bus.
                    BusManager.getInstance().post(OnShowCreditProblemActivity());
                },
                R.string.cancel_cart_change_btn, // Negative Button Text
                {
                    // Switching wallets is delegated to MainPageActivity with the fridge flag;
                    // under any other host the negative button does nothing more.
                    val activity = requireActivity()
                    if (activity is MainPageActivity) {
                        activity.changeWalletOnCreditReport(openFridge)
                    }
                }
            )
        )
    }

    /**
     * Informational dialog with only an OK button, shown when there is no wallet to send a credit
     * problem for.
     */
    private fun showReportErrorCreditProblemAlertDialog() {
        val message = getString(R.string.no_wallet_to_send_credit_problem_message)
        AlertDialogManager.showNewAlertDialog(
            requireActivity(), Alert.SimpleWithMessage(
                R.string.notice_dialog_title, // Dialog Title
                message, // Message
                R.string.ok, // Positive Button Text
                null,
                null,
                null,
            )
        )
    }

    /**
     * returns true if current api version is below Android 12 or
     *         if current api version is Android 12 or higher and
     *            'Near Devices' android permission is granted
     */
    private fun hasNearDevicesPermission(): Boolean {

        // BLUETOOTH_SCAN is a runtime permission only from API 31 (Android 12); below that the
        // check is treated as passed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // api Android 12
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.BLUETOOTH_SCAN
            ) ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            return true
        }
    }

    private fun checkMultiplePermissionsAndMoveForward(action: String) {

        // A null adapter, as on a device without Bluetooth, counts as disabled, which sends the
        // user to PermissionsActivity.
        val bm = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bm.adapter
        val isBluetoothEnabled: Boolean =
            // ask permissions if bluetoothAdapter is null
            bluetoothAdapter != null && bluetoothAdapter.isEnabled
        val hasNearDevicesPermission = hasNearDevicesPermission()

        // Location mode is checked first; this start goes through the fragment, so its result
        // comes back to onActivityResult here with code 4.
        if (SettingsHelper.getLocationMode(activity) == Settings.Secure.LOCATION_MODE_OFF) {
            startActivityForResult(
                Intent(
                    requireContext(),
                    PermissionsActivity::class.java
                ), 4
            )
            return
        }
        if (!isBluetoothEnabled || !hasNearDevicesPermission) {
            // at least one permission missing
            startActivityForResult(
                Intent(
                    requireContext(),
                    PermissionsActivity::class.java
                ), 4
            )
            return

        } else {
            // all permissions are granted
            goToVMSelectionActivity(false, isBluetoothEnabled, action)
            return
        }
    }

    private fun checkBluetoothStatusThenCheckConnectivity() {

        // check Bluetooth status
        val bm = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bm.adapter

        // Only the Bluetooth state is checked on this path; the host activity's
        // EXTRA_DEVICE_ADDRESS is passed through, possibly null.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            Intent(
                requireActivity(),
                ReportDiagnosticSelectVMActivity::class.java
            )
                .also {
                    it.putExtra("EXTRA_DEVICE_ADDRESS", requireActivity().intent.getStringExtra("EXTRA_DEVICE_ADDRESS"))
                    it.putExtra("EXTRA_IS_BLUETOOTH_ENABLED", true)
                    // Request code 0 is not handled in onActivityResult, so returning from the
                    // diagnostic screen replays nothing.
                    startActivityForResult(it, 0)
                }

        } else {
            // bluetooth disabled, request permission
            startActivityForResult(
                Intent(
                    requireContext(),
                    PermissionsActivity::class.java
                ), 4
            )
        }
    }

    /**
     * Opening the machine selection is left to whichever bus subscriber handles
     * OnShowSelectVMForReportActivity; the action string tells that screen which report follows.
     */
    private fun goToVMSelectionActivity(
        comesFromEnableBluetoothActivity: Boolean,
        isBluetoothEnabled: Boolean,
        actionProducer: String,
    ) {
        BusManager.getInstance().post(
            OnShowSelectVMForReportActivity(
                comesFromEnableBluetoothActivity,
                actionProducer,
                isBluetoothEnabled,
            )
        )
    }
}
