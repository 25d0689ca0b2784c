/*
 * Android extension helpers that size a dialog to a fraction of the screen width, convert dp to
 * pixels, show or hide the soft keyboard, and start activities with slide transitions. They also
 * map display density to a bucket name and format BigDecimal amounts with a wallet's currency. The
 * amount formatters open the default Realm themselves and close it through use, so callers need no
 * open Realm.
 */
package com.renrafen.vending.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import com.renrafen.vending.R
import com.renrafen.vending.model.MonitorDensity
import com.renrafen.vending.persistence.dao.UserWalletDAO
import io.realm.Realm
import java.math.BigDecimal

/**
 * Only the width changes, because the new params copy the window's existing attributes first: at
 * 1080 px wide and percentage 0.9f the width becomes 972. The background is made transparent, and
 * nothing is applied if the dialog has no window.
 */
fun AlertDialog.adjustWidth(activity: Activity, percentage: Float) {
    val displaySize = activity.getScreenSize()
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val layoutParams = WindowManager.LayoutParams()
    layoutParams.copyFrom(window?.attributes)
    layoutParams.width = (displaySize.first * percentage).toInt()
    window?.attributes = layoutParams
}

/**
 * Returns (width, height) in pixels from the default display's metrics.
 */
fun Activity.getScreenSize(): Pair<Int, Int> {
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    val width = displayMetrics.widthPixels
    val height = displayMetrics.heightPixels
    return Pair(width, height)
}

/**
 * The result is truncated toward zero: 10.5 dp at density 2.0 gives 21, and 1 dp at density 1.5
 * gives 1.
 */
fun Context.dpToPx(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

fun Activity.hideKeyboard() {
    // If nothing has focus, a null window token is passed on.
    val view = currentFocus
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view?.windowToken, 0)

}
fun Activity.startActivityWithPushAnimation(intent: Intent) {
    startActivity(intent)
    // The transition override must come after startActivity so that it applies to this launch.
    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
}

fun Activity.startActivityWithPopAnimation(intent: Intent) {
    startActivity(intent)
    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
}

fun Activity.showKeyboard() {
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

/**
 * The JvmName is needed because this function and the hideKeyboard extension would otherwise both
 * compile to the same static hideKeyboard(Activity) signature.
 */
@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()

@JvmName("showKeyboardOf")
fun showKeyboard(activity: Activity) = activity.showKeyboard()

/**
 * Each bucket includes its lower bound: density 1.5 gives hdpi, 1.75 gives hdpi, and 2.5 or above
 * gives xxhdpi.
 */
fun Context.getMonitorDensityString(): String {
    val density = this.resources.displayMetrics.density
    return when {
        density < 1.0f -> MonitorDensity.ldpi
        density < 1.5f -> MonitorDensity.mdpi
        density < 2.0f -> MonitorDensity.hdpi
        density < 2.5f -> MonitorDensity.xhdpi
        else -> MonitorDensity.xxhdpi
    }.toString()
}

fun BigDecimal.toFormattedAmount(): String {
    val realm = Realm.getDefaultInstance()
    realm.use {
        // Returns an empty string when there is no current wallet. Otherwise the result is the
        // number followed directly by the symbol, with no separator.
        val currentWallet = UserWalletDAO.getCurrentWallet(it) ?: return ""
        val value = this.let { amount ->
            WidgetUtil.formatCurrencyNoSymbol(
            amount,
            currentWallet.walletCurrencyCode,
            currentWallet.walletDecimalPlaces
            )
        }
        val currencySymbol =
            WidgetUtil.getCurrencySymbolAsString(currentWallet.walletCurrencyCode)
        return "$value$currencySymbol"
    }
}

// Without a current wallet, the currency of the user's wallet matching walletBrand is used
fun BigDecimal.toFormattedCreditAmount(walletBrand: String? = null): String {
    val realm = Realm.getDefaultInstance()
    realm.use {
        val currentWallet =
            UserWalletDAO.getCurrentWallet(it)
        // Both parts stay empty if no wallet matches walletBrand, and then the result is "".
        var value = ""
        var currencySymbol = ""
        if (currentWallet != null) {
            value = this.let { amount ->
                WidgetUtil.formatCurrencyNoSymbol(
                    amount,
                    currentWallet.walletCurrencyCode,
                    currentWallet.walletDecimalPlaces
                )
            }
            currencySymbol = WidgetUtil.getCurrencySymbolAsString(
                currentWallet.walletCurrencyCode
            )
        } else {
            val userWallets =
                UserWalletDAO.getAllUserWallet(it)
            // The loop does not stop at the first match, so the last wallet with that brand
            // decides the format. A null walletBrand matches wallets whose brand is null.
            for (i in 0 until userWallets.size ) {
                if (userWallets[i].walletBrand == walletBrand) {
                    value = WidgetUtil.formatCurrencyNoSymbol(
                    this,
                    userWallets[i].walletCurrencyCode,
                    userWallets[i].walletDecimalPlaces
                    )
                    currencySymbol =
                        WidgetUtil.getCurrencySymbolAsString(userWallets[i].walletCurrencyCode)
                }
            }
        }
        return "$value$currencySymbol"
    }
}
