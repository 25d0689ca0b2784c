package com.renrafen.vending.util;

import java.text.DecimalFormat;

/**
 * Wallet amounts carry as many fraction digits as the wallet's currency has in ISO 4217 (the
 * wallet's decimal places): 2 for EUR, 0 for JPY, 3 for KWD.
 */
public class Iso4217CurrencyUtil {

    private Iso4217CurrencyUtil() {
    }

    /**
     * Sets the formatter to show exactly the wallet's decimal places.
     */
    public static void setCorrectMaximumFractionDigitsByIso4217(final DecimalFormat formatter, final int decimalPlaces) {
        formatter.setMaximumFractionDigits(decimalPlaces);
        formatter.setMinimumFractionDigits(decimalPlaces);
    }
}
