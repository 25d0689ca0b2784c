/*
 * Shows one promotion's details, sent by NewPromoDetailsViewModel, and an action button that leads
 * either to credit recharge or to a vending-machine connection flow. Each onResume asks the view
 * model to initialize, and the view model answers through the setPage event, whose observer fills
 * the title, validity text, Compose card, office chips, description and button. Clicking the
 * button sets toHome, so the next onResume pops straight back to the home page instead of
 * reloading. The three result launchers chain location permission, nearby-device permission and
 * Bluetooth enabling, and each path ends in searchVM or goToConnectionActivity.
 */
package com.renrafen.vending.ui.new_promo_page.promo_detail_page

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.NewPromoDetailsFragmentBinding
import com.renrafen.vending.manager.runtimepermissions.RuntimePermissionManager
import com.renrafen.vending.ui.activity.CreditRechargeActivity
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.ViewUtil
import com.renrafen.vending.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class NewPromoDetailsFragment: Hilt_NewPromoDetailsFragment() {

    private var _binding: NewPromoDetailsFragmentBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!
    private val viewModel: NewPromoDetailsViewModel by viewModels()

    /**
     * Set just before leaving to another screen; once true, every later onResume of this instance
     * pops to homePage instead of calling initialize.
     */
    private var toHome = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with the fragment as lifecycle owner, so the callback is removed with it;
        // while active it replaces the default back action with a nav-stack pop.
        val callback = object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { findNavController().popBackStack() } }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = NewPromoDetailsFragmentBinding.inflate(inflater, container, false)
        ViewUtil.enableDisableTouchInView(requireActivity(), true)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the binding does not outlive the view.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // The early return skips initialize, so a page that is being left is not reloaded.
        if(toHome){
            findNavController().popBackStack(R.id.homePage, false)
            return
        }
        // Runs on every resume, not only on first creation, so the page data is requested again
        // each time the fragment returns to the foreground.
        initialize()
    }

    private fun setupListeners() {
        binding.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }
    }

    /**
     * Launched in the fragment's lifecycleScope, so the call is cancelled when the fragment is
     * destroyed.
     */
    private fun initialize() = lifecycleScope.launch { viewModel.initialize() }

    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        viewModel.closeNavigation.observe(viewLifecycleOwner) {
            // The event wrapper yields content only once; if LiveData redelivers the value after
            // the view is recreated, it returns null and nothing happens.
            it.getContentIfNotHandledOrReturnNull()?.let { requireActivity().onBackPressed() }
        }
        viewModel.launchBleLauncherRequest.observe(viewLifecycleOwner) { bleLaucherRequest.launch(it) }
        // The activity and request code 4 are passed along with the permission list that the view
        // model emitted.
        viewModel.launchLocationPermissionRequest.observe(viewLifecycleOwner) { RuntimePermissionManager.requestPermissions(it, requireActivity(), 4) }
        viewModel.setPage.observe(viewLifecycleOwner) {
            // One-shot content as well: a redelivered page event is ignored, and the resume-time
            // initialize supplies fresh data.
            val element = it.getContentIfNotHandledOrReturnNull()
            element?.let { promoModel ->

                if(promoModel.promoTitle != null) binding.title.text = promoModel.promoTitle
                else binding.title.text = getString(R.string.new_promo_details_page_title_text)


                // A null isExpired counts as not expired. Example: not expired with both times
                // gives the from/to text; not expired with only an expire time gives the
                // expires-in text; isExpired true with an expire time gives the expired-date text;
                // anything else hides the line.
                if (promoModel.isExpired != true && promoModel.promoExpireTime != null && promoModel.promoStartTime != null) {
                    binding.expireTimeTitle.text = String.format(getString(R.string.new_promo_details_page_valid_from_to_text), FormatUtil.formatExpireDateForPromo(promoModel.promoStartTime, context), FormatUtil.formatExpireDateForPromo(promoModel.promoExpireTime, context))
                }else if(promoModel.isExpired != true && promoModel.promoExpireTime != null){
                    binding.expireTimeTitle.text = String.format(getString(R.string.welfare_service_details_expires_in), FormatUtil.formatExpireDateForPromo(promoModel.promoExpireTime, context))
                }else if(promoModel.isExpired == true && promoModel.promoExpireTime != null){
                    binding.expireTimeTitle.text = String.format(getString(R.string.welfare_service_details_expired_date), FormatUtil.formatExpireDateForPromo(promoModel.promoExpireTime, context))
                }
                else {
                    binding.expireTimeTitle.visibility = View.GONE
                }

                // The card is drawn with Compose inside the binding's compose view, using the
                // whole promo model.
                binding.card.setContent {PromoDetailsCard(promoModel)}

                // A null or empty office list leaves the chips view without content.
                if(!promoModel.promoOffices.isNullOrEmpty()){
                    binding.officeChips.setContent { setPromoChipsOffice(promoModel.promoOffices) }
                }

                // With a null description, both how-it-works views keep whatever visibility the
                // layout gives them.
                if(promoModel.promoDescription != null){
                    // Non-discount promos show their own description, while DISCOUNT and
                    // DISCOUNT_DETAIL show a fixed explanatory string, though only when some
                    // description is present.
                    if(promoModel.promoType != "DISCOUNT_DETAIL" && promoModel.promoType != "DISCOUNT"){
                        binding.howItWorks.visibility = View.VISIBLE
                        binding.howItWorksDescription.visibility = View.VISIBLE
                        binding.howItWorksDescription.text = promoModel.promoDescription
                    }else if(promoModel.promoType == "DISCOUNT_DETAIL" || promoModel.promoType == "DISCOUNT"){
                        binding.howItWorks.visibility = View.VISIBLE
                        binding.howItWorksDescription.visibility = View.VISIBLE
                        binding.howItWorksDescription.text = getText(R.string.new_promo_details_page_discount_how_it_works)
                    }else{
                        binding.howItWorks.visibility = View.GONE
                        binding.howItWorksDescription.visibility = View.GONE
                    }
                }

                // Without both the usable flag and the type, the button is left exactly as the
                // layout defines it.
                if(promoModel.promoIsUsable != null && promoModel.promoType != null){
                    setButtonBehaviour(promoModel.promoType, promoModel.promoAmount, promoModel.promoIsUsable)
                }
            }
        }
    }

    /**
     * Types outside both groups leave the button unchanged. When active is false the button is
     * shown with its label, but it gets no listener and isEnabled is not set here.
     */
    private fun setButtonBehaviour(type:String, rewardAmount: Double? = null, active: Boolean){
        when(type){
            "SCHEDULED_FIRST_RECHARGE", "SCHEDULED_NEXT_RECHARGE", "REWARD_PAYPAL" -> {
                binding.detailsButton.visibility = View.VISIBLE
                binding.detailsButton.text = getText(R.string.credit_recharge)
                if (active){
                    binding.detailsButton.isEnabled = true
                    binding.detailsButton.setOnClickListener {
                        // Marked before starting the recharge activity so that coming back lands
                        // on the home page.
                        toHome = true
                        val intent = Intent(requireActivity(), CreditRechargeActivity::class.java)
                        // The reward is truncated to an Int, so 10.9 is sent as a preset of 10,
                        // and no extra is added when the amount is null.
                        rewardAmount?.let { intent.putExtra("CREDIT_PACK_PRESET", it.toInt()) }
                        startActivity(intent)
                    }
                }
            }
            "DISCOUNT_DETAIL", "DISCOUNT", "REWARD_WALLET", "REWARD_PURCHASE", "COMBO", "SCHEDULED_BIRTHDAY" -> {
                binding.detailsButton.visibility = View.VISIBLE
                binding.detailsButton.text = getText(R.string.homepage_connect)
                if (active) {
                    binding.detailsButton.isEnabled = true
                    binding.detailsButton.setOnClickListener {
                        // Same return-to-home marker, set before the view model starts the
                        // connection navigation.
                        toHome = true
                        viewModel.connectionNavigation(requireContext(), requireActivity())
                    }
                }
            }

        }
    }

    /**
     * Multiple Permission Launcher obj
     */
    val requestMultiplePermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()){ permissions ->
        when {
            // Only the BLUETOOTH_SCAN grant is checked; the BLUETOOTH_CONNECT result does not
            // affect the branch, and a denied scan permission falls through to the connection
            // activity.
            permissions[Manifest.permission.BLUETOOTH_SCAN] == true -> {
                // checked if BT is active
                if (viewModel.checkBlueToothStatus()) {
                    // search the vending machine
                    val context = requireContext()
                    // Permission granted and Bluetooth already on, so the machine search starts
                    // directly.
                    viewModel.searchVM(context, requireActivity())
                } else {
                    // requesting BLE activation to user
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Bluetooth is off, so the system enable dialog opens and its result continues
                    // in bleLaucherRequest.
                    bleLaucherRequest.launch(enableBtIntent)
                }
            }
            else -> viewModel.goToConnectionActivity(true, false, requireActivity())
        }
    }

    /**
     * Launcher for location permission
     */
    private val locationPermissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()){ result ->
        when {
            // Location granted. On Android 12 (S) and later the nearby-devices permissions are
            // separate runtime permissions and may still be missing, so they are checked next.
            result[Manifest.permission.ACCESS_FINE_LOCATION] == true -> {
                // if granted, ask android near devices permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!viewModel.hasNearDevicesPermission(requireContext())) {
                        // near devices permission missing: request it
                        requestMultiplePermissions.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
                    }else {
                        // if permission was already given, search the vending machine
                        val context = requireContext()
                        viewModel.searchVM(context, requireActivity())
                    }
                } else if (viewModel.checkBlueToothStatus()) {
                    // Below S with Bluetooth on, this path opens the connection activity rather
                    // than calling searchVM.
                    viewModel.goToConnectionActivity(true, false, requireActivity())
                } else {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(enableBtIntent)
                }
            }
            else -> {
                // location permission not granted
                if (viewModel.checkBlueToothStatus()) {
                    // Without location permission, Bluetooth status alone decides between the
                    // connection activity and the enable request.
                    viewModel.goToConnectionActivity(true, false, requireActivity())
                }else{
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(enableBtIntent)
                }
            }
        }
    }

    /**
     * Bluetooth enable request launcher
     */
    private val bleLaucherRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        // The result object is checked for null before its result code is read.
        if(it!= null){
            if(it.resultCode == Activity.RESULT_OK){
                // Bluetooth is now on, but a search needs the runtime permissions as well; without
                // them the flow goes to the connection activity.
                if (!viewModel.hasMultiplePermissions(requireContext())) {
                    // permissions missing: go to the connection activity
                    viewModel.goToConnectionActivity(true, false, requireActivity())
                } else {
                    // permissions given: search the vending machine
                    val context = requireContext()
                    viewModel.searchVM(context, requireActivity())
                }
            }else{
                // The user declined or cancelled enabling Bluetooth, and the connection activity
                // takes over with the same arguments as the other fallbacks.
                viewModel.goToConnectionActivity(true, false, requireActivity())
            }
        }
    }

    companion object

}
