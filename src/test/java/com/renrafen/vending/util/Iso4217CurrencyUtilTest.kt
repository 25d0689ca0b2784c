package com.renrafen.vending.util

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class Iso4217CurrencyUtilTest {

    // The formatter as WidgetUtil builds it for a wallet: its currency, no symbol, the wallet's
    // decimal places (which may differ from the currency's own).
    private fun walletAmount(amount: Double, currencyCode: String, decimalPlaces: Int): String {
        val formatter = NumberFormat.getCurrencyInstance(Locale.ITALY) as DecimalFormat
        formatter.currency = Currency.getInstance(currencyCode)
        val symbols = formatter.decimalFormatSymbols
        Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimalPlaces)
        symbols.currencySymbol = ""
        formatter.decimalFormatSymbols = symbols
        return formatter.format(amount).trim()
    }

    @Test
    fun amountsShowExactlyTheWalletsDecimalPlaces() {
        assertEquals("1.234,50", walletAmount(1234.5, "EUR", 2))
        assertEquals("1.235", walletAmount(1234.6, "EUR", 0))
        assertEquals("2,500", walletAmount(2.5, "EUR", 3))
    }
}
