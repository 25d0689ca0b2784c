/*
 * Shows the detail screen of a free-vend welfare service and runs the permission and Bluetooth
 * steps that come before connecting to a vending machine. The view model publishes card data,
 * dates, message text and button state as LiveData; the fragment observes them against the view
 * lifecycle and renders them, mapping child services into a list adapter. The card button hands
 * control to the view model, whose launch LiveData asks the fragment to start a location
 * permission request or a Bluetooth enable intent. The three result launchers chain into one
 * another and each path ends in searchVM or goToConnectionActivity.
 */
package com.renrafen.vending.ui.additional_services.detail.free_vend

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
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentWelfareServiceFreeVendDetailBinding
import com.renrafen.vending.ui.additional_services.WelfareService
import com.renrafen.vending.ui.additional_services.adapter.AdditionalServiceAdapter
import com.renrafen.vending.ui.additional_services.common.composable.WelfareServiceDetailCardFreeVend
import com.renrafen.vending.ui.utils.Event
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class WelfareServiceFreeVendDetailFragment : Hilt_WelfareServiceFreeVendDetailFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no view hierarchy
     * while its view is gone.
     */
    private var _binding: FragmentWelfareServiceFreeVendDetailBinding? = null
    private val viewModel: WelfareServiceFreeVendDetailViewModel by viewModels()
    val closeNavigation by lazy { MutableLiveData<Event<Unit>>() }
    val messageText by lazy { MutableLiveData<String>() }
    val expireDate by lazy { MutableLiveData<String>() }
    val expiredDate by lazy { MutableLiveData<String>() }
    val profileName by lazy { MutableLiveData<String>() }
    val profileIconUrl by lazy { MutableLiveData<String>() }
    /**
     * Created once per fragment instance, so it outlives view recreation and is attached again to
     * the new list in the updateCard observer.
     */
    private val additionalServicesAdapter by lazy { AdditionalServiceAdapter() }

    /**
     * Receives the result of the system dialog that asks to turn Bluetooth on. If the user
     * declines, the flow still goes on to the connection activity instead of stopping.
     */
    private val bleLaucherRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it == null) return@registerForActivityResult
            if (it.resultCode == Activity.RESULT_OK) {
                // With Bluetooth on, the search runs only when hasMultiplePermissions is true;
                // otherwise the connection activity is opened.
                if (!viewModel.hasMultiplePermissions(requireContext())) {
                    viewModel.goToConnectionActivity(
                        isFromHome = true,
                        isFacilitaryManager = false,
                        activity = requireActivity()
                    )
                } else {
                    viewModel.searchVM(
                        context = requireContext(),
                        activity = requireActivity()
                    )
                }
            } else {
                viewModel.goToConnectionActivity(
                    isFromHome = true,
                    isFacilitaryManager = false,
                    activity = requireActivity()
                )
            }
        }

    /**
     * Only BLUETOOTH_SCAN decides the branch; BLUETOOTH_CONNECT is requested alongside but its
     * grant is not checked. A missing key gives null, which counts as denied.
     */
    val requestMultiplePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[android.Manifest.permission.BLUETOOTH_SCAN] == true) {
            // If the adapter is off, the enable dialog is shown and bleLaucherRequest continues
            // the flow.
            when (viewModel.checkBlueToothStatus()) {
                true -> {
                    viewModel.searchVM(
                        context = requireContext(),
                        activity = requireActivity()
                    )
                }

                false -> {
                    val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(enableBluetoothIntent)
                }
            }
        } else {
            viewModel.goToConnectionActivity(
                isFromHome = true,
                isFacilitaryManager = false,
                activity = requireActivity()
            )
        }
    }

    /**
     * Handles the location permission result. A granted fine location leads, on Android 12 and
     * newer, to the nearby-devices check; on older versions it leads straight to the Bluetooth
     * state check.
     */
    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        when {
            permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true -> {
                // Android 12 (API 31) is where BLUETOOTH_SCAN and BLUETOOTH_CONNECT became runtime
                // permissions, so only those versions request them here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!viewModel.hasNearDevicesPermission(requireContext())) {
                        requestMultiplePermissions.launch(
                            arrayOf(
                                android.Manifest.permission.BLUETOOTH_SCAN,
                                android.Manifest.permission.BLUETOOTH_CONNECT
                            )
                        )
                    } else {
                        // Both nearby permissions already held, so the search can start at once.
                        viewModel.searchVM(
                            context = requireContext(),
                            activity = requireActivity()
                        )
                    }
                } else {
                    // Below Android 12, with Bluetooth already on, the connection activity opens
                    // rather than searchVM.
                    when (viewModel.checkBlueToothStatus()) {
                        true -> {
                            viewModel.goToConnectionActivity(
                                isFromHome = true,
                                isFacilitaryManager = false,
                                activity = requireActivity()
                            )
                        }

                        false -> {
                            val enableBluetoothIntent =
                                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            bleLaucherRequest.launch(enableBluetoothIntent)
                        }
                    }
                }
            }

            else -> {
                // Denied location does not end the flow; it takes the same Bluetooth check as the
                // pre-Android 12 branch.
                when (viewModel.checkBlueToothStatus()) {
                    true -> {
                        viewModel.goToConnectionActivity(
                            isFromHome = true,
                            isFacilitaryManager = false,
                            activity = requireActivity()
                        )
                    }

                    false -> {
                        val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        bleLaucherRequest.launch(enableBluetoothIntent)
                    }
                }
            }
        }


    }

    /**
     * Throws NullPointerException if used between onDestroyView and the next onCreateView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root itself.
        _binding = FragmentWelfareServiceFreeVendDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so on first display it runs twice: once from onViewCreated and
        // once here.
        initialize()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpUi()
        initialize()
        // Observers use viewLifecycleOwner, so they are removed with the view and registered fresh
        // on recreation without duplicates.
        observeViewModel()
    }

    private fun observeViewModel() {
        super.observeViewModel(
            viewModel = viewModel,
        )
        // The launchers belong to the fragment, so the view model sends the intent or permission
        // array and the fragment starts it.
        viewModel.launchBleLauncherRequest.observe(viewLifecycleOwner) { intent ->
            bleLaucherRequest.launch(intent)
        }
        viewModel.launchLocationPermissionRequest.observe(viewLifecycleOwner) { permissions ->
            locationPermissionRequest.launch(permissions)
        }
        // The back stack is popped only when getContentIfNotHandledOrReturnNull returns a non-null
        // value.
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                findNavController().popBackStack()
            }
        }
        viewModel.activateButton.observe(viewLifecycleOwner) {
            binding.cardButton.isEnabled = it
        }
        // Whichever date arrives hides the other date view; neither observer makes a view visible
        // again.
        viewModel.expireDate.observe(viewLifecycleOwner) {
            binding.expiredDate.visibility = View.INVISIBLE
            // The date string fills the placeholder in the localized template.
            binding.expireTimeTitle.text =
                String.format(getString(R.string.welfare_service_details_expires_in), it)
        }
        viewModel.expiredDate.observe(viewLifecycleOwner) {
            binding.expireTimeTitle.visibility = View.INVISIBLE
            binding.expiredDate.text =
                String.format(getString(R.string.welfare_service_details_expired_date), it)
        }
        viewModel.messageText.observe(viewLifecycleOwner) {
            binding.howItWorksDescription.text = it
        }

        // Each update replaces the Compose content of the card with a new
        // WelfareServiceDetailCardFreeVend for the latest response.
        viewModel.updateCard.observe(viewLifecycleOwner) { welfareResponse ->
            binding.card.setContent { WelfareServiceDetailCardFreeVend(welfareResponse) }
            // A null welfareServiceMapping submits null and empties the list; otherwise each child
            // is copied field by field into a WelfareService.
            additionalServicesAdapter.submitList(welfareResponse.welfareServiceMapping?.map { childWelfareService ->
                WelfareService(
                    welfareType = childWelfareService.welfareType,
                    welfareProfileRemainingQuantity = childWelfareService.welfareProfileRemainingQuantity,
                    welfareProfileRecurrenceDetails = childWelfareService.welfareProfileRecurrenceDetails,
                    welfareProductCod = childWelfareService.welfareProductCod,
                    welfareProductDes = childWelfareService.welfareProductDes,
                    welfareProfileCumulative = childWelfareService.welfareProfileCumulative,
                    welfareProfileDetail = childWelfareService.welfareProfileDetail
                )
            })
            // Set again on each update because the list view is new after view recreation while
            // the adapter is not.
            binding.profiles.adapter = additionalServicesAdapter
            // Forces a full rebind of every row after the submission.
            additionalServicesAdapter.notifyDataSetChanged()
        }
    }

    private fun setUpUi() {
        binding.cardButton.setOnClickListener {
            // Starts the connection flow in the view model, passing the context and activity it
            // uses.
            viewModel.connectionNavigation(requireContext(), requireActivity())
        }
        binding.toolbar.setNavigationOnClickListener {
            // Leaves the screen the same way the closeNavigation event does.
            findNavController().popBackStack()
        }
    }

    private fun initialize() {

    }

}
