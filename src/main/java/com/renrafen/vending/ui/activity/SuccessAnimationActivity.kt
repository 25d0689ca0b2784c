package com.renrafen.vending.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.renrafen.vending.R
import com.renrafen.vending.model.type.LoyaltyCatalogItemType

/**
 * The prize just unlocked, opened from a loyalty prize's detail with its CATALOG_ITEM_TYPE: the
 * success animation and the kind of prize. OK returns CatalogItemDetailActivity.FROM_CATALOG_ITEM,
 * on which the detail closes too.
 */
class SuccessAnimationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success_animation)
        ActivityCompat.requireViewById<TextView>(this, R.id.successText).setText(
            if (intent.getStringExtra("CATALOG_ITEM_TYPE") == LoyaltyCatalogItemType.PROMO_DISCOUNT.name) R.string.success_prize_discount
            else R.string.success_prize_gift
        )
        ActivityCompat.requireViewById<View>(this, R.id.successOkButton).setOnClickListener {
            setResult(CatalogItemDetailActivity.FROM_CATALOG_ITEM)
            finish()
        }
    }
}
