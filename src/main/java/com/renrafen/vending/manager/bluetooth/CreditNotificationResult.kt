/*
 * Models the outcome of a credit notification as a sealed set of results, each carrying the
 * transaction type.
 */
package com.renrafen.vending.manager.bluetooth

import com.renrafen.vending.ui.connection.vm_connection.model.LastOperation

sealed class CreditNotificationResult(@ConnectionManager.TransactionType val transactionType: Int) {
    class Success(@ConnectionManager.TransactionType transactionType: Int) : CreditNotificationResult(transactionType)
    class Error(@ConnectionManager.TransactionType transactionType: Int,val lastOperationError: LastOperation = LastOperation.GenericConnectionError) : CreditNotificationResult(transactionType)
    /**
     * Both error variants carry a LastOperation describing the failure, which callers may
     * override.
     */
    class ErrorWelfareCreditInsufficientAmount(@ConnectionManager.TransactionType transactionType: Int,val lastOperationError: LastOperation = LastOperation.ErrorWelfareCreditInsufficientAmount) : CreditNotificationResult(transactionType)
}
