package com.renrafen.vending.ui.gift_card

import android.os.Bundle
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import dagger.hilt.android.AndroidEntryPoint

/**
 * Gift cards, opened from the home page and the additional services: the catalogue and the
 * user's gift cards (GiftCardFragment).
 */
@AndroidEntryPoint(BaseMvvmActivity::class)
class GiftCardActivity : Hilt_GiftCardActivity() {

    override fun getLoadingView(): FrameLayout = ActivityCompat.requireViewById(this, R.id.spinnerContainer)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_card)
    }
}
