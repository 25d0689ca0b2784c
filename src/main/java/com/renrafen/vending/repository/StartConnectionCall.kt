/*
 * Sends a start-connection request through the shared vending API client and returns its response
 * unchanged.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.StartConnectionRequest
import com.renrafen.vending.util.network.models.StartConnectionResponse

/**
 * There is no try/catch, so any exception from the client, or a null smartVendingApi through !!,
 * reaches the caller.
 */
internal suspend fun startConnectionCall(request: StartConnectionRequest): StartConnectionResponse {
    return HttpClientSelector.smartVendingApi!!
        .startConnection(
            request = request
        )
}
