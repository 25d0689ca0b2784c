package com.renrafen.vending.ui.vm_qr_connection.select_mode

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.pane_bottom_sheet.PaneProductSheet
import com.renrafen.vending.ui.utils.bindPlainScreen
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The sheet of QrConnectionActivity where the user picks how to pay at the machine of the scanned
 * code: the modes that SelectModeViewModel works out, after the products without a tag where the
 * machine offers some. A picked mode, or an NFC card tapped while the sheet shows, leads to the
 * connection screen; closing the sheet without a choice ends the flow.
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class SelectModeFragment : Hilt_SelectModeFragment() {

    private val viewModel: SelectModeViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_mode, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_select_mode)
        val modeList = view.findViewById<ListView>(R.id.selectModeList)!!
        viewModel.modeBottomSheetListData.observe(viewLifecycleOwner) { modes ->
            modeList.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, modes.map { it.title })
            modeList.setOnItemClickListener { _, _, position, _ ->
                lifecycleScope.launch { viewModel.onModeClicked(modes[position], requireActivity()) }
            }
        }
        viewModel.navigateToConnectionScreen.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { findNavController().navigate(R.id.qrConnectionFragment) }
        }
        viewModel.closeNavigation.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { requireActivity().finish() }
        }
        viewModel.alertDialog.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { AlertDialogManager.showNewAlertDialog(requireActivity(), it) }
        }
        viewModel.paneProductList.observe(viewLifecycleOwner) { event ->
            event.contentIfNotHandledOrReturnNull?.let { (response, next) -> PaneProductSheet.show(requireContext(), response, next) }
        }
        lifecycleScope.launch { viewModel.init(requireActivity()) }
    }

    /** An NFC card tapped while the sheet shows pays for the connection. */
    fun manageNfcIntent(intent: Intent) {
        lifecycleScope.launch { viewModel.handleNfcIntent(intent, requireActivity()) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        viewModel.bottomSheetDismissed()
    }
}
