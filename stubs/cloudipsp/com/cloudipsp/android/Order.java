/* Stand-in for the Cloudipsp SDK's order (see Cloudipsp): amount in minor units, currency, id, description, payer email. */
package com.cloudipsp.android;

public class Order {
    private final int amount;
    private final Currency currency;
    private final String id;
    private final String description;
    private final String email;
    private Lang lang;

    public Order(int amount, Currency currency, String id, String description, String email) {
        this.amount = amount;
        this.currency = currency;
        this.id = id;
        this.description = description;
        this.email = email;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /** Languages of the payment page, by ISO 639-1 code. */
    public enum Lang {
        en, it, de, fr, es, pl, cs, ru, uk
    }
}
