/*
 * Carries a wallet's privacy-and-terms model together with the wallet brand and BLE name. The
 * constructor sets all three once as final public fields, and none is checked for null.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel;

public class ConfirmWalletPrivacy {
    public final WalletPrivacyAndTermsModel privacyAndTermsModel;
    public final String walletBrand;
    public final String bleName;

    public ConfirmWalletPrivacy(WalletPrivacyAndTermsModel privacyAndTermsModel, String walletBrand, String bleName) {
        this.privacyAndTermsModel = privacyAndTermsModel;
        this.walletBrand = walletBrand;
        this.bleName = bleName;
    }
}
