package com.renrafen.vending.ui.automatic_reports.ocs

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.core.app.ActivityCompat
import com.renrafen.vending.R
import com.renrafen.vending.ui.automatic_reports.ReportFormActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Report of a problem with an OCS service, opened from the report menu (either OCS ticket service
 * offers it): a package bought (openTicketClusteredForOcsPkgPurchase) or a product not supplied
 * (openTicketClusteredForOcsProductDispensing), as the user ticks.
 */
@AndroidEntryPoint(ReportFormActivity::class)
class ReportOcsActivity : Hilt_ReportOcsActivity() {

    private val purchase get() = ActivityCompat.requireViewById<CheckBox>(this, R.id.reportOption)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        purchase.setText(R.string.report_ocs_purchase)
        purchase.visibility = View.VISIBLE
    }

    override fun reportTitle() = getString(R.string.screen_report_ocs)

    override suspend fun send() = sent(reportsRepository.openTicketClusteredForOcs(purchase.isChecked, notes))
}
