/*
 * Another direct pass-through to recoveryTransactions, with a body that matches
 * recoveryTransactionsCall and recoveryTransactionsWithNoCheckCall line for line.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.model.dto.RecoveryTransactionsResponse
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.RecoveryTransactionRequest

/**
 * Must run inside a coroutine and after smartVendingApi is assigned, or the !! throws.
 */
internal suspend fun recoveryTransactionsWithNoCheckForStartConnectionCall(request: RecoveryTransactionRequest): RecoveryTransactionsResponse {
    return HttpClientSelector.smartVendingApi!!
        .recoveryTransactions(
            request = request
        )
}
