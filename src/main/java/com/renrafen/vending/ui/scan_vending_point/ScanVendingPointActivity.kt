/*
 * Relays navigation choices from a child screen back to this activity's caller, and shows a
 * full-screen layout with a loading spinner. Only results for request code 135 are passed on: the
 * matching result code is returned unchanged, with its bundle copied under the same key, and the
 * activity then finishes.
 */
package com.renrafen.vending.ui.scan_vending_point

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.renrafen.vending.databinding.ActivityScanVendingPointBinding
import com.renrafen.vending.ui.activity.BaseMvvmActivity
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseMvvmActivity::class)
class ScanVendingPointActivity : Hilt_ScanVendingPointActivity() {

    /**
     * The result codes this activity returns to its caller are the same values it receives from
     * the child.
     */
    companion object {
        const val RESULT_OPEN_MICRO_MARKET = 8
        const val RESULT_OPEN_FRIDGE = 12
        const val RESULT_OPEN_ADDITIONAL_SERVICE = 13
        const val RESULT_OPEN_HOME = 14
        const val RESULT_OPEN_CART = 16
        const val RESULT_BLE_CONNECTION = 18
    }

    private lateinit var binding: ActivityScanVendingPointBinding

    /**
     * Reads binding, so it must not be called before onCreate has assigned it.
     */
    override fun getLoadingView(): FrameLayout = binding.spinnerContainer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A transparent status bar plus these layout flags let the content draw behind the status
        // bar.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        binding = ActivityScanVendingPointBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes, and result codes such as RESULT_OPEN_CART, leave this activity open
        // with no result set.
        when (requestCode) {
            135 -> {
                when (resultCode) {
                    RESULT_OPEN_MICRO_MARKET -> {
                        val intent = Intent()
                        // data!! throws if the child returned no Intent.
                        val b = data!!.getBundleExtra("micromarket")
                        intent.putExtra("micromarket", b)
                        setResult(RESULT_OPEN_MICRO_MARKET, intent)
                        finish()
                    }
                    RESULT_OPEN_FRIDGE -> {
                        val intent = Intent()
                        val b = data!!.getBundleExtra("fridge")
                        intent.putExtra("fridge", b)
                        setResult(RESULT_OPEN_FRIDGE, intent)
                        finish()
                    }
                    RESULT_OPEN_HOME -> {
                        val intent = Intent()
                        // Home carries no extras, so an empty Intent is enough.
                        setResult(RESULT_OPEN_HOME, intent)
                        finish()
                    }
                    RESULT_BLE_CONNECTION -> {
                        val intent = Intent()
                        val b = data!!.getBundleExtra("qr_ble_bundle")
                        intent.putExtra("qr_ble_bundle", b)
                        setResult(RESULT_BLE_CONNECTION, intent)
                        finish()
                    }
                }
            }
        }
    }
}
