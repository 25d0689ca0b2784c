/*
 * Formats an amount with the current wallet's currency and decimal places. Wallet 12 holds euro
 * with two decimals and wallet 34 holds yen with none, so switching the current wallet switches
 * the format.
 */
package com.renrafen.vending.util

import android.widget.TextView
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.multiwallet.KMultiWalletManager
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.dao.logInWithWallets
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetUtilTest {

    @Test
    fun anAmountIsShownInTheCurrencyAndDecimalPlacesOfTheCurrentWallet() {
        logInWithWallets("12" to "5.00", "34" to "500")
        // Sets each wallet's currency and decimal places after the login that created them.
        UserWalletDAO.updateUserWalletsOnAutologin(listOf(
            UserWallet().apply { walletBrand = "12"; walletCurrencyCode = "EUR"; walletDecimalPlaces = 2 },
            UserWallet().apply { walletBrand = "34"; walletCurrencyCode = "JPY"; walletDecimalPlaces = 0 }
        ), false)
        val text = TextView(SmartVendingApplication.appContext)

        WidgetUtil.setTextViewCurrency(text, BigDecimal("1234.56"))
        assertEquals("1,234.56 €", text.text.toString())

        // Makes wallet 34 the current one.
        KMultiWalletManager.saveWalletOnShared("34", "7")
        WidgetUtil.setTextViewCurrency(text, BigDecimal("1234.56"))
        // With zero decimals, 1234.56 rounds up to 1,235.
        assertEquals("1,235 ¥", text.text.toString())
    }
}
