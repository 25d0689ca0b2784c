package com.renrafen.vending.ui.support_requests_history

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * The support requests the user opened on the current wallet, opened from the support tab.
 */
class SupportRequestHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_support_request_history)
    }
}
