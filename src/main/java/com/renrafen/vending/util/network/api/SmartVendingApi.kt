/*
 * Declares the Retrofit suspend calls for the vending backend. Every GET here takes a caller-built
 * query map plus named query parameters, with userId always among them, and every POST takes a
 * single request object as its body. Each call except openTicket returns the decoded body
 * directly, so an HTTP error surfaces as an exception thrown from the suspend call. openTicket
 * instead returns Retrofit's Response, leaving status checks to its caller. Some paths are bound
 * to more than one method, so changing one such method's parameters without its twins makes
 * requests to one endpoint diverge.
 */
package com.renrafen.vending.util.network.api

import com.renrafen.vending.model.dto.CheckVmResponse
import com.renrafen.vending.model.dto.NewWelfareServiceProfileDetailResponse
import com.renrafen.vending.model.dto.RecoveryTransactionsResponse
import com.renrafen.vending.model.dto.ShoppingCatalogResponse
import com.renrafen.vending.model.dto.TutorialListResponse
import com.renrafen.vending.model.dto.ShoppingPaymentMethodResponse
import com.renrafen.vending.model.dto.ShoppingRetailerDetailResponse
import com.renrafen.vending.model.dto.UpdateNotificationsResponse
import com.renrafen.vending.model.dto.UserWalletResponse
import com.renrafen.vending.model.dto.VMInfoResponse
import com.renrafen.vending.model.dto.WelfareServiceProfileListResponse
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.SurveyListResponse
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.AddPaymentMethodOneClickResponse
import com.renrafen.vending.util.network.models.BaseResponse
import com.renrafen.vending.util.network.models.ChangePinCodeRequest
import com.renrafen.vending.util.network.models.ChangePinCodeResponse
import com.renrafen.vending.util.network.models.CheckConnectionRequest
import com.renrafen.vending.util.network.models.CheckConnectionResponse
import com.renrafen.vending.util.network.models.ConnectionPreAuthRequest
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse
import com.renrafen.vending.util.network.models.EditPaymentMethodOneClickRequest
import com.renrafen.vending.util.network.models.EndConnectionRequest
import com.renrafen.vending.util.network.models.EndConnectionResponse
import com.renrafen.vending.util.network.models.FridgePurchaseListResponse
import com.renrafen.vending.util.network.models.GenerateOtpRequest
import com.renrafen.vending.util.network.models.GenerateOtpResponse
import com.renrafen.vending.util.network.models.MakeConnectionRequest
import com.renrafen.vending.util.network.models.MakeConnectionResponse
import com.renrafen.vending.util.network.models.NotificationDetailResponse
import com.renrafen.vending.util.network.models.PaymentMethodOneClickListResponse
import com.renrafen.vending.util.network.models.ProfileDataResponse
import com.renrafen.vending.util.network.models.PurchaseListResponse
import com.renrafen.vending.util.network.models.PurchasePayRemainingFinalizeRequest
import com.renrafen.vending.util.network.models.PurchasePayRemainingFinalizeResponse
import com.renrafen.vending.util.network.models.PurchasePayRemainingRequest
import com.renrafen.vending.util.network.models.PurchasePayRemainingResponse
import com.renrafen.vending.util.network.models.RecoveryTransactionRequest
import com.renrafen.vending.util.network.models.ShoppingCheckoutFinalizeRequest
import com.renrafen.vending.util.network.models.ShoppingCheckoutFinalizeResponse
import com.renrafen.vending.util.network.models.ShoppingCheckoutProductRequest
import com.renrafen.vending.util.network.models.ShoppingCheckoutProductResponse
import com.renrafen.vending.util.network.models.StartConnectionRequest
import com.renrafen.vending.util.network.models.StartConnectionResponse
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TicketClusteredResponse
import com.renrafen.vending.util.network.models.TicketHistoryResponse
import com.renrafen.vending.util.network.models.TransactionHistoryResponse
import com.renrafen.vending.util.network.models.UpdateStatusRequest
import com.renrafen.vending.util.network.models.VerifyOtpRequest
import com.renrafen.vending.util.network.models.VerifyOtpResponse
import com.renrafen.vending.util.network.models.VerifyQrCodeResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The app service for the coroutine callers (repositories and view models). The routes are those
 * of AppApi: where both name one endpoint (getPurchasesList, connectionPreAuth,
 * updateNotificationStatus, openTicket, ...) they share its path.
 */
interface SmartVendingApi {

    /**
     * Sends the same path and parameters as getPurchasesList below; only the type the body is
     * decoded into differs. sessionToken is a Long that Retrofit writes as its decimal text, and
     * each null parameter is left off the URL.
     */
    @GET("getPurchasesList")
    suspend fun getPurchaseList(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("vmBleAddress") vmBleAddress: String?,
        @Query("sessionToken") sessionToken: Long?,
        @Query("paymentMethodType") paymentMethodType: String?
    ): PurchaseListResponse

    /**
     * Twin of getPurchaseList that builds an identical request but decodes it as
     * FridgePurchaseListResponse, so the two must be kept in step.
     */
    @GET("getPurchasesList")
    suspend fun getPurchasesList(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("vmBleAddress") vmBleAddress: String?,
        @Query("sessionToken") sessionToken: Long?,
        @Query("paymentMethodType") paymentMethodType: String?
    ): FridgePurchaseListResponse

    /**
     * Instead of vmBleAddress, this call carries bleName and bleNamePrefix, and any of them that
     * is null is omitted from the query.
     */
    @GET("getWallet")
    suspend fun getWallet(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("bleName") bleName: String?,
        @Query("bleNamePrefix") bleNamePrefix: String?
    ): UserWalletResponse

    /**
     * Sends at most one vmBleAddress; with null the request goes out without it.
     */
    @GET("checkVm")
    suspend fun checkVm(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("vmBleAddress") vmBleAddress: String?
    ): CheckVmResponse

    /**
     * qrCode is non-null, so it is always sent, while operation is omitted when null.
     */
    @GET("verifyQrCode")
    suspend fun verifyQrCode(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("qrCode") qrCode: String,
        @Query("operation") operation: String?
    ): VerifyQrCodeResponse

    /**
     * The array becomes a repeated vmBleAddress parameter, one per element. For the elements "A1"
     * and "B2" the URL carries vmBleAddress=A1&vmBleAddress=B2, and an empty array adds none.
     */
    @GET("getVmInfo")
    suspend fun getVmInfo(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("vmBleAddress") vmBleAddresses: Array<String>
    ): VMInfoResponse

    /**
     * Like getNotificationDetail, this call takes userId but no walletBrand.
     */
    @GET("getProfileData")
    suspend fun getProfileData(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?
    ): ProfileDataResponse

    /**
     * This and startConnectionForQrCode share request and response types and differ only in path,
     * so the route alone decides how the server treats the request.
     */
    @POST("startConnection")
    suspend fun startConnection(@Body request: StartConnectionRequest): StartConnectionResponse

    @POST("startConnectionForQrCode")
    suspend fun startConnectionForQrCode(@Body request: StartConnectionRequest): StartConnectionResponse

    /**
     * The body and reply are plain models with no query map, so any common parameters must be
     * inside CheckConnectionRequest.
     */
    @POST("checkConnection")
    suspend fun checkConnection(@Body request: CheckConnectionRequest): CheckConnectionResponse

    @POST("makeConnection")
    suspend fun makeConnection(@Body request: MakeConnectionRequest): MakeConnectionResponse

    /**
     * This, makeConnectionPreAuth and cancelPreAuth post the same request type to the same path
     * and decode the same response. The server cannot tell them apart, so what a call means
     * depends only on the fields set in the request.
     */
    @POST("connectionPreAuth")
    suspend fun connectionPreAuth(@Body request: ConnectionPreAuthRequest): ConnectionPreAuthResponse

    @POST("connectionPreAuth")
    suspend fun makeConnectionPreAuth(@Body request: ConnectionPreAuthRequest): ConnectionPreAuthResponse

    @POST("connectionPreAuth")
    suspend fun cancelPreAuth(@Body request: ConnectionPreAuthRequest): ConnectionPreAuthResponse

    /**
     * Takes the same body type as addPaymentMethodFinalize but decodes only a BaseResponse.
     */
    @POST("connectionPreAuthFinalize")
    suspend fun connectionPreAuthFinalize(@Body request: AddPaymentMethodFinalizeRequest): BaseResponse

    /**
     * Returns its own EndConnectionResponse, separate from the other connection replies.
     */
    @POST("endConnection")
    suspend fun endConnection(@Body request: EndConnectionRequest): EndConnectionResponse

    /**
     * Its response type comes from the dto package rather than the network models package that
     * most POST replies use.
     */
    @POST("recoveryTransactions")
    suspend fun recoveryTransactions(@Body request: RecoveryTransactionRequest): RecoveryTransactionsResponse

    @GET("getShoppingCatalog")
    suspend fun getShoppingCatalog(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): ShoppingCatalogResponse

    /**
     * retailerId is nullable, and when null the request carries no retailerId parameter at all.
     */
    @GET("getShoppingRetailerDetail")
    suspend fun getShoppingRetailerDetail(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("retailerId") retailerId: String?
    ): ShoppingRetailerDetailResponse

    @GET("getShoppingPaymentMethods")
    suspend fun getShoppingPaymentMethods(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): ShoppingPaymentMethodResponse

    /**
     * The two checkout calls use separate request and response types, so data from the first reply
     * has to be copied into the finalize request by the caller.
     */
    @POST("shoppingCheckoutProduct")
    suspend fun shoppingCheckoutProduct(@Body request: ShoppingCheckoutProductRequest): ShoppingCheckoutProductResponse

    @POST("shoppingCheckoutFinalize")
    suspend fun shoppingCheckoutFinalize(@Body request: ShoppingCheckoutFinalizeRequest): ShoppingCheckoutFinalizeResponse

    @GET("getWelfareServiceProfiles")
    suspend fun getWelfareServiceProfiles(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): WelfareServiceProfileListResponse

    /**
     * welfareServiceProfileId is a non-null Int, so it is always sent as its decimal text, for
     * example 42 becomes welfareServiceProfileId=42.
     */
    @GET("getWelfareServiceProfileDetail")
    suspend fun getWelfareServiceProfileDetail(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("welfareServiceProfileId") welfareServiceProfileId: Int
    ): NewWelfareServiceProfileDetailResponse

    @GET("getPaymentMethodsOneClick")
    suspend fun getPaymentMethodsOneClick(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): PaymentMethodOneClickListResponse

    /**
     * This call is the only one-click payment call with its own reply type; the finalize, delete
     * and set-default calls all decode PaymentMethodOneClickListResponse, the type
     * getPaymentMethodsOneClick returns.
     */
    @POST("addOneClickPaymentMethod")
    suspend fun addOneClickPaymentMethod(
        @Body addPaymentMethodOneClickRequest: AddPaymentMethodOneClickRequest
    ): AddPaymentMethodOneClickResponse

    @POST("addPaymentMethodFinalize")
    suspend fun addPaymentMethodFinalize(
        @Body addPaymentMethodFinalizeRequest: AddPaymentMethodFinalizeRequest
    ): PaymentMethodOneClickListResponse

    /**
     * This and setDefaultOneClickPaymentMethod post the same EditPaymentMethodOneClickRequest to
     * different paths, so only the route selects the operation.
     */
    @POST("deleteOneClickPaymentMethod")
    suspend fun deleteOneClickPaymentMethod(@Body request: EditPaymentMethodOneClickRequest): PaymentMethodOneClickListResponse

    @POST("setDefaultOneClickPaymentMethod")
    suspend fun setDefaultOneClickPaymentMethod(@Body request: EditPaymentMethodOneClickRequest): PaymentMethodOneClickListResponse

    /**
     * Its reply type comes from the dto package, like recoveryTransactions.
     */
    @POST("updateNotificationStatus")
    suspend fun updateNotificationStatus(@Body request: UpdateStatusRequest): UpdateNotificationsResponse

    /**
     * notificationId is a nullable String, so a null id sends the request with no notificationId
     * parameter.
     */
    @GET("getNotificationDetail")
    suspend fun getNotificationDetail(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("notificationId") notificationId: String?
    ): NotificationDetailResponse

    /**
     * tutorialLanguage is non-null and always sent, unlike the nullable userId and walletBrand.
     */
    @GET("getTutorialList")
    suspend fun getTutorialList(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("tutorialLanguage") tutorialLanguage: String
    ): TutorialListResponse

    /**
     * Takes the same parameter set as getTransactionHistory below, differing only in path and
     * response type.
     */
    @GET("getTicketHistory")
    suspend fun getTicketHistory(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): TicketHistoryResponse

    @GET("getTransactionHistory")
    suspend fun getTransactionHistory(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): TransactionHistoryResponse

    /**
     * mode and surveyListType are both optional; each is left off the URL when null.
     */
    @GET("getSurveyList")
    suspend fun getSurveyList(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("mode") mode: String?,
        @Query("surveyListType") surveyListType: String?
    ): SurveyListResponse

    /**
     * The pay-remaining calls use separate request and response types for the start and finalize
     * steps, so the caller carries data from one reply into the next request.
     */
    @POST("purchasePayRemaining")
    suspend fun purchasePayRemaining(
        @Body purchasePayRemainingRequest: PurchasePayRemainingRequest
    ): PurchasePayRemainingResponse

    @POST("purchasePayRemainingFinalize")
    suspend fun purchasePayRemainingFinalize(
        @Body purchasePayRemainingFinalizeRequest: PurchasePayRemainingFinalizeRequest
    ): PurchasePayRemainingFinalizeResponse

    /**
     * Because this returns Retrofit's Response, a non-2xx reply does not throw: the caller must
     * check isSuccessful, and body() is null in that case.
     */
    @POST("openTicket")
    suspend fun openTicket(@Body ticketClusteredRequest: TicketClusteredRequest): Response<TicketClusteredResponse>

    /**
     * The OTP calls each have their own request and response types and no query map, so user
     * identification must travel in the body.
     */
    @POST("generateUserOtp")
    suspend fun generateUserOtp(@Body request: GenerateOtpRequest): GenerateOtpResponse

    @POST("verifyUserOtp")
    suspend fun verifyUserOtp(@Body request: VerifyOtpRequest): VerifyOtpResponse

    /**
     * Like every POST here, a non-2xx reply makes this suspend call throw rather than return a
     * ChangePinCodeResponse.
     */
    @POST("changePincode")
    suspend fun changePincode(@Body request: ChangePinCodeRequest): ChangePinCodeResponse
}
