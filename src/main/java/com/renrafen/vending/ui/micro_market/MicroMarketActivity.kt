package com.renrafen.vending.ui.micro_market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen
import java.io.Serializable

/**
 * The micro market, opened from the main page to unlock a market by its BLE name and address, or
 * to show the cart of a service read from a QR code. It shows the market's name. The data travels
 * in a bundle under the key "micromarket".
 */
class MicroMarketActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_micro_market, intent.getStringExtra(BLE_NAME))
    }

    companion object {
        private const val BLE_NAME = "BLE_NAME"
        private const val BLE_ADDRESS = "BLE_ADDRESS"
        private const val SERVICE_DATA = "SERVICE_DATA"

        @JvmStatic
        fun getUnlockIntent(context: Context, bleName: String?, bleAddress: String?): Intent =
            Intent(context, MicroMarketActivity::class.java)
                .putExtra(BLE_NAME, bleName)
                .putExtra(BLE_ADDRESS, bleAddress)

        @JvmStatic
        fun getUnlockIntentWithBundle(context: Context, bundle: Bundle): Intent =
            Intent(context, MicroMarketActivity::class.java).putExtras(bundle)

        @JvmStatic
        fun getServiceDataFromBundle(bundle: Bundle): Serializable? = bundle.getSerializable(SERVICE_DATA)

        @JvmStatic
        fun getCartIntent(context: Context, serviceData: Serializable?): Intent =
            Intent(context, MicroMarketActivity::class.java).putExtra(SERVICE_DATA, serviceData)
    }
}
