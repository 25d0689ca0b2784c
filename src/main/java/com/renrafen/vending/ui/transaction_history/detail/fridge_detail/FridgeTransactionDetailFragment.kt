/*
 * Shows the detail screen for one fridge or micro-market transaction taken from the navigation
 * arguments, and lets the user start a new purchase or settle a remaining amount. onViewCreated
 * wires the click listeners, then the view-model observers, then fills the views from
 * args.transaction, so the purchases reach the PurchaseAdapter before setUpUi attaches it. The
 * view model starts the connection flow through LiveData events, which this fragment turns into
 * Bluetooth-enable and permission launchers. Their results call back into the view model's
 * searchVM or goToConnectionActivity. The binding exists only between onCreateView and
 * onDestroyView.
 */
package com.renrafen.vending.ui.transaction_history.detail.fridge_detail

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FridgeDetailsTransactionBinding
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.connection.ConnectionActivity
import com.renrafen.vending.ui.transaction_history.NewTransactionHistoryActivity
import com.renrafen.vending.ui.transaction_history.adapter.PurchaseAdapter
import com.renrafen.vending.ui.widget.bottomsheet.ShoppingAddCardBottomSheet
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.toFormattedAmount
import dagger.hilt.android.AndroidEntryPoint
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * The Hilt-generated Hilt_FridgeTransactionDetailFragment sits between this class and
 * BaseFragment. The fragment also acts as the listener passed to XPayErrorDialog.
 */
@AndroidEntryPoint(BaseFragment::class)
class FridgeTransactionDetailFragment :
    Hilt_FridgeTransactionDetailFragment(),
    XPayErrorDialog.XPayErrorDialogListener {
    /**
     * Non-null only between onCreateView and onDestroyView. The binding getter throws if it is
     * read outside that span, which is why observers use viewLifecycleOwner.
     */
    private var _binding: FridgeDetailsTransactionBinding? = null
    private val binding get() = _binding!!

    /**
     * The same tag is used to show the error dialog and to check whether one is already attached,
     * so repeated errors do not stack dialogs.
     */
    private val XPAY_ERROR_DIALOG = "XPAY_ERROR_DIALOG"

    override fun onCancel() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FridgeDetailsTransactionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here keeps a back-stacked fragment from holding on to destroyed
        // views.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // observeViewModel may submit items or hide purchasesList before setUpUi sets the
        // recycler's adapter. Both use the same lazy adapter instance.
        setupListeners()
        observeViewModel()
        setUpUi()

        // Only the exact type string "FRIDGE_PURCHASE" shows these views. Any other type,
        // micro-market included, hides them.
        if (args.transaction.type == "FRIDGE_PURCHASE") {
            binding.supportIcon.visibility = View.VISIBLE
            binding.receiveTime.visibility = View.VISIBLE
        } else {
            binding.supportIcon.visibility = View.GONE
            binding.receiveTime.visibility = View.GONE
        }

        // The navigation icon goes back only inside NewTransactionHistoryActivity and does nothing
        // in any other host. The toolbar's own click listener in setupListeners goes back in any
        // host.
        binding.toolbar.setNavigationOnClickListener {
            if (requireActivity() is NewTransactionHistoryActivity) {
                requireActivity().onBackPressed()
            }
        }
    }

    internal val viewModel: FridgeTransactionDetailViewModel by viewModels()
    /**
     * args.transaction is the source of every value shown on this screen.
     */
    val args: FridgeTransactionDetailFragmentArgs by navArgs()

    /**
     * Lazy so that observeViewModel and setUpUi fill and attach one shared instance.
     */
    private val adapter by lazy {
        PurchaseAdapter()
    }

    /**
     * Lazy because requireContext needs an attached fragment. The sheet is built on first use, and
     * its two callbacks route to onNotNowClick and onAddCardClick.
     */
    private val addCreditCardBottomSheet by lazy {
        ShoppingAddCardBottomSheet(
            requireContext(),
            { onNotNowClick() },
            { onAddCardClick() },
        )
    }

    private fun setUpUi() {
        adapter.notifyDataSetChanged()
        binding.transactionCardRecycler.adapter = adapter

        val transaction = args.transaction

        binding.toolbarTitleTxt.text = transaction.title

        if (transaction.subtitle != null) {
            binding.transactionTitle.text = transaction.subtitle
        } else {
            binding.transactionTitle.visibility = View.GONE
        }

        // A missing time leaves the timestamp text null, so it shows empty.
        binding.timestamp.text = transaction.time?.let {
            FormatUtil.smallDateFromTimeInMillis(it, requireContext())
        }

        if (transaction.chip == null) {
            binding.itemMessage.visibility = View.GONE
        }

        binding.method.text = transaction.method

        // The sign is dropped, so a stored amount of -3.5 displays the same as 3.5.
        binding.amount.text =
            BigDecimal(Math.abs(transaction.amount)).toFormattedAmount()

        binding.amountCharged.text = transaction.amountCharged?.let {
            BigDecimal(Math.abs(it)).toFormattedAmount()
        }

        // Pre-authorised transaction without products: show the pre-auth message instead of the list
        if (transaction.preAuth == true && transaction.preAuthMessage != null && transaction.paymentExpireTime != null &&
            (transaction.purchases == null || transaction.purchases.isEmpty())) {
            // This branch needs preAuth true, a message, an expire time, and a null or empty
            // purchases list. A pre-auth transaction lacking any of these falls through to the
            // list layout.
            binding.infoNoProductBody.text = getFormattedPreAuthText(transaction.preAuthMessage, transaction.paymentExpireTime)
            binding.viewHelper.visibility = View.GONE
            binding.cardButton.visibility = View.GONE
            binding.transactionCardRecycler.visibility = View.GONE
            binding.buttonViewHelper.visibility = View.VISIBLE
        } else {
            binding.transactionCardRecycler.visibility = View.VISIBLE
            binding.infoNoProductBody.visibility = View.GONE
            binding.infoNoProductLight.visibility = View.GONE
            binding.viewHelper.visibility = View.VISIBLE
            binding.buttonViewHelper.visibility = View.GONE
            binding.cardButton.visibility = View.VISIBLE
        }

        // This block sets the final itemMessage state and overrides the earlier hide done when
        // chip is null. A non-null remainingAmount always shows the chip with yellow styling.
        if (transaction.remainingAmount == null) {
            if (transaction.chip != null) {
                binding.itemMessage.visibility = View.VISIBLE
                binding.itemMessage.text = transaction.chip
            } else {
                binding.itemMessage.visibility = View.GONE
            }
        } else {
            binding.itemMessage.visibility = View.VISIBLE
            binding.itemMessage.text = transaction.chip
            binding.itemMessage.setBackgroundResource(R.drawable.round_yellow)
            binding.itemMessage.setTextColor(binding.itemMessage.resources.getColor(R.color.yellow))
        }

        // For fridge purchases, a remainingAmount of, say, -2.5 makes the label the pre-auth
        // prefix followed by the absolute value formatted, with spaces on both sides. Otherwise
        // the new-purchase label is used. Micro-market purchases hide the button even after the
        // list branch showed it.
        if (transaction.type == "FRIDGE_PURCHASE") {
            if (binding.cardButton.visibility == View.VISIBLE && transaction.remainingAmount == null) {
                binding.cardButton.setText(getString(R.string.new_purchase_fridge_button))
            } else if (transaction.remainingAmount != null) {
                binding.cardButton.setText(
                    getString(R.string.fridge_balance_pre_auth_btn1) +
                        " ${
                            BigDecimal(
                                Math.abs(transaction.remainingAmount.toDouble())
                            ).toFormattedAmount()
                        } ",
                )
            } else {
                binding.cardButton.setText(getString(R.string.new_purchase_fridge_button))
            }
        } else if (transaction.type == "MICRO_MARKET_PURCHASE") {
            binding.cardButton.visibility = View.GONE
            binding.buttonViewHelper.visibility = View.VISIBLE
        }
    }

    /**
     * The formatted expire date is appended straight after the message with no separator.
     * FormatUtil receives the epoch value as a string.
     */
    private fun getFormattedPreAuthText(preAuthMessage: String, paymentExpireTime: Long): String {
        return preAuthMessage + FormatUtil.formatExpireDateForPromo(paymentExpireTime.toString(), requireContext())
    }

    private fun observeViewModel() {
        // Lets the base class observe its shared view-model events before this screen adds its own
        // observers.
        super.observeViewModel(viewModel)
        // The initial list is converted by the view model and shown in reverse order. Later
        // transactionList emissions replace it. Null purchases hide the whole section.
        if (args.transaction.purchases != null) {
            adapter.submitItems(viewModel.convertList(args.transaction.purchases!!).reversed().toMutableList())
            adapter.notifyDataSetChanged()
        } else {
            binding.purchasesList.visibility = View.GONE
        }

        viewModel.transactionList.observe(viewLifecycleOwner) { list ->
            adapter.submitItems(list)
            adapter.notifyDataSetChanged()
        }

        // A successful recovery closes the whole host activity, not just this fragment.
        viewModel.recoverySucceded.observe(viewLifecycleOwner) {
            requireActivity().finish()
        }

        viewModel.backNavigation.observe(viewLifecycleOwner) {
            requireActivity().onBackPressed()
        }

        viewModel.addCardRequiredData.observe(viewLifecycleOwner) {
            addCreditCardBottomSheet.setTitle(getString(R.string.gift_card_add_card_title), R.drawable.arg_option_card)
            addCreditCardBottomSheet.show()
        }

        // The event is consumed once, so a redelivered value after view recreation does not show
        // or dismiss the sheet again.
        viewModel.addCardSheetVisible.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                if (it) {
                    addCreditCardBottomSheet.show()
                } else {
                    addCreditCardBottomSheet.dismiss()
                }
            }
        }

        // The view model builds the Intent, and the outcome is handled in bleLaucherRequest.
        viewModel.launchBleLauncherRequest.observe(viewLifecycleOwner) { enableBtIntent ->
            bleLaucherRequest.launch(enableBtIntent)
        }

        viewModel.launchLocationPermissionRequest.observe(viewLifecycleOwner) { permissions ->
            locationPermissionRequest.launch(permissions)
        }

        // The pair's first and second values are passed to the dialog. A new dialog is shown only
        // when none with the tag is attached.
        viewModel.xpayError.observe(viewLifecycleOwner) { error ->
            if (childFragmentManager.findFragmentByTag(XPAY_ERROR_DIALOG) == null) {
                XPayErrorDialog.getInstance(
                    this,
                    error.first,
                    error.second
                ).show(childFragmentManager, XPAY_ERROR_DIALOG)
            }
        }
    }

    private fun setupListeners() {
        binding.toolbar.setOnClickListener {
            requireActivity().onBackPressed()
        }

        binding.cardButton.setOnClickListener {
            // With no remaining amount, the view model starts the connection flow. Otherwise the
            // card-button action runs in a coroutine scoped to the fragment's lifecycle.
            if (args.transaction.remainingAmount == null) {
                Intent(requireActivity(), ConnectionActivity::class.java)
                viewModel.connectionNavigation(requireContext(), requireActivity())
            } else {
                lifecycleScope.launch {
                    setupListenersCardButtonAction(this@FridgeTransactionDetailFragment)
                }
            }
        }

        // Launched in lifecycleScope, so the action is cancelled when the fragment is destroyed.
        binding.supportIcon.setOnClickListener {
            lifecycleScope.launch {
                setupListenersSupportIconAction(this@FridgeTransactionDetailFragment)
            }
        }
    }

    internal fun onNotNowClick() {
        addCreditCardBottomSheet.dismiss()
    }

    /**
     * Run in a coroutine so that addCardClick can suspend without blocking the click handler.
     */
    internal fun onAddCardClick() {
        lifecycleScope.launch {
            viewModel.addCardClick(requireActivity())
        }
    }

    /**
     * Launchers must be registered before the fragment is started, so they are property
     * initializers. RESULT_OK with GPS available starts the search. RESULT_OK without GPS, or a
     * refusal, goes to the connection activity with flags true and false.
     */
    private val bleLaucherRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result != null) {
                if (result.resultCode == Activity.RESULT_OK) {
                    if (!viewModel.hasGps(requireContext())) {
                        viewModel.goToConnectionActivity(true, false, requireActivity())
                        return@registerForActivityResult
                    }
                    viewModel.searchVM(requireContext(), requireActivity())
                } else {
                    viewModel.goToConnectionActivity(true, false, requireActivity())
                }
            }
        }

    /**
     * Only the BLUETOOTH_SCAN grant is checked, and the BLUETOOTH_CONNECT result is ignored. A
     * grant searches if Bluetooth is on and otherwise asks to enable it. A denial goes to the
     * connection activity.
     */
    val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { permissions ->
            if (permissions[Manifest.permission.BLUETOOTH_SCAN] == true) {
                if (viewModel.checkBlueToothStatus()) {
                    viewModel.searchVM(requireContext(), requireActivity())
                } else {
                    val enableBtIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(enableBtIntent)
                }
            } else {
                viewModel.goToConnectionActivity(true, false, requireActivity())
            }
        }

    /**
     * If fine location is granted on Android 12 or later, missing nearby-device permissions are
     * requested, otherwise the search starts. Below Android 12, or when location is denied,
     * enabled Bluetooth leads to the connection activity instead of searchVM, and disabled
     * Bluetooth leads to the enable request.
     */
    private val locationPermissionRequest =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { result ->
            when {
                result[Manifest.permission.ACCESS_FINE_LOCATION] == true -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!viewModel.hasNearDevicesPermission(
                                requireContext(),
                            )
                        ) {
                            val permission =
                                arrayOf(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                )
                            requestMultiplePermissions.launch(permission)
                        } else {
                            viewModel.searchVM(requireContext(), requireActivity())
                        }
                    } else {
                        if (viewModel.checkBlueToothStatus()) {
                            viewModel.goToConnectionActivity(true, false, requireActivity())
                        } else {
                            val enableBtIntent =
                                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            bleLaucherRequest.launch(enableBtIntent)
                        }
                    }
                }

                else -> {
                    if (viewModel.checkBlueToothStatus()) {
                        viewModel.goToConnectionActivity(true, false, requireActivity())
                    } else {
                        val enableBtIntent =
                            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        bleLaucherRequest.launch(enableBtIntent)
                    }
                }
            }
        }
}
