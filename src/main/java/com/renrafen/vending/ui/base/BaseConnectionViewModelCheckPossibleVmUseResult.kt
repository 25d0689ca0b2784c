/*
 * Starts a machine connection through wrapApiCall, so unauthorized, service-unavailable or
 * SSL-pinning results also post navigation events before returning.
 */
package com.renrafen.vending.ui.base

import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.StartConnectionResponse

/**
 * The repository receives the negation of tapNfc, so a true tapNfc passes false.
 */
internal suspend fun BaseConnectionViewModel.checkPossibleVmUseResult(vm: VendingMachine, tapNfc: Boolean): ResultWrapper<StartConnectionResponse> =
    wrapApiCall { repository.startConnection(vm, !tapNfc) }
