/*
 * Shows the detail of a welfare discount: a Compose card, a list of the card's services, expiry
 * text and a description, each filled from a view-model stream observed in observeViewModel. It
 * also carries a Bluetooth setup chain driven by three result launchers: the view model emits
 * intents or permission arrays, the fragment launches them, and each callback checks permissions
 * and the adapter state. Every branch of that chain ends in searchVM, goToConnectionActivity or
 * another launcher. The binding is only valid between onCreateView and onDestroyView, and all
 * observers are tied to the view lifecycle.
 */
package com.renrafen.vending.ui.additional_services.detail.discount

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
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.databinding.FragmentWelfareServiceDiscotunDetailBinding
import com.renrafen.vending.ui.additional_services.WelfareService
import com.renrafen.vending.ui.additional_services.adapter.AdditionalServiceAdapter
import com.renrafen.vending.ui.additional_services.common.composable.WelfareServiceDetailCard
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint
class WelfareServiceDiscountDetailFragment: Hilt_WelfareServiceDiscountDetailFragment() {
    private var _binding: FragmentWelfareServiceDiscotunDetailBinding? = null
    /**
     * Throws if read outside the view lifecycle, because _binding is only set from onCreateView
     * until onDestroyView.
     */
    private val binding get() = _binding!!

    private val viewModel: WelfareServiceDiscountDetailViewModel by viewModels()

    private val additionalServicesAdapter: AdditionalServiceAdapter by lazy {
        AdditionalServiceAdapter()
    }

    // This handles the result of the launched activity. Then Initiate next scan.
    private var bleLaucherRequest: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result != null) {
            // Any non-OK result, such as the user refusing to enable Bluetooth, falls through to
            // goToConnectionActivity with the same flags as the permission-missing case.
            if (result.resultCode == Activity.RESULT_OK) {
                if(viewModel.hasMultiplePermissions(requireContext())){
                    //se ho i permessi giusti passo avanti
                    viewModel.searchVM(requireContext(), requireActivity())
                } else {
                    viewModel.goToConnectionActivity(true, false, requireActivity())
                }
            } else {
                viewModel.goToConnectionActivity(true, false, requireActivity())
            }
        }
    }

    /**
     * The branch is decided only by the BLUETOOTH_SCAN entry; the BLUETOOTH_CONNECT answer is
     * requested but not read. A missing key gives null, which also counts as denied.
     */
    val requestMultiplePermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.BLUETOOTH_SCAN] == true) {
            //permessi dati
            if (viewModel.checkBlueToothStatus()) {
                viewModel.searchVM(requireContext(), requireActivity())
            } else {
                //bluetooth off
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                bleLaucherRequest.launch(enableBtIntent)
            }
        } else {
            //permessi NON dati
            viewModel.goToConnectionActivity(true, false, requireActivity())
        }
    }
    /**
     * The launchers are registered as property initializers, so registration happens while the
     * fragment is constructed, before it starts, which is what registerForActivityResult requires.
     */
    private var locationPermissionRequest: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // From Android 12 the runtime Bluetooth scan and connect permissions are needed too,
            // so they are requested through requestMultiplePermissions unless already held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!viewModel.hasNearDevicesPermission(requireContext())) {
                    requestMultiplePermissions.launch(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        )
                    )
                } else viewModel.searchVM(requireContext(), requireActivity())
            } else {
                // Below Android 12 there are no runtime Bluetooth permissions to ask for, so only
                // the adapter state decides between the connection activity and the enable
                // request.
                if (viewModel.checkBlueToothStatus()) {
                    viewModel.goToConnectionActivity(true, false, requireActivity())
                } else {
                    //bluetooth off
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    bleLaucherRequest.launch(enableBtIntent)
                }
            }
        } else {
            // With location denied the code still goes on. It takes the same adapter-state branch
            // as the pre-Android 12 case.
            if (viewModel.checkBlueToothStatus()) {
                viewModel.goToConnectionActivity(true, false, requireActivity())
            } else {
                //bluetooth off
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                bleLaucherRequest.launch(enableBtIntent)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentWelfareServiceDiscotunDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        initialize()
    }

    private fun initialize() {
        lifecycleScope.launch {
        }
    }

    /**
     * Observers are wired before setUpUi attaches click handlers, so the button's enabled state is
     * already bound when it becomes clickable.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
        initialize()
        setUpUi()
    }

    private fun observeViewModel() {
        super.observeViewModel(viewModel)

        // The view model emits the intent to start, and the result comes back through
        // bleLaucherRequest's callback above.
        viewModel.launchBleLauncherRequest.observe(viewLifecycleOwner) {
            bleLaucherRequest.launch(it)
        }

        // The emitted permission array is passed straight to the location launcher, whose callback
        // may chain into the Bluetooth launchers.
        viewModel.launchLocationPermissionRequest.observe(viewLifecycleOwner) {
            locationPermissionRequest.launch(it)
        }

        viewModel.activateButton.observe(viewLifecycleOwner) { shouldActivate ->
            binding.cardButton.isEnabled = shouldActivate
        }

        // popBackStack runs only when the event yields non-null content, so a re-delivered event
        // that returns null does not pop again.
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandledOrReturnNull()?.let {
                findNavController().popBackStack()
            }
        }

        // Each card update replaces the whole Compose content and rebuilds the service list from
        // welfareServiceMapping. A null mapping passes null to submitList.
        viewModel.updateCard.observe(viewLifecycleOwner) { updatedCard ->
            binding.card.setContent {
                WelfareServiceDetailCard(updatedCard)
            }
            additionalServicesAdapter.submitList(updatedCard.welfareServiceMapping?.map { service ->
                WelfareService(
                    welfareType = service.welfareType,
                    welfareProfileRemainingQuantity = service.welfareProfileRemainingQuantity,
                    welfareProfileRecurrenceDetails = service.welfareProfileRecurrenceDetails,
                    welfareProductCod = service.welfareProductCod,
                    welfareProductDes = service.welfareProductDes,
                    welfareProfileCumulative = service.welfareProfileCumulative,
                    welfareProfileDetail = service.welfareProfileDetail
                )
            })
            // The adapter is reassigned to the RecyclerView on every update, then a full refresh
            // is forced.
            binding.profiles.adapter = additionalServicesAdapter
            additionalServicesAdapter.notifyDataSetChanged()
        }

        // Showing the remaining time hides the expired-date view with INVISIBLE, which keeps its
        // layout space, and the expired observer below does the reverse.
        viewModel.expireDate.observe(viewLifecycleOwner) { expDate ->
            binding.expiredDate.visibility = View.INVISIBLE
            // The expiry value is inserted into the placeholder of the
            // welfare_service_details_expires_in format string.
            binding.expireTimeTitle.text = String.format(getString(R.string.welfare_service_details_expires_in), expDate)
        }

        viewModel.expiredDate.observe(viewLifecycleOwner) { expiredDate ->
            binding.expireTimeTitle.visibility = View.INVISIBLE
            binding.expiredDate.text = String.format(getString(R.string.welfare_service_details_expired_date), expiredDate)
        }

        viewModel.messageText.observe(viewLifecycleOwner) { messageText ->
            binding.howItWorksDescription.text = messageText
        }

    }

    private fun setUpUi() {
        binding.toolbar.setNavigationOnClickListener {
            findNavController().popBackStack()
        }

        // The button's enabled state follows activateButton. A click hands off to the view model,
        // which receives the context and the activity for the connection step.
        binding.cardButton.setOnClickListener {
            viewModel.connectionNavigation(requireContext(), requireActivity())
        }
    }
}
