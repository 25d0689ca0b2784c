package com.renrafen.vending.repository

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.ConnectionPreAuthRequest
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse

// Cancelling is sent through the same pre-auth endpoint as the request itself.
internal suspend fun cancelPreAuthCall(request: ConnectionPreAuthRequest): ConnectionPreAuthResponse {
    // Throws NullPointerException when smartVendingApi has not been set; nothing here catches or
    // retries.
    return HttpClientSelector.smartVendingApi!!
        .connectionPreAuth(
            request = request
        )
}
