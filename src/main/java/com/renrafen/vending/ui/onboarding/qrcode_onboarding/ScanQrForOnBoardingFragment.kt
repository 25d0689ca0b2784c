/*
 * Binds the LiveData of ScanQrForOnBoardingViewModel to the scanner's views and navigation: the
 * view model decides each step and the fragment carries it out. Creating the view calls
 * initialize. A camera permission request comes back as an event, and the answer either runs
 * initialize again or sends CAMERA to the rationale channel. Once the camera provider is
 * published, BarcodeCamera feeds decoded codes into barcodeChannel, and the view model answers
 * with callPrivacyPolicy, whose triple becomes the privacy step's arguments. The close button and
 * system back both go to backPressed, and closeNavigation pops the back stack.
 */
package com.renrafen.vending.ui.onboarding.qrcode_onboarding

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
import androidx.navigation.fragment.findNavController
import camera.BarcodeCamera
import com.renrafen.vending.R
import com.renrafen.vending.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint

/**
 * The onboarding's code scanner, driven by ScanQrForOnBoardingViewModel: once the camera is
 * allowed and CameraX is ready it reads the sale point's code, whose wallet the view model saves,
 * and leads to that wallet's privacy step; close and back return to the wallet step.
 */
@AndroidEntryPoint(BaseFragment::class)
class ScanQrForOnBoardingFragment : Hilt_ScanQrForOnBoardingFragment() {

    private val viewModel: ScanQrForOnBoardingViewModel by viewModels()
    /** The privacy step last led to, which the view model hands again to a view made anew on the way back. */
    private var handled: Triple<String?, String?, String?>? = null
    /**
     * Registered at construction, as the Activity Result API requires.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.initialize() else viewModel.permissionRationaleChannel.trySend(android.Manifest.permission.CAMERA)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan_qrcode, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel(viewModel)
        viewModel.run {
            // An Event hands out its content only once, so an event delivered again after the view
            // is recreated does not launch the request a second time.
            checkPermission.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { permissionRequest.launch(it) } }
            appSettingsNavigation.observe(viewLifecycleOwner) { event ->
                event.contentIfNotHandledOrReturnNull?.let {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
                }
            }
            // The provider value is not read; its arrival only signals that the camera can be
            // bound, and it is bound to the view's lifecycle so it closes with the view.
            cameraProviderLiveData.observe(viewLifecycleOwner) { BarcodeCamera.open(viewLifecycleOwner, barcodeChannel) }
            closeVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.scanQrClose).isVisible = it }
            overlayBoxVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.scanQrOverlay).isVisible = it }
            loadingVisible.observe(viewLifecycleOwner) { ViewCompat.requireViewById<View>(view, R.id.scanQrLoading).isVisible = it }
            callPrivacyPolicy.observe(viewLifecycleOwner) {
                // Compared by reference, not by content: the fragment instance outlives its view,
                // and LiveData hands its last value to the new view's observer, so only a new
                // triple navigates.
                if (it === handled) return@observe
                handled = it
                // The triple holds name, brand and code in that order; name becomes walletBrand,
                // brand becomes walletId and code becomes wsBarcode.
                val (name, brand, code) = it
                findNavController().navigate(R.id.salePointPrivacyPolicyDestination, bundleOf("walletBrand" to name, "walletId" to brand,
                    "wsBarcode" to code, "isFromCallfriendDirection" to false, "notFromOnboarding" to false))
            }
            closeNavigation.observe(viewLifecycleOwner) { event -> event.contentIfNotHandledOrReturnNull?.let { findNavController().popBackStack() } }
        }
        ViewCompat.requireViewById<View>(view, R.id.scanQrClose).setOnClickListener { viewModel.backPressed() }
        // Tied to viewLifecycleOwner, so the callback is removed with the view and does not pile
        // up over recreations.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.backPressed()
        })
        // Runs on every view creation, so coming back from the privacy step starts the scan flow
        // again.
        viewModel.initialize()
    }
}
