/* Stand-in for the Cloudipsp SDK's currencies (see Cloudipsp), by ISO 4217 code. */
package com.cloudipsp.android;

public enum Currency {
    EUR, USD, GBP, UAH, RUB, CZK, PLN
}
