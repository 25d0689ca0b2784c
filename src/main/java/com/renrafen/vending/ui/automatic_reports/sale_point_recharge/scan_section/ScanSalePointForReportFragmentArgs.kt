package com.renrafen.vending.ui.automatic_reports.sale_point_recharge.scan_section

import android.os.Bundle
import androidx.navigation.NavArgs

/** What the credit problem's form hands the scan of the sale point: the amount, its time and the notes. */
data class ScanSalePointForReportFragmentArgs(
    val amount: String,
    val issueTime: String,
    val notes: String,
    val hasNfc: Boolean
) : NavArgs {

    fun toBundle() = Bundle().apply {
        putString("amount", amount)
        putString("issueTime", issueTime)
        putString("notes", notes)
        putBoolean("hasNfc", hasNfc)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ScanSalePointForReportFragmentArgs(
            bundle.getString("amount")!!, bundle.getString("issueTime")!!, bundle.getString("notes")!!, bundle.getBoolean("hasNfc")
        )
    }
}
