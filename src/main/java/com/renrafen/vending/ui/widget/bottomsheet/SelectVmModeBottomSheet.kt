package com.renrafen.vending.ui.widget.bottomsheet

import android.app.Activity
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrafen.vending.R
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode

/**
 * The sheet where the user picks how to pay at the vending machine just reached: it names the
 * machine (with its serial, once known) and lists the modes; a tap hands the mode to
 * onModeSelected. title and subtitle replace the sheet's own texts when given; onDismiss runs
 * whenever the sheet closes.
 */
class SelectVmModeBottomSheet(
    activity: Activity,
    private val onModeSelected: (VmMode) -> Unit,
    title: String?,
    subtitle: String?,
    onDismiss: DialogInterface.OnDismissListener
) : BottomSheetDialog(activity) {

    private val vmText: TextView
    private val modeList: LinearLayout

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.bottomsheet_select_vm_mode, null)
        ViewCompat.requireViewById<TextView>(view, R.id.selectVmModeTitleTxt).text = title ?: activity.getString(R.string.select_vm_mode_title)
        vmText = ViewCompat.requireViewById(view, R.id.selectVmModeVmTxt)
        ViewCompat.requireViewById<TextView>(view, R.id.selectVmModeSubtitleTxt).text = subtitle
        modeList = ViewCompat.requireViewById(view, R.id.selectVmModeList)
        setContentView(view)
        setOnDismissListener(onDismiss)
    }

    fun setVm(vm: VendingMachine) {
        val name = vm.nameToShow ?: context.getString(vm.title)
        vmText.text = if (vm.vmSerial != null) "$name (${vm.vmSerial})" else name
    }

    fun updateSerial(vm: VendingMachine) = setVm(vm)

    fun setVmModes(vmModes: List<VmMode>) {
        modeList.removeAllViews()
        vmModes.forEach { mode ->
            val row = LayoutInflater.from(context).inflate(R.layout.list_item_sheet, modeList, false)
            ViewCompat.requireViewById<TextView>(row, R.id.sheetItemTxt).text =
                listOfNotNull(mode.title, mode.description).joinToString("\n")
            row.setOnClickListener { onModeSelected(mode) }
            modeList.addView(row)
        }
    }

    /** Offers the card mode alone (the only mode, with no card yet: choosing it adds one). */
    fun setCreditCardMode(mode: CreditCardMode) = setVmModes(listOf(mode))
}
