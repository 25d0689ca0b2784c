package com.renrafen.vending.ui.automatic_reports.pagopa

import com.renrafen.vending.R
import com.renrafen.vending.ui.automatic_reports.ReportFormActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Report of a problem with a pagoPA payment, opened from the report menu: the notes go through
 * openTicketClusteredForPagoPa.
 */
@AndroidEntryPoint(ReportFormActivity::class)
class ReportPagoPaActivity : Hilt_ReportPagoPaActivity() {

    override fun reportTitle() = getString(R.string.screen_report_pagopa)

    override suspend fun send() = sent(reportsRepository.openTicketClusteredForPagoPa(notes))
}
