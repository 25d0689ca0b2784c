package com.renrafen.vending.ui.activity

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * A tutorial, chosen by the SCREEN_TYPE extra: APP_TUTORIAL, LOYALTY_TUTORIAL or TAKE5_TUTORIAL.
 * Leaving it returns RESULT_CANCELED, on which the home page opens the break booking after the
 * TAKE5 tutorial.
 */
class SlideTutorialActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(
            when (intent.getStringExtra("SCREEN_TYPE")) {
                "LOYALTY_TUTORIAL" -> R.string.screen_tutorial_loyalty
                "TAKE5_TUTORIAL" -> R.string.screen_tutorial_take5
                else -> R.string.screen_tutorial_app
            }
        )
    }
}
