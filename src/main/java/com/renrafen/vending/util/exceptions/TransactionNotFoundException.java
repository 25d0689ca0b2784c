package com.renrafen.vending.util.exceptions;

/**
 * A transaction the vending machine acknowledged is not in the local database.
 */
public class TransactionNotFoundException extends Exception {

    public TransactionNotFoundException() {
        super("Transaction not found in the local database");
    }
}
