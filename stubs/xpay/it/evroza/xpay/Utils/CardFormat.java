/* Stand-in for the XPay SDK's card-number format (see it.evroza.xpay.XPay): 'x' marks a digit. */
package it.evroza.xpay.Utils;

public class CardFormat {
    private String cardBrandName;
    private String cardFormat;

    public void setCardBrandName(String cardBrandName) {
        this.cardBrandName = cardBrandName;
    }

    public String getCardFormat() {
        return cardFormat;
    }

    public void setCardFormat(String cardFormat) {
        this.cardFormat = cardFormat;
    }
}
