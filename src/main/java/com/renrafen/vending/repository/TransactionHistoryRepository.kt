/*
 * Loads the user's transactions on the current wallet through safeApiCall, and turns a purchase's
 * raw items into PurchaseModel rows for the detail screen; only the server call uses the injected
 * request helper.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.ui.transaction_history.models.PurchaseModel
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.models.ResultWrapper
import com.renrafen.vending.util.network.models.SinglePurchaseItem
import com.renrafen.vending.util.network.models.TransactionHistoryResponse
import javax.inject.Inject

/** The user's transactions on the current wallet, and the products of one as the details list them. */
class TransactionHistoryRepository @Inject constructor(private val requestHelper: RequestHelper) : BaseRepository() {

    suspend fun getTransactionHistory(): ResultWrapper<TransactionHistoryResponse> = safeApiCall {
        HttpClientSelector.smartVendingApi.getTransactionHistory(
            requestHelper.composeBaseQueryParam(), UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand()
        )
    }

    fun parsePurchaseDetailList(purchasesList: List<SinglePurchaseItem>): List<PurchaseModel> =
        purchasesList.map { PurchaseModel(it.productDes, it.productAmount.toDouble()) }
}
