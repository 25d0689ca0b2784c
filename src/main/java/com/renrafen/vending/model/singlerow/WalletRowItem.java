/*
 * Pairs a wallet brand with its name for a RowItem list; both are fixed by the constructor and may
 * be null, as nothing checks them.
 */
package com.renrafen.vending.model.singlerow;

/**
 * A wallet offered in the wallet choice sheet.
 */
public class WalletRowItem implements RowItem {
    private String walletBrand;
    private String walletName;

    public String getWalletBrand() {
        return walletBrand;
    }

    public String getWalletName() {
        return walletName;
    }

    public WalletRowItem(String walletBrand, String walletName) {
        this.walletBrand = walletBrand;
        this.walletName = walletName;
    }
}
