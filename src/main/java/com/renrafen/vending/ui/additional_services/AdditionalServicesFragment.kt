/*
 * The fragment's view is a bare ComposeView. Its content is replaced on every emission of the view
 * model's profiles, drawing a title and then one WelfareServiceItem per profile in a LazyColumn.
 * onViewCreated registers the observers first and then launches viewModel.init, which loads the
 * list. A tap navigates to controlledVendsFragment with that profile's id.
 */
package com.renrafen.vending.ui.additional_services

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.ui.additional_services.common.composable.WelfareServiceItem
import com.renrafen.vending.ui.additional_services.common.controlled_vends.ControlledVendsFragmentArgs
import com.renrafen.vending.ui.base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The user's welfare services, one WelfareServiceItem each; a tap opens its detail
 * (ControlledVendsFragment), which comes back here.
 */
@AndroidEntryPoint(BaseFragment::class)
class AdditionalServicesFragment : Hilt_AdditionalServicesFragment() {

    /**
     * Scoped to this fragment, so the loaded list survives configuration changes and lasts as long
     * as the fragment.
     */
    private val viewModel: AdditionalServicesViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel(viewModel)
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed even
        // though the fragment may stay on the back stack.
        viewModel.profiles.observe(viewLifecycleOwner) { profiles ->
            (view as ComposeView).setContent {
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    item {
                        Text(stringResource(R.string.screen_additional_services), color = colorResource(R.color.colorPrimary), fontSize = 22.sp)
                    }
                    // The profile id is wrapped in the Safe Args class and turned into a Bundle,
                    // because navigating by destination id takes a plain Bundle.
                    items(profiles) { profile ->
                        WelfareServiceItem(onClick = {
                            findNavController().navigate(R.id.controlledVendsFragment,
                                ControlledVendsFragmentArgs(profile.welfareServiceProfileId).toBundle())
                        }, item = profile)
                    }
                }
            }
        }
        // This runs on every onViewCreated, so coming back from the detail screen reloads the
        // profiles. The coroutine is bound to the fragment's lifecycle, not the view's.
        lifecycleScope.launch { viewModel.init() }
    }
}
