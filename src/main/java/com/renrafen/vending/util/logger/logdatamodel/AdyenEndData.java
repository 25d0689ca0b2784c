/*
 * Holds the wallet brand, local wallet credit, payment id and state as one log data record, set
 * once through the constructor.
 */
package com.renrafen.vending.util.logger.logdatamodel;

public class AdyenEndData extends LogDataModel {
    private String walletBrand;
    private Float walletLocalCredit;
    private String paymentId;
    private String state;

    public AdyenEndData(String walletBrand, Float walletLocalCredit, String paymentId, String state) {
        this.walletBrand = walletBrand;
        this.walletLocalCredit = walletLocalCredit;
        this.paymentId = paymentId;
        this.state = state;
    }
}
