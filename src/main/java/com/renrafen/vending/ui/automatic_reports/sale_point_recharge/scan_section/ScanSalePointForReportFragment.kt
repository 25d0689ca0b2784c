/*
 * Drives the scan step from the view model. onViewCreated binds the animation, the texts, the
 * retry button and the machine list to its LiveData, and then starts the first scan. Each scan
 * calls initialize in the lifecycle scope. The retry button and a permission request whose needed
 * results are granted start another scan. The found field mirrors the list adapter, so a tapped
 * position maps back to the machine whose Bluetooth address goes to onVmClicked with the
 * navigation args.
 */
package com.renrafen.vending.ui.automatic_reports.sale_point_recharge.scan_section

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.airbnb.lottie.LottieAnimationView
import com.renrafen.vending.R
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.ui.automatic_reports.showReportSent
import com.renrafen.vending.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The credit problem's second step: the machines nearby that the view model's scan finds, and the
 * one the user taps, about which the ticket is sent with the form's amount, time and notes. Missing
 * permissions are asked for; with Bluetooth, location or the network off the step says so and
 * offers to scan again.
 */
@AndroidEntryPoint(BaseFragment::class)
class ScanSalePointForReportFragment : Hilt_ScanSalePointForReportFragment() {

    private val viewModel: ScanSalePointForReportViewModel by viewModels()
    private val args: ScanSalePointForReportFragmentArgs by navArgs()
    /**
     * Created in onViewCreated. It holds the display names in the same order as found.
     */
    private lateinit var machines: ArrayAdapter<String>
    /**
     * Replaced in show together with the adapter contents, so a position means the same machine in
     * both.
     */
    private var found = emptyList<VendingMachine>()

    /**
     * Before Android 12 (S) only the fine location result counts, because the Bluetooth scan and
     * connect permissions are runtime permissions only from S on. From S on, every requested
     * permission must be granted. Example: on API 30 with location granted and the Bluetooth
     * results reported as not granted, the filter keeps only location, so the scan starts again.
     * Any other outcome does nothing.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.filterKeys { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S || it == Manifest.permission.ACCESS_FINE_LOCATION }.values.all { it }) scan()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_scan_sale_point_for_report, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val animation = ViewCompat.requireViewById<LottieAnimationView>(view, R.id.scanAnimation)
        val titleText = ViewCompat.requireViewById<TextView>(view, R.id.scanTitle)
        val descriptionText = ViewCompat.requireViewById<TextView>(view, R.id.scanDescription)
        val retry = ViewCompat.requireViewById<View>(view, R.id.scanRetry)
        // Starts empty; show fills it.
        machines = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, ArrayList())
        ViewCompat.requireViewById<ListView>(view, R.id.scanMachines).apply {
            adapter = machines
            // position indexes found, which show keeps in step with the adapter's rows.
            setOnItemClickListener { _, _, position, _ ->
                lifecycleScope.launch { viewModel.onVmClicked(found[position].bleAddress, requireActivity(), args) }
            }
        }
        retry.setOnClickListener { scan() }

        // Alerts, loading and session ends are handled by the base fragment.
        observeViewModel(viewModel)
        viewModel.run {
            animationRaw.observe(viewLifecycleOwner) { animation.setAnimation(it) }
            // Each new repeat count restarts the animation.
            animationRepeat.observe(viewLifecycleOwner) {
                animation.repeatCount = it
                animation.playAnimation()
            }
            animationSpeed.observe(viewLifecycleOwner) { animation.speed = it }
            title.observe(viewLifecycleOwner) { titleText.setText(it) }
            description.observe(viewLifecycleOwner) { descriptionText.setText(it) }
            retryButtonVisible.observe(viewLifecycleOwner) { retry.isVisible = it }
            vmList.observe(viewLifecycleOwner) { show(it) }
            // Redraws the machines already found, so changed details of the same machines show.
            vmInfoChanged.observe(viewLifecycleOwner) { show(found) }
            // Overrides whatever description the view model posted with a fixed settings hint, and
            // shows the retry button.
            animationStop.observe(viewLifecycleOwner) {
                animation.cancelAnimation()
                descriptionText.setText(R.string.report_scan_settings)
                retry.isVisible = true
            }
            // The event is consumed once, so the permissions are asked only the first time it is
            // delivered. Each value of nearLocationSettingsRequest asks, with no such wrapper.
            gpsPermissionRequest.observe(viewLifecycleOwner) { it.contentIfNotHandledOrReturnNull?.let { askPermissions() } }
            nearLocationSettingsRequest.observe(viewLifecycleOwner) { askPermissions() }
            successfullySent.observe(viewLifecycleOwner) {
                // showReportSent runs on the host activity once per sent event.
                it.contentIfNotHandledOrReturnNull?.let { requireActivity().showReportSent() }
            }
        }
        // The first scan starts only after every observer is attached.
        scan()
    }

    private fun scan() {
        // Each call launches another initialize, with requireActivity and requireContext taken at
        // that moment.
        lifecycleScope.launch { viewModel.initialize(requireActivity(), requireContext()) }
    }

    /**
     * All three permissions are always requested. The callback decides which results count.
     */
    private fun askPermissions() = permissions.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    )

    private fun show(list: List<VendingMachine>) {
        found = list
        // The list is cleared and refilled, so it shows exactly the given machines. A null
        // nameToShow falls back to bleName.
        machines.clear()
        machines.addAll(list.map { it.nameToShow ?: it.bleName })
    }
}
