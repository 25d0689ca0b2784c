package com.renrafen.vending.ui.activity

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * The prize just unlocked, opened from a loyalty prize's detail (extra CATALOG_ITEM_TYPE).
 */
class SuccessAnimationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_success_animation)
    }
}
