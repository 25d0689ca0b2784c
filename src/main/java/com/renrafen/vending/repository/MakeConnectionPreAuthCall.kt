/*
 * Sends a connection pre-auth request through the shared client; cancelPreAuthCall uses the same
 * endpoint with the same request and response types.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.ConnectionPreAuthRequest
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse

/**
 * Throws a NullPointerException when smartVendingApi is null.
 */
internal suspend fun makeConnectionPreAuthCall(request: ConnectionPreAuthRequest): ConnectionPreAuthResponse {
    return HttpClientSelector.smartVendingApi!!
        .connectionPreAuth(
            request = request
        )
}
