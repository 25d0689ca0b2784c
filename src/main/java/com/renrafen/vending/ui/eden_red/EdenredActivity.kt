package com.renrafen.vending.ui.eden_red

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Recharge with Edenred, opened from the credit recharge screen. Leaving it reports no payment.
 */
class EdenredActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_edenred)
    }
}
