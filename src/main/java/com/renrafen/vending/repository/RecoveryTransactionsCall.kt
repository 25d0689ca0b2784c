/*
 * Fetches recovery transactions by passing the request unchanged to the shared client's
 * recoveryTransactions endpoint.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.model.dto.RecoveryTransactionsResponse
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.RecoveryTransactionRequest

/**
 * Adds no checks or mapping: the result comes straight from the client, which must not be null.
 */
internal suspend fun recoveryTransactionsCall(request: RecoveryTransactionRequest): RecoveryTransactionsResponse {
    return HttpClientSelector.smartVendingApi!!
        .recoveryTransactions(
            request = request
        )
}
