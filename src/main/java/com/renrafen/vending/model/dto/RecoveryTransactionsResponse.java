package com.renrafen.vending.model.dto;

import java.util.List;

/**
 * The answer to a recovery call: the wallets as the server sees them afterwards.
 */
public class RecoveryTransactionsResponse {
    private List<UserWallet> userWallets;

    public List<UserWallet> getUserWallets() {
        return userWallets;
    }
}
