/* Stand-in for the XPay SDK's constants (see it.evroza.xpay.XPay). */
package it.evroza.xpay.Utils;

import it.evroza.xpay.XPay;

public final class Constants {
    private Constants() {
    }

    /** Card brands; each one's number format comes from the formats the card form read (XPay.cardConfig). */
    public enum CardBrand {
        NO_BRAND, UNSUPPORTED_BRAND, VISA, MASTERCARD, MAESTRO, AMEX, DINERS, JCB;

        /** The longest card number has 19 digits. */
        private static final int MAX_PAN_DIGITS = 19;

        public String getCardFormatString() {
            CardFormat format = XPay.cardConfig == null ? null : XPay.cardConfig.get(name());
            return format == null || format.getCardFormat() == null ? "" : format.getCardFormat();
        }

        /** Length of the formatted number, separators included. */
        public int getMaxPanLength() {
            String format = getCardFormatString();
            return format.isEmpty() ? MAX_PAN_DIGITS : format.length();
        }

        /** The stand-in ships no brand art: 0 is no image. */
        public int getImage() {
            return 0;
        }
    }
}
