/*
 * Shows the details of one transaction passed in as a navigation argument, and routes the single
 * action button to a follow-up flow chosen by the transaction's type, status, discount, welfare
 * and reversal flags. onViewCreated wires the listeners, then subscribes to view-model events and
 * fills the purchase list, then lays out texts and visibilities. Later layout steps overwrite
 * visibilities set by earlier ones, so the order of the handle* calls decides what is shown. The
 * view model decides what to launch and emits events, while the fragment owns the activity-result
 * launchers that turn those events into Bluetooth prompts, permission requests, a tutorial or the
 * booking screen. The binding is valid only between onCreateView and onDestroyView.
 */
package com.renrafen.vending.ui.transaction_history.detail.purchase_detail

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
import androidx.navigation.fragment.navArgs
import com.renrafen.vending.R
import com.renrafen.vending.databinding.PurchaseDetailsTransactionBinding
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.activity.BreakBookingActivity
import com.renrafen.vending.ui.activity.CreditRechargeActivity
import com.renrafen.vending.ui.activity.PrivacyAndTermsActivity
import com.renrafen.vending.ui.activity.SlideTutorialActivity
import com.renrafen.vending.ui.additional_services.AdditionalServicesActivity
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.transaction_history.NewTransactionHistoryActivity
import com.renrafen.vending.ui.transaction_history.adapter.PurchaseAdapter
import com.renrafen.vending.ui.transaction_history.models.PurchaseModel
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.toFormattedAmount
import dagger.hilt.android.AndroidEntryPoint
import io.realm.Realm
import java.math.BigDecimal
import kotlin.collections.reverse
import kotlin.collections.toMutableList
import kotlin.math.abs

@AndroidEntryPoint(BaseFragment::class)
class PurchaseTransactionDetailFragment : Hilt_PurchaseTransactionDetailFragment() {

    /**
     * Cleared in onDestroyView so the fragment does not hold the view tree after it is gone;
     * reading binding outside that window throws.
     */
    private var _binding: PurchaseDetailsTransactionBinding? = null
    private val binding get() = _binding!!

    private val viewModel: PurchaseTransactionDetailViewModel by viewModels()
    val args: PurchaseTransactionDetailFragmentArgs by navArgs()

    /**
     * Created once per fragment instance, so it survives view recreation while setUpUi re-attaches
     * it to each new recycler.
     */
    private val adapter: PurchaseAdapter by lazy { PurchaseAdapter() }

    /**
     * Handles the return from the system Bluetooth enable prompt. If the user agreed and the
     * permissions are held, scanning starts; a refusal or missing permissions falls back to the
     * connection screen. It is registered as a property initializer because launchers must be
     * registered before the fragment is created.
     */
    private val bleLaucherRequest: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                if (viewModel.hasMultiplePermissions(requireContext())) {
                    viewModel.searchVM(requireContext(), requireActivity())
                } else {
                    viewModel.goToConnectionActivity(true, false, requireActivity())
                }
            } else {
                viewModel.goToConnectionActivity(true, false, requireActivity())
            }
        }

    /**
     * Result of the Bluetooth scan/connect request, of which only BLUETOOTH_SCAN's grant is read.
     * If it is granted with the radio on, scanning starts. If it is granted with the radio off,
     * the enable prompt opens and its answer continues in bleLaucherRequest.
     */
    val requestMultiplePermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (it[Manifest.permission.BLUETOOTH_SCAN] == true) {
                if (viewModel.checkBlueToothStatus()) {
                    viewModel.searchVM(requireContext(), requireActivity())
                } else {
                    val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(intent)
                }
            } else {
                viewModel.goToConnectionActivity(true, false, requireActivity())
            }
        }

    /**
     * Start of the permission chain, launched by the view model with its own permission array. On
     * Android 12 (S) and newer, a granted location permission leads on to the nearby-devices
     * request unless that is already held. Older releases go straight to the connection screen or
     * the enable prompt, depending on radio state. A refused location permission does not stop the
     * flow; it continues by Bluetooth state.
     */
    private val locationPermissionRequest: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            when {
                permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!viewModel.hasNearDevicesPermission(requireContext())) {
                            requestMultiplePermissions.launch(
                                arrayOf(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT
                                )
                            )
                        } else {
                            viewModel.searchVM(requireContext(), requireActivity())
                        }
                    } else {
                        if (viewModel.checkBlueToothStatus()) {
                            viewModel.goToConnectionActivity(true, false, requireActivity())
                        } else {
                            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            bleLaucherRequest.launch(intent)
                        }
                    }
                }

                else -> {
                    when {
                        viewModel.checkBlueToothStatus() -> {
                            viewModel.goToConnectionActivity(true, false, requireActivity())
                        }

                        else -> {
                            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            bleLaucherRequest.launch(intent)
                        }
                    }
                }
            }
        }

    /**
     * Only result code 5 from the booking screen closes this activity, passing 153 on to its own
     * caller; any other result leaves the detail on screen.
     */
    private val startTake5 =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 5) {
                requireActivity().setResult(153)
                requireActivity().finish()
            }
        }

    /**
     * Whatever result the tutorial returns, the booking screen is opened and this activity is
     * closed, so the tutorial always leads on to booking.
     */
    private val startTutorial =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

            val intent = Intent(requireContext(), BreakBookingActivity::class.java)
            requireActivity().startActivity(intent)

            requireActivity().finish()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = PurchaseDetailsTransactionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
        observeViewModel()
        setUpUi()
    }

    private fun setUpUi() {
        // The adapter is attached here, after observeViewModel has already submitted the items, so
        // the list is filled on its first layout.
        adapter.notifyDataSetChanged()
        binding.transactionCardRecycler.adapter = adapter

        val transaction = args.transaction

        binding.toolbarTitleTxt.text = transaction.title
        binding.transactionTitle.text = transaction.subtitle
        binding.timestamp.text =
            transaction.time?.let { trm ->
                FormatUtil.smallDateFromTimeInMillis(
                    trm,
                    requireContext()
                )
            }
        // abs drops the sign, so a stored -2.5 is displayed as the formatted 2.5.
        binding.amount.text = BigDecimal(abs(transaction.amount)).toFormattedAmount()

        // A null amountCharged leaves this text null, so the field shows nothing.
        binding.amountCharged.text =
            transaction.amountCharged?.let {
                BigDecimal(
                    abs(
                        it.toDouble()
                    )
                ).toFormattedAmount()
            }
        binding.method.text = transaction.method
        // Chip choice: a status plus a chip goes through handleChip, which shows red only for
        // DENIED. A chip without a status is shown in yellow only for API_RECHARGE or
        // API_PURCHASE. Anything else hides the chip.
        if (transaction.status != null && transaction.chip != null) {
            handleChip(transaction.status, transaction.chip)
        } else if (transaction.chip != null && (args.transaction.type == "API_RECHARGE" || args.transaction.type == "API_PURCHASE")) {
            handleReversalChip(transaction.chip)
        } else {
            binding.itemMessage.visibility = View.GONE
        }

        // Runs after handleChip, so when amount and amountCharged differ, the charged rows that
        // handleChip hid for a non-denied status are shown again.
        handleAmountVisibility()

        // A pre-authorised transaction with a message and no purchase lines shows that message in
        // place of the list and returns early, skipping the operator branch below.
        // handleCardBehaviour still runs, so the button and welfare banner follow the same rules.
        if (transaction.preAuth == true && transaction.preAuthMessage != null && (transaction.purchases == null || transaction.purchases!!.isEmpty())) {
            // With an expiry time present, the formatted expiry date is appended to the message.
            val messageText = if (transaction.paymentExpireTime != null) {
                getFormattedPreAuthText(transaction.preAuthMessage!!, transaction.paymentExpireTime!!.toLong())
            } else {
                transaction.preAuthMessage!!
            }

            binding.infoNoProductBody.text = messageText
            binding.viewHelper.visibility = View.GONE
            binding.cardButton.visibility = View.GONE
            binding.transactionCardRecycler.visibility = View.GONE
            binding.buttonViewHelper.visibility = View.VISIBLE

            handleCardBehaviour(
                transaction.discount, transaction.status,
                viewModel.checkTakeFive(), transaction.welfareServiceId,
                transaction.hasReversal, transaction.welfareServiceType, transaction.message, transaction.isMicromarket
            )
            return
        }

        // Operator transactions differ only in hiding the action button. handleCardBehaviour only
        // ever sets it to GONE, never VISIBLE, so for them it stays hidden.
        if (transaction.isOperatorTransaction != null && transaction.isOperatorTransaction == true) {
            binding.transactionCardRecycler.visibility = View.VISIBLE
            binding.infoNoProductBody.visibility = View.GONE
            binding.infoNoProductLight.visibility = View.GONE
            binding.viewHelper.visibility = View.VISIBLE
            binding.buttonViewHelper.visibility = View.VISIBLE
            binding.cardButton.visibility = View.GONE
        } else {
            binding.transactionCardRecycler.visibility = View.VISIBLE
            binding.infoNoProductBody.visibility = View.GONE
            binding.infoNoProductLight.visibility = View.GONE
            binding.viewHelper.visibility = View.VISIBLE
            binding.buttonViewHelper.visibility = View.VISIBLE
            binding.cardButton.visibility = View.VISIBLE
        }

        // Runs last so that its choices override the default visibilities set just above.
        handleCardBehaviour(
            transaction.discount, transaction.status,
            viewModel.checkTakeFive(), transaction.welfareServiceId,
            transaction.hasReversal, transaction.welfareServiceType, transaction.message, transaction.isMicromarket
        )
    }

    private fun getFormattedPreAuthText(
        preAuthMessage: String,
        paymentExpireTime: Long
    ): String {
        // Concatenates with no separator, so the message itself must carry any trailing spacing
        // before the date.
        return preAuthMessage + FormatUtil.dateForPaymentExpiration(
            paymentExpireTime,
            requireContext()
        )
    }

    /**
     * A null amountCharged never equals the non-null amount, so in that case both the
     * effective-paid label and the charged row become visible.
     */
    private fun handleAmountVisibility() {
        if (args.transaction.amount == args.transaction.amountCharged) {
            binding.amount.visibility = View.VISIBLE
            binding.totalAmountText.visibility = View.VISIBLE
            binding.effectivePaid.visibility = View.GONE
            binding.amountCharged.visibility = View.GONE
        } else {
            binding.amount.visibility = View.VISIBLE
            binding.totalAmountText.visibility = View.VISIBLE
            binding.effectivePaid.visibility = View.VISIBLE
            binding.amountCharged.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the action button's label, or hides it, along with the discount rows, through a
     * priority chain. The order is: welfare credit banner first, then reversal on API
     * transactions, then discount offers, then a normal purchase (micromarket, break booking or no
     * button), and otherwise the denied label. The cardButton listener in setupListeners tests
     * similar conditions to choose the action, so changing one chain without the other can make
     * the label and the click disagree.
     */
    private fun handleCardBehaviour(discount: Boolean?, status: String?, take5: Boolean, welfareId: Int?, hasReversal: Boolean?, welfareServiceType: String?, message: String?, isMicroMarket: Boolean?) {
        binding.purchasesList.visibility = View.VISIBLE

        // A welfare-credit transaction with both a message and a service id shows the gradient
        // banner with that message and hides the button.
        if (welfareServiceType == "WELFARE_CREDIT" && message != null && welfareId != null) {
            binding.cardButton.visibility = View.GONE
            binding.buttonViewHelper.visibility = View.VISIBLE
            binding.bottomGradientLayout.visibility = View.VISIBLE

            binding.welfareMessage.text = message
        } else {
            binding.bottomGradientLayout.visibility = View.GONE

            // Reversed API transactions hide the button, and the purchase list becomes INVISIBLE,
            // so it keeps its space in the layout.
            if (hasReversal == true && (args.transaction.type == "API_RECHARGE" || args.transaction.type == "API_PURCHASE")) {
                binding.cardButton.visibility = View.GONE
                binding.purchasesList.visibility = View.INVISIBLE
            } else if (discount == true && status != "DENIED" && welfareId == null && (hasReversal == false || hasReversal == null) && (isMicroMarket == false || isMicroMarket == null)) {
                binding.cardButton.text =
                    resources.getString(R.string.discover_offers_button)
                binding.effectivePaid.text = getString(R.string.amount_with_discount)
                binding.effectivePaid.visibility = View.VISIBLE
                binding.amountCharged.visibility = View.VISIBLE
            } else if (hasReversal != true && status != "DENIED" && welfareId == null) {
                if (isMicroMarket == true) {
                    binding.cardButton.text = resources.getString(R.string.new_purchase_fridge_button)
                } else if (take5) {
                    binding.cardButton.text =
                        resources.getString(R.string.break_button_text)
                } else if (!take5) {
                    binding.cardButton.visibility = View.GONE
                    binding.buttonViewHelper.visibility = View.VISIBLE
                    binding.effectivePaid.visibility = View.GONE
                    binding.amountCharged.visibility = View.GONE
                } else {
                    binding.cardButton.text =
                        resources.getString(R.string.break_button_text)
                    binding.effectivePaid.visibility = View.GONE
                    binding.amountCharged.visibility = View.GONE
                }
            } else {
                // Reached when the status is DENIED, when a welfare id is present without the
                // welfare-credit banner, or when hasReversal is true on a non-API type. For
                // non-API types, the click then goes to connectionNavigation.
                binding.cardButton.text =
                    resources.getString(R.string.denied_transaction_button)
            }
        }
    }

    private fun handleChip(status: String, chip: String) {
        // Non-denied statuses hide the chip and the charged rows, though handleAmountVisibility
        // may show those rows again afterwards.
        if (status != "DENIED") {
            binding.itemMessage.visibility = View.GONE
            binding.effectivePaid.visibility = View.GONE
            binding.amountCharged.visibility = View.GONE
        } else {
            binding.itemMessage.visibility = View.VISIBLE
            binding.itemMessage.text = chip
            binding.itemMessage.setBackgroundResource(R.drawable.round_red)
            binding.itemMessage.setTextColor(
                binding.itemMessage.resources.getColor(
                    R.color.red_error
                )
            )
        }
    }

    /**
     * Used for API transactions that carry a chip but no status, as chosen in setUpUi.
     */
    private fun handleReversalChip(chip: String) {
        binding.itemMessage.visibility = View.VISIBLE
        binding.itemMessage.text = chip
        binding.itemMessage.setBackgroundResource(R.drawable.round_yellow)
        binding.itemMessage.setTextColor(binding.itemMessage.resources.getColor(R.color.yellow))
    }

    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        // The view model converts the purchases and the list is reversed before submitting, so
        // rows appear in the opposite order to the stored list. toMutableList gives the adapter
        // its own copy.
        if (args.transaction.purchases != null) {
            val purchaseModelList =
                viewModel.convertList(args.transaction.purchases!!) as MutableList<PurchaseModel>
            purchaseModelList.reverse()
            adapter.submitItems(purchaseModelList.toMutableList())
            adapter.notifyDataSetChanged()
        }

        // The promo event closes the activity with result 147 for its caller to act on.
        viewModel.openPromo.observe(viewLifecycleOwner) {
            requireActivity().setResult(147)
            requireActivity().finish()
        }

        // The dialog's positive button opens the privacy-and-terms screen through
        // termsAndConditionClick.
        viewModel.openAuthDialog.observe(viewLifecycleOwner) {
            AlertDialogManager.showAdvDialog(
                requireActivity(),
                R.string.no_promo_for_you_title,
                R.string.no_promo_for_you_message,
                R.string.go_to_settings,
                { _, _ -> termsAndConditionClick() },
                null,
                null,
                null
            )
        }

        // The view model supplies the Intent or the permission array; these observers exist
        // because the launchers are registered in the fragment.
        viewModel.launchBleLauncherRequest.observe(viewLifecycleOwner) {
            bleLaucherRequest.launch(it)
        }

        viewModel.launchLocationPermissionRequest.observe(viewLifecycleOwner) {
            locationPermissionRequest.launch(it)
        }

        // The SCREEN_TYPE extra selects the tutorial content, and startTutorial opens booking once
        // it returns.
        viewModel.launchSlideTutorialActivity.observe(viewLifecycleOwner) {
            val intent = Intent(requireContext(), SlideTutorialActivity::class.java)
            intent.putExtra("SCREEN_TYPE", "TAKE5_TUTORIAL")
            startTutorial.launch(intent)
        }

        // The FROM_HISTORY extra marks where booking was opened from; its result is handled by
        // startTake5.
        viewModel.launchTake5.observe(viewLifecycleOwner) {
            val intent = Intent(activity, BreakBookingActivity::class.java)
            intent.putExtra("FROM_HISTORY", 1)
            startTake5.launch(intent)

        }


    }

    /**
     * Opens the privacy-and-terms screen only when a current wallet brand exists; without one,
     * nothing opens. The brand is added as an extra only if the stored terms for it are marked
     * accepted. use closes the Realm instance after the activity is started.
     */
    private fun termsAndConditionClick() {
        val intent = Intent(requireContext(), PrivacyAndTermsActivity::class.java)
            .apply {
                putExtra("ABOUT_INFO", true)
                val walletBrand = UserWalletDAO.getCurrentWalletBrand()
                if (walletBrand != null) {
                    Realm.getDefaultInstance().use { realm ->
                        val dao =
                            PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(
                                walletBrand,
                                realm
                            )
                        if (dao != null && dao.legalContentAccepted) {
                            putExtra("WALLET_BRAND", walletBrand)
                        }
                        startActivity(this)
                    }
                }
            }
    }

    private fun setupListeners() {
        // Back only acts when the host is NewTransactionHistoryActivity; in any other host, the
        // navigation icon does nothing.
        binding.toolbar.setNavigationOnClickListener {
            if (requireActivity() is NewTransactionHistoryActivity) {
                requireActivity().onBackPressed()
            }
        }

        binding.cardButton.setOnClickListener {
            // API_RECHARGE and API_PURCHASE always open credit recharge with request code 1, ahead
            // of any discount or status check.
            if (args.transaction.type == "API_RECHARGE" || args.transaction.type == "API_PURCHASE") {
                startActivityForResult(
                    Intent(requireActivity(), CreditRechargeActivity::class.java),
                    1
                )
            } else if (args.transaction.discount == true && args.transaction.status != "DENIED" && args.transaction.welfareServiceId == null && (args.transaction.hasReversal == false || args.transaction.hasReversal == null) && (args.transaction.isMicromarket == false || args.transaction.isMicromarket == null)) {
                viewModel.handleDiscountAndPromo()
            } else if (args.transaction.status != "DENIED" && args.transaction.welfareServiceId == null && args.transaction.hasReversal != true) {
                // Micromarket purchases just close the screen; other purchases go to break booking
                // or its tutorial, as the view model decides.
                if (args.transaction.isMicromarket == true) {
                    requireActivity().finish()
                } else {
                    viewModel.showTake5OrItsTutorial(requireActivity())
                }
            } else {
                // Every remaining case (denied, welfare-linked or reversed) is passed to the view
                // model's connection navigation.
                viewModel.connectionNavigation(requireContext(), requireActivity())
            }
        }

        // The welfare button opens the additional services screen through that activity's own
        // navigation intent.
        binding.welfareButton.setOnClickListener {
            startActivity(AdditionalServicesActivity.getNavigationIntent(requireActivity()))
        }
    }
}
