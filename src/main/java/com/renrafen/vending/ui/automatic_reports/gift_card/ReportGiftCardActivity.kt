package com.renrafen.vending.ui.automatic_reports.gift_card

import com.renrafen.vending.R
import com.renrafen.vending.ui.automatic_reports.ReportFormActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Report of a problem with a gift card purchase, opened from the report menu: the notes go
 * through openTicketClusteredForGiftCard.
 */
@AndroidEntryPoint(ReportFormActivity::class)
class ReportGiftCardActivity : Hilt_ReportGiftCardActivity() {

    override fun reportTitle() = getString(R.string.screen_report_gift_card)

    override suspend fun send() = sent(reportsRepository.openTicketClusteredForGiftCard(notes))
}
