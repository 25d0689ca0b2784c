package com.renrafen.vending.util.exceptions;

/**
 * Reported when a transaction the machine names is not among the stored ones.
 */
public class TransactionNotFoundException extends Exception {
}
