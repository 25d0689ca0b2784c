/*
 * Bundles the init response with the selected credit, the wallet's currency code and the user id
 * into one value. The fields are private and final and are read only through the four getters, so
 * a subscriber cannot swap out what the poster sent.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.util.network.models.CloudpaymentsInitResponse;

import java.math.BigDecimal;

/** The Cloudpayments payment is initialised: its screen can open for this amount. */
public class OpenCloudpaymentsClientEvent {
    private final CloudpaymentsInitResponse response;
    private final BigDecimal creditSelected;
    private final String walletCurrencyCode;
    private final String userId;

    /**
     * No argument is checked here; a null is stored and later returned unchanged by its getter.
     */
    public OpenCloudpaymentsClientEvent(CloudpaymentsInitResponse response, BigDecimal creditSelected, String walletCurrencyCode, String userId) {
        this.response = response;
        this.creditSelected = creditSelected;
        this.walletCurrencyCode = walletCurrencyCode;
        this.userId = userId;
    }

    public CloudpaymentsInitResponse getResponse() {
        return response;
    }

    public BigDecimal getCreditSelected() {
        return creditSelected;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }

    public String getUserId() {
        return userId;
    }
}
