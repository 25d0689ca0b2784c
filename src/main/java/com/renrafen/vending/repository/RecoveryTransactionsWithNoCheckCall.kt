/*
 * Calls the same recoveryTransactions endpoint as recoveryTransactionsCall, with the same request
 * and response types, and does nothing else.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.model.dto.RecoveryTransactionsResponse
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.RecoveryTransactionRequest

/**
 * The !! makes a missing smartVendingApi fail with a NullPointerException instead of returning.
 */
internal suspend fun recoveryTransactionsWithNoCheckCall(request: RecoveryTransactionRequest): RecoveryTransactionsResponse {
    return HttpClientSelector.smartVendingApi!!
        .recoveryTransactions(
            request = request
        )
}
