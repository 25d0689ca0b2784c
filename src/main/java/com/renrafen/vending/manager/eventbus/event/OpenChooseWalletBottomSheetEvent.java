/*
 * An event holding a single final string, walletBrand, set at construction.
 */
package com.renrafen.vending.manager.eventbus.event;

public class OpenChooseWalletBottomSheetEvent {
    public final String walletBrand;

    public OpenChooseWalletBottomSheetEvent(String walletBrand) {
        this.walletBrand = walletBrand;
    }
}
