/*
 * Shows the recharge passed in the navigation arguments and hands each tap to
 * RechargeTransactionDetailViewModel. The view model replies through LiveData, asking the fragment
 * to launch either a Bluetooth intent or a location permission request. The fragment's two
 * launchers report each answer back to the view model: a grant calls searchVM, and anything else
 * calls goToConnectionActivity.
 */
package com.renrafen.vending.ui.transaction_history.detail.recharge_detail

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.renrafen.vending.R
import com.renrafen.vending.databinding.PurchaseDetailsTransactionBinding
import com.renrafen.vending.ui.base.BaseFragment
import com.renrafen.vending.ui.transaction_history.detail.showTransaction
import dagger.hilt.android.AndroidEntryPoint

/**
 * A recharge, opened from the history: its title, time, amount and method, and the way to a
 * machine where the credit is spent (location and Bluetooth asked for first; refused, the
 * connection screen asks again).
 */
@AndroidEntryPoint(BaseFragment::class)
class RechargeTransactionDetailFragment : Hilt_RechargeTransactionDetailFragment() {

    private val viewModel: RechargeTransactionDetailViewModel by viewModels()
    private val args: RechargeTransactionDetailFragmentArgs by navArgs()

    /**
     * Launchers are registered as fields because registerForActivityResult must run before the
     * fragment starts. Any result other than RESULT_OK goes to the connection activity, including
     * a press of back.
     */
    private val bleLauncherRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) viewModel.searchVM(requireContext(), requireActivity())
        else viewModel.goToConnectionActivity(true, false, requireActivity())
    }

    /**
     * Only fine location decides the outcome. A missing key reads as null, which is not true, so
     * it counts as refused.
     */
    private val locationPermissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it[Manifest.permission.ACCESS_FINE_LOCATION] == true) viewModel.searchVM(requireContext(), requireActivity())
        else viewModel.goToConnectionActivity(true, false, requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = PurchaseDetailsTransactionBinding.inflate(inflater, container, false)
        // The card button is reused here: its text and its click both lead to a machine
        // connection.
        binding.showTransaction(args.transaction)
        binding.toolbar.setNavigationOnClickListener { viewModel.backPressed() }
        binding.cardButton.setText(R.string.home_connect_button)
        binding.cardButton.setOnClickListener { viewModel.connectionNavigation(requireContext(), requireActivity()) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel(viewModel)
        viewModel.backNavigation.observe(viewLifecycleOwner) { requireActivity().onBackPressed() }
        // The launch arguments are whatever the view model posts: an Intent for this launcher and
        // an array of permissions for the next one.
        viewModel.launchBleLauncherRequest.observe(viewLifecycleOwner) { bleLauncherRequest.launch(it) }
        viewModel.launchLocationPermissionRequest.observe(viewLifecycleOwner) { locationPermissionRequest.launch(it) }
    }
}
