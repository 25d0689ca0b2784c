/*
 * Shows one welfare service profile, whose id comes from the navigation arguments, and starts a
 * Bluetooth connection flow from it. The view model is asked to load the profile when the view is
 * created and again on every resume, and results come back through LiveData observers. The
 * updateCard observer draws a Compose card and fills the profile list. It also picks the profile's
 * welfare type, which decides whether the action button opens the gift card activity or starts
 * connecting. The connection flow chains activity-result launchers: location permission, then
 * nearby-device permissions on Android 12+, then the enable-Bluetooth request. Each launcher falls
 * back to goToConnectionActivity(true, false, ...) when a step is refused.
 */
package com.renrafen.vending.ui.additional_services.common.controlled_vends

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentControlledVendsBinding
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.ui.additional_services.WelfareService
import com.renrafen.vending.ui.additional_services.adapter.AdditionalServiceAdapter
import com.renrafen.vending.ui.additional_services.common.composable.WelfareServiceDetailCard
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.gift_card.GiftCardActivity
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class ControlledVendsFragment : Hilt_ControlledVendsFragment(){
    private var _binding: FragmentControlledVendsBinding? = null
    /**
     * Throws if read outside the window from onCreateView to onDestroyView, so observers must be
     * tied to viewLifecycleOwner.
     */
    private val binding get() = _binding!!

    private val viewModel: ControlledVendsViewModel by viewModels()

    private val additionalServicesAdapter by lazy { AdditionalServiceAdapter() }

    private val args: ControlledVendsFragmentArgs by navArgs()

    /**
     * Handles the answer to the system enable-Bluetooth prompt. If Bluetooth was enabled and the
     * view model reports the permissions it needs, searchVM runs; otherwise the connection
     * activity opens instead.
     */
    private var bleLaucherRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            it?.let {
                if (it.resultCode == Activity.RESULT_OK) {
                    if (!viewModel.hasMultiplePermissions(requireContext())) viewModel.goToConnectionActivity(
                        true, false,
                        requireActivity()
                    )
                    else {
                        viewModel.searchVM(requireContext(), requireActivity())
                    }
                } else viewModel.goToConnectionActivity(true,false, requireActivity())
            }
        }

    /**
     * Only the BLUETOOTH_SCAN result decides the branch; a missing entry counts as denied through
     * the elvis default, and BLUETOOTH_CONNECT is not examined.
     */
    val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Handle Permission granted/rejected
            if (permissions[Manifest.permission.BLUETOOTH_SCAN]
                    ?: false
            ) {
                if (viewModel.checkBlueToothStatus()) viewModel.searchVM(
                    requireContext(),
                    requireActivity()
                )
                else {
                    val enableBtIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(enableBtIntent)
                }
            } else viewModel.goToConnectionActivity(true,false, requireActivity())
        }

    /**
     * Handles the location permission answer pushed by launchLocationPermissionRequest.
     */
    private var locationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            // Handle Permission granted/rejected
            if (permissions[Manifest.permission.ACCESS_FINE_LOCATION]
                    ?: false
            ) {
                // From Android 12 (S) on, scanning also needs the nearby-device permissions, so
                // they are requested first unless already held.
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
                    // Before Android 12, with Bluetooth already on, this path opens the connection
                    // activity rather than calling searchVM.
                    if (viewModel.checkBlueToothStatus()) viewModel.goToConnectionActivity(
                        true, false,
                        requireActivity()
                    ) else {
                        val enableBtIntent =
                            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        bleLaucherRequest.launch(enableBtIntent)
                    }
                }
            } else {
                // A denied location permission takes the same path on every Android version:
                // connection activity if Bluetooth is on, otherwise ask to enable it.
                if (viewModel.checkBlueToothStatus()) viewModel.goToConnectionActivity(
                    true, false,
                    requireActivity()
                )
                else {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(enableBtIntent)
                }
            }

        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentControlledVendsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment, which can outlive its view, does not keep the
        // destroyed view tree alive.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Because onViewCreated also calls initialize, init runs twice when the fragment first
        // appears, and again on every later resume.
        initialize()
    }

    private fun initialize(){
        // Uses the fragment's lifecycleScope, not the view's, so the load can continue while the
        // view is being recreated.
        lifecycleScope.launch {
            viewModel.init(args.welfareServiceProfileId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
        initialize()
        setUpUi()
    }

    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        // The view model decides when a launcher is needed and supplies its input, an Intent here
        // and a permission array below. Launching must happen in the fragment because the
        // launchers are registered there.
        viewModel.launchBleLauncherRequest.observe(viewLifecycleOwner) {
            bleLaucherRequest.launch(it)
        }

        viewModel.launchLocationPermissionRequest.observe(viewLifecycleOwner) {
            locationPermissionRequest.launch(it)
        }

        // Either this observer or updateCard can set the enabled state last, so the most recent
        // emission wins.
        viewModel.activateButton.observe(viewLifecycleOwner){
            binding.cardButton.isEnabled = it
        }

        // The event is consumed once, so a re-subscribed observer after a configuration change
        // does not pop the back stack again.
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let{
                findNavController().popBackStack()
            }
        }

        viewModel.updateCard.observe(viewLifecycleOwner){ controlledVendsResponse ->
            binding.card.setContent {
                WelfareServiceDetailCard(controlledVendsResponse)
            }
            // Example: with mappings [FREE_VEND, FREE_VEND] flagged homogeneous, the first one's
            // type, FREE_VEND, is used. Mixed mappings defer to getPredominantServiceMapping. A
            // null type hides the button.
            val welfareType = if (controlledVendsResponse.areServiceMappingHomogeneous) {
                controlledVendsResponse.welfareServiceMapping?.firstOrNull()?.welfareType
            } else controlledVendsResponse.getPredominantServiceMapping()?.welfareType
            welfareType?.let {
                // Both WELFARE_CARD and WELFARE_OTP get the gift card button. Any other type goes
                // to configureConnectionButton, which shows the button for only four known types.
                when (it) {
                    "WELFARE_CARD"-> {
                        configureWelfareButton(controlledVendsResponse.expired, controlledVendsResponse.welfareActionButtonEnabled)
                    }
                    "WELFARE_OTP" -> {
                        configureWelfareButton(controlledVendsResponse.expired, controlledVendsResponse.welfareActionButtonEnabled)
                    }
                    else -> configureConnectionButton(it, controlledVendsResponse.welfareActionButtonEnabled)
                }
            } ?:  run {binding.cardButton.visibility = View.GONE}
            controlledVendsResponse?.welfareServiceMapping?.let{
                // An empty list skips the update entirely, so the list shown before stays in
                // place.
                if(it.isNotEmpty()) {
                    val welfareServiceList = it.map { WelfareService(it.welfareType, it.welfareProfileRemainingQuantity, it.welfareProfileRecurrenceDetails,  it.welfareProductCod,it.welfareProductDes, it.welfareProfileCumulative, it.welfareProfileDetail) }

                    // Keeps a mapping only if it has something to display. For example, an entry
                    // with an empty description and null quantity, recurrence and detail is
                    // dropped.
                    additionalServicesAdapter.submitList(welfareServiceList.filter { !it.welfareProductDes.isNullOrEmpty() || it.welfareProfileRemainingQuantity != null || it.welfareProfileRecurrenceDetails != null || it.welfareProfileDetail != null })
                    // The adapter is reattached on every update, and notifyDataSetChanged forces a
                    // full redraw after submitList.
                    binding.profiles.adapter = additionalServicesAdapter
                    additionalServicesAdapter.notifyDataSetChanged()
                }
            }
        }

        viewModel.expireDate.observe(viewLifecycleOwner){
            // The expire and expired observers each hide the other text with INVISIBLE, which
            // keeps its layout space, and fill their own.
            binding.expiredDate.visibility = View.INVISIBLE
            binding.expireTimeTitle.text = String.format(getString(R.string.welfare_service_details_expires_in), it)
        }

        viewModel.expiredDate.observe(viewLifecycleOwner){
            binding.expireTimeTitle.visibility = View.INVISIBLE
            binding.expiredDate.text = String.format(getString(R.string.welfare_service_details_expired_date), it)
        }

        viewModel.messageText.observe(viewLifecycleOwner){
            binding.howItWorksDescription.text = it
        }
    }

    /**
     * The button is shown whenever expired is non-null, whether true or false; only a null hides
     * it. A null enabled value leaves it disabled.
     */
    private fun configureWelfareButton(expired: Boolean?, enabled: Boolean? = false){
       expired?.let {
           binding.cardButton.text = getString(R.string.welfare_service_detail_choose_gift_card_button)
           binding.cardButton.setOnClickListener {
               // Started on the activity, so the result reaches the activity's result handling
               // under GIFT_CARD_SECTION, not this fragment.
               requireActivity().startActivityForResult(
                   Intent(
                       requireActivity(),
                       GiftCardActivity::class.java
                   ), MainPageActivity.GIFT_CARD_SECTION
               )
           }
           binding.cardButton.visibility = View.VISIBLE
           binding.cardButton.isEnabled = enabled ?: false
       } ?: run {
           binding.cardButton.visibility = View.GONE
       }
    }

    /**
     * The click handler is set for every type, but the button is visible only for the four listed
     * types. It is enabled only when buttonEnabled is exactly true.
     */
    private fun configureConnectionButton(type: String, buttonEnabled: Boolean?){
        binding.cardButton.text = getString(R.string.homepage_connect)
        binding.cardButton.setOnClickListener {
            viewModel.connectionNavigation(requireContext(), requireActivity())
        }
        when (type) {
            "FREE_VEND", "WELFARE_CREDIT", "FREE_VEND_SUBSCRIPTION", "DISCOUNT" -> {
                binding.cardButton.visibility = View.VISIBLE
                binding.cardButton.isEnabled = buttonEnabled == true
            }
            else -> {
                binding.cardButton.visibility = View.GONE
            }
        }
    }

    private fun setUpUi(){
        binding.toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }
    }

}
