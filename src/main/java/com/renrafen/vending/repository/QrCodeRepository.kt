package com.renrafen.vending.repository

import com.google.gson.Gson
import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.ui.micro_market.new_mk_models.ServiceDataModel
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.VerifyQrCodeResponse
import javax.inject.Inject

/**
 * The calls of the code scanners: the wallet of a scanned machine (BaseConnectionRepository's
 * getWallet, parseWallet, recovery and credit update) and the check of a service code.
 */
class QrCodeRepository @Inject constructor(
    smartVendingApi: SmartVendingApi,
    requestHelper: RequestHelper,
    vmModeManager: VmModeManager
) : BaseConnectionRepository(smartVendingApi, requestHelper, vmModeManager) {

    /** What the server makes of a service code for this wallet; operation is "CHECK_PAYMENT" for a payment code. */
    suspend fun verifyQrCode(qrCode: String, operation: String?, walletBrand: String?): ResultWrapper<VerifyQrCodeResponse> =
        safeApiCall {
            HttpClientSelector.smartVendingApi!!.verifyQrCode(
                requestHelper.composeBaseQueryParam(),
                UserDAO.getUserId(),
                walletBrand,
                qrCode,
                operation
            )
        }

    fun parseServiceData(serviceData: String): ServiceDataModel = Gson().fromJson(serviceData, ServiceDataModel::class.java)
}
