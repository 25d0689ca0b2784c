package com.renrafen.vending.ui.gift_card

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Gift cards, opened from the home page and the additional services.
 */
class GiftCardActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_gift_card)
    }
}
