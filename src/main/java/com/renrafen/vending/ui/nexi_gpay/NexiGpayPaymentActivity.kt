package com.renrafen.vending.ui.nexi_gpay

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Google Pay payment through Nexi, opened from the credit recharge screen. Leaving it reports no\n * payment.
 */
class NexiGpayPaymentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_nexi_gpay)
    }
}
