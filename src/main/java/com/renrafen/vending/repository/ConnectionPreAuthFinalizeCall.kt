/*
 * Passes a finalize request straight to the shared vending API client and returns its reply
 * unchanged.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.BaseResponse

/**
 * Call this from a coroutine once smartVendingApi has been set, or the !! throws a
 * NullPointerException.
 */
internal suspend fun connectionPreAuthFinalizeCall(request: AddPaymentMethodFinalizeRequest): BaseResponse {
    return HttpClientSelector.smartVendingApi!!.connectionPreAuthFinalize(request = request)
}
