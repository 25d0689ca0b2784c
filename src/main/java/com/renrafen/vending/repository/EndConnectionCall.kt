/*
 * Sends an end-connection request through the shared vending API client and returns its response
 * as is.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.EndConnectionRequest
import com.renrafen.vending.util.network.models.EndConnectionResponse

/**
 * This suspends, and it throws a NullPointerException through !! if smartVendingApi is still null.
 */
internal suspend fun endConnectionCall(request: EndConnectionRequest): EndConnectionResponse {
    return HttpClientSelector.smartVendingApi!!.endConnection(request = request)
}
