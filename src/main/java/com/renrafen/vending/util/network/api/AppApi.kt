/*
 * Declares the app service's HTTP calls, and Retrofit builds the implementation. Every call
 * returns a cold RxJava source: the request is sent only when it is subscribed, and sent again on
 * each new subscription. Single and Maybe yield the body parsed into the named response type,
 * Completable only reports completion, and non-2xx replies arrive as errors. Most GET reads take a
 * queryParams map, whose entries are added as extra query parameters beside the named ones. A
 * @Query argument passed as null is left out of the URL, so a null token sends no access_token
 * parameter at all.
 */
package com.renrafen.vending.util.network.api

import com.renrafen.vending.model.dto.BraintreeNonceToServerResponse
import com.renrafen.vending.model.dto.BraintreerAuthResponse
import com.renrafen.vending.model.dto.CheckFbResponse
import com.renrafen.vending.model.dto.CheckTransferResponse
import com.renrafen.vending.model.dto.CheckVmResponse
import com.renrafen.vending.model.dto.DeleteAccountResponse
import com.renrafen.vending.model.dto.EasyTransacInitResponse
import com.renrafen.vending.model.dto.EasytransacOneClickResponse
import com.renrafen.vending.model.dto.EasytransacPaymentsMethodResponse
import com.renrafen.vending.model.dto.FilterContactsResponse
import com.renrafen.vending.model.dto.FondyInitResponse
import com.renrafen.vending.model.dto.LoyaltyCatalogItemResponse
import com.renrafen.vending.model.dto.LoyaltyCatalogResponse
import com.renrafen.vending.model.dto.MultipartProfileImageResponse
import com.renrafen.vending.model.dto.NewVerificationCodeResponse
import com.renrafen.vending.model.dto.NotificationsResponse
import com.renrafen.vending.model.dto.PrivacyPolicyResponse
import com.renrafen.vending.model.dto.PromoAdvResponse
import com.renrafen.vending.model.dto.PromoPreviewResponse
import com.renrafen.vending.model.dto.RBKMoneyInitResponse
import com.renrafen.vending.model.dto.RecoveryTransactionsResponse
import com.renrafen.vending.model.dto.ResultResponse
import com.renrafen.vending.model.dto.SatispayFinalizeResponse
import com.renrafen.vending.model.dto.SatispayInitResponse
import com.renrafen.vending.model.dto.ScreenRuleDetail
import com.renrafen.vending.model.dto.ScreensResponse
import com.renrafen.vending.model.dto.SendAttestationResponse
import com.renrafen.vending.model.dto.ServicesListResponse
import com.renrafen.vending.model.dto.SetProfileImgConsentResponse
import com.renrafen.vending.model.dto.TermsConditionsResponse
import com.renrafen.vending.model.dto.UpdateNotificationsResponse
import com.renrafen.vending.model.dto.UpdateProfileResponse
import com.renrafen.vending.model.dto.UserWalletResponse
import com.renrafen.vending.model.dto.VMInfoResponse
import com.renrafen.vending.model.dto.VmProductsResponse
import com.renrafen.vending.model.dto.WordlineInitResponse
import com.renrafen.vending.model.dto.WordlineOneClickResponse
import com.renrafen.vending.model.dto.WordlinePaymentsMethodResponse
import com.renrafen.vending.model.dto.XPayInitResponse
import com.renrafen.vending.model.dto.XPayNonceToServerResponse
import com.renrafen.vending.model.dto.XpayPaymentsMethodResponse
import com.renrafen.vending.ui.survey.UpdateSurveyResponse
import com.renrafen.vending.util.network.models.AddPaymentMethodFinalizeRequest
import com.renrafen.vending.util.network.models.BaseResponse
import com.renrafen.vending.util.network.models.BindNfcCardRequest
import com.renrafen.vending.util.network.models.BraintreeResponse
import com.renrafen.vending.util.network.models.BraintreeSendNonceToServerRequest
import com.renrafen.vending.util.network.models.BreakAreaTimeSlotResponse
import com.renrafen.vending.util.network.models.BreakReservationRequest
import com.renrafen.vending.util.network.models.BreakReservationResponse
import com.renrafen.vending.util.network.models.BreakStatusResponse
import com.renrafen.vending.util.network.models.CardNfcDetailResponse
import com.renrafen.vending.util.network.models.ChangeCardNfcStatusRequest
import com.renrafen.vending.util.network.models.CheckAdditionalResultRequest
import com.renrafen.vending.util.network.models.CheckTransferRequest
import com.renrafen.vending.util.network.models.CloudpaymentsFinalizeRequest
import com.renrafen.vending.util.network.models.CloudpaymentsFinalizeResponse
import com.renrafen.vending.util.network.models.CloudpaymentsInitResponse
import com.renrafen.vending.util.network.models.CloudpaymentsOneClickPaymentsResponse
import com.renrafen.vending.util.network.models.CompleteProfilePopUpShowedRequest
import com.renrafen.vending.util.network.models.ConfirmEmailRequest
import com.renrafen.vending.util.network.models.ConfirmPhoneNumberRequest
import com.renrafen.vending.util.network.models.ConnectionPreAuthRequest
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse
import com.renrafen.vending.util.network.models.DeleteAccountRequest
import com.renrafen.vending.util.network.models.DeleteCloudpaymentsOneClickRequest
import com.renrafen.vending.util.network.models.DeleteEasytransacOneClickRequest
import com.renrafen.vending.util.network.models.DeleteWordlineOneClickRequest
import com.renrafen.vending.util.network.models.DeleteXpayOneClickRequest
import com.renrafen.vending.util.network.models.EasytransacPaymentOneClickRequest
import com.renrafen.vending.util.network.models.EcommercePurchaseRequest
import com.renrafen.vending.util.network.models.FilterContactsRequest
import com.renrafen.vending.util.network.models.FondyFinalizeRequest
import com.renrafen.vending.util.network.models.GetPrivacyPolicyRequest
import com.renrafen.vending.util.network.models.GetTermsConditionRequest
import com.renrafen.vending.util.network.models.LogEventRequest
import com.renrafen.vending.util.network.models.LogoutRequest
import com.renrafen.vending.util.network.models.LoyaltyCancelSessionRequest
import com.renrafen.vending.util.network.models.LoyaltyTutorialAcceptedRequest
import com.renrafen.vending.util.network.models.LoyaltyUnlockCatalogItemRequest
import com.renrafen.vending.util.network.models.MakeConnectionRequest
import com.renrafen.vending.util.network.models.MakeConnectionResponse
import com.renrafen.vending.util.network.models.NotifyCreditRequest
import com.renrafen.vending.util.network.models.NotifyRechargeRequest
import com.renrafen.vending.util.network.models.OnlineRechargeRequest
import com.renrafen.vending.util.network.models.ProfileDataResponse
import com.renrafen.vending.util.network.models.PromoListResponse
import com.renrafen.vending.util.network.models.PurchaseListResponse
import com.renrafen.vending.util.network.models.PurchaseProductRequest
import com.renrafen.vending.util.network.models.RecaptchaResponse
import com.renrafen.vending.util.network.models.RecoveryTransactionRequest
import com.renrafen.vending.util.network.models.SatispayFinalizeRequest
import com.renrafen.vending.util.network.models.SendAttestationRequest
import com.renrafen.vending.util.network.models.SendNewPinRequest
import com.renrafen.vending.util.network.models.SetEmailToConfirmRequest
import com.renrafen.vending.util.network.models.SetFacebookAccountRequest
import com.renrafen.vending.util.network.models.SetPhoneNumberRequest
import com.renrafen.vending.util.network.models.SetPhoneNumberResponse
import com.renrafen.vending.util.network.models.SetProfileImageConsentRequest
import com.renrafen.vending.util.network.models.SetPushTokenRequest
import com.renrafen.vending.util.network.models.SetUserInfoRequest
import com.renrafen.vending.util.network.models.SkipRegistrationStepRequest
import com.renrafen.vending.util.network.models.StartConnectionRequest
import com.renrafen.vending.util.network.models.StartConnectionResponse
import com.renrafen.vending.util.network.models.SwitchWalletRequest
import com.renrafen.vending.util.network.models.SwitchWalletResponse
import com.renrafen.vending.util.network.models.SyncResultResponse
import com.renrafen.vending.util.network.models.SyncWalletRequest
import com.renrafen.vending.util.network.models.TicketClusteredRequest
import com.renrafen.vending.util.network.models.TransferCreditRequest
import com.renrafen.vending.util.network.models.UpdatePrivacyRequest
import com.renrafen.vending.util.network.models.UpdateProfileRequest
import com.renrafen.vending.util.network.models.UpdateStatusRequest
import com.renrafen.vending.util.network.models.UpdateSurveyStatusRequest
import com.renrafen.vending.util.network.models.UpdateWalletPrivacyRequest
import com.renrafen.vending.util.network.models.UserRegistrationInfoResponse
import com.renrafen.vending.util.network.models.UserRegistrationRequest
import com.renrafen.vending.util.network.models.UserRegistrationResponse
import com.renrafen.vending.util.network.models.WordlinePaymentOneClickRequest
import com.renrafen.vending.util.network.models.XpayFinalizeRequest
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The app service (Retrofit + RxJava). Each route is the method name under the app-service base
 * URL, except check-app-version; reads are GET with the common fields as query parameters, writes
 * POST a JSON body. An access token given explicitly travels as the access_token query parameter.
 */
interface AppApi {

    /**
     * Posts a batch of log events in the body; it completes without reading a reply body.
     */
    @POST("sendLogEvents")
    fun sendLogEvents(
        @Body logEventRequest: LogEventRequest
    ): Completable

    /**
     * Posts profile changes and discards the reply; the token travels in the query.
     */
    @POST("updateProfile")
    fun updateProfile(
        @Query("access_token") accessToken: String?,
        @Body updateProfileRequest: UpdateProfileRequest
    ): Completable

    /**
     * Takes the same body as updateProfile but posts it to updateProfileForEditing, and returns
     * the parsed UpdateProfileResponse instead of just completing.
     */
    @POST("updateProfileForEditing")
    fun updateProfileForEditing(
        @Query("access_token") accessToken: String?,
        @Body updateProfileRequest: UpdateProfileRequest
    ): Single<UpdateProfileResponse>

    /**
     * Sends userId, walletBrandCode and vmRbtAddress beside the map, each left out when null. Note
     * the walletBrandCode name rather than walletBrand.
     */
    @GET("getBreakAreas")
    fun getBreakAreas(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrandCode") walletBrandCode: String?,
        @Query("vmRbtAddress") vmRbtAddress: String?
    ): Single<BreakStatusResponse>

    /**
     * breakAreaId is a non-null Int, so it is always in the query, while userId and
     * walletBrandCode drop out when null.
     */
    @GET("getBreakAreaTimeSlot")
    fun getBreakAreaTimeSlot(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrandCode") walletBrandCode: String?,
        @Query("breakAreaId") breakAreaId: Int
    ): Single<BreakAreaTimeSlotResponse>

    /**
     * Posts a reservation and returns the server's reservation reply as a Single.
     */
    @POST("makeBreakReservation")
    fun makeBreakReservation(
        @Body breakReservationRequest: BreakReservationRequest
    ): Single<BreakReservationResponse>

    /**
     * Registration post whose reply arrives as a Maybe of UserRegistrationResponse.
     */
    @POST("userRegistration")
    fun userRegistration(
        @Body userRegistrationRequest: UserRegistrationRequest
    ): Maybe<UserRegistrationResponse>

    /**
     * Sends five named parameters beside the map. forceToSendBySms goes out as true or false, or
     * is left out when null, as are the four strings.
     */
    @GET("recaptchaStatus")
    fun recaptchaStatus(
        @QueryMap queryParams: Map<String, String>,
        @Query("countryIsoCode") countryIsoCode: String?,
        @Query("phoneNumberWithPrefix") phoneNumberWithPrefix: String?,
        @Query("serviceType") serviceType: String?,
        @Query("hms") hms: String?,
        @Query("forceToSendBySms") forceToSendBySms: Boolean?
    ): Single<RecaptchaResponse>

    /**
     * Token in the query and phone data in the body; the reply is a Maybe of
     * SetPhoneNumberResponse.
     */
    @POST("setPhoneNumber")
    fun setPhoneNumber(
        @Query("access_token") accessToken: String?,
        @Body setPhoneNumberRequest: SetPhoneNumberRequest
    ): Maybe<SetPhoneNumberResponse>

    /**
     * Same request type as setPhoneNumber, but the reply is parsed as a
     * NewVerificationCodeResponse.
     */
    @POST("updatePhoneNumber")
    fun updatePhoneNumber(
        @Query("access_token") accessToken: String?,
        @Body setPhoneNumberRequest: SetPhoneNumberRequest
    ): Maybe<NewVerificationCodeResponse>

    /**
     * Body-only post; the reply is the generic BaseResponse, delivered as a Maybe.
     */
    @POST("setEmailToConfirm")
    fun setEmailToConfirm(
        @Body setEmailToConfirmRequest: SetEmailToConfirmRequest
    ): Maybe<BaseResponse>

    /**
     * Sends the confirmation in the request body with no query parameters; the reply is
     * BaseResponse.
     */
    @POST("confirmEmail")
    fun confirmEmail(
        @Body confirmEmailRequest: ConfirmEmailRequest
    ): Maybe<BaseResponse>

    /**
     * Posts user info in the body; completion is the only result.
     */
    @POST("setUserInfo")
    fun setUserInfo(
        @Body setUserInfoRequest: SetUserInfoRequest
    ): Completable

    /**
     * Posts privacy choices in the body; completion is the only result.
     */
    @POST("updatePrivacy")
    fun updatePrivacy(
        @Body updatePrivacyRequest: UpdatePrivacyRequest
    ): Completable

    /**
     * The omniToken argument is sent as the access_token query parameter.
     */
    @POST("confirmPhoneNumber")
    fun confirmPhoneNumber(
        @Query("access_token") omniToken: String?,
        @Body confirmPhoneNumberRequest: ConfirmPhoneNumberRequest
    ): Completable

    /**
     * Posts a SendNewPinRequest; the reply is parsed as a NewVerificationCodeResponse inside a
     * Maybe.
     */
    @POST("sendNewPin")
    fun sendNewPin(
        @Body sendNewPinRequest: SendNewPinRequest
    ): Maybe<NewVerificationCodeResponse>

    /**
     * Posts a skip-step request; BaseResponse arrives as a Single rather than a Maybe.
     */
    @POST("skipRegistrationStep")
    fun skipRegistrationStep(
        @Body skipRegistrationStepRequest: SkipRegistrationStepRequest
    ): Single<BaseResponse>

    /**
     * Reads registration info for userId, which is omitted from the URL when null.
     */
    @GET("getUserRegistrationInfo")
    fun getUserRegistrationInfo(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?
    ): Maybe<UserRegistrationInfoResponse>

    /**
     * Reads profile data for userId, with the same query shape as getUserRegistrationInfo.
     */
    @GET("getProfileData")
    fun getProfileData(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?
    ): Maybe<ProfileDataResponse>

    /**
     * The body comes first and the token second in the signature, the reverse of updateProfile;
     * completion only.
     */
    @POST("completeProfilePopUpShowed")
    fun completeProfilePopUpShowed(
        @Body request: CompleteProfilePopUpShowedRequest,
        @Query("access_token") accessToken: String?
    ): Completable

    /**
     * This is the only route not named after its method. All four named parameters are non-null
     * Strings, so each is always sent, and clientOsVersion goes out as os.
     */
    @GET("check-app-version")
    fun checkAppVersion(
        @QueryMap queryParams: Map<String, String>,
        @Query("brand") brand: String,
        @Query("appVersion") appVersion: String,
        @Query("os") clientOsVersion: String,
        @Query("language") language: String
    ): Maybe<BaseResponse>

    /**
     * Sends fbId beside the map; it is left out of the URL when null.
     */
    @GET("checkFbStatus")
    fun checkFbStatus(
        @QueryMap queryParams: Map<String, String>,
        @Query("fbId") fbId: String?
    ): Single<CheckFbResponse>

    /**
     * Posts the account link with the token in the query; no reply body is read.
     */
    @POST("setFacebookAccount")
    fun setFacebookAccount(
        @Body request: SetFacebookAccountRequest,
        @Query("access_token") accesToken: String?
    ): Completable

    /**
     * Sends a multipart body instead of JSON, so the caller builds the parts, including any fields
     * the server needs.
     */
    @POST("uploadProfileImage")
    fun uploadProfileImage(
        @Body multipartBody: MultipartBody
    ): Single<MultipartProfileImageResponse>

    /**
     * Posts the image consent with the token in the query; the reply is parsed into
     * SetProfileImgConsentResponse.
     */
    @POST("setProfileImageConsent")
    fun setProfileImageConsent(
        @Body request: SetProfileImageConsentRequest,
        @Query("access_token") accesToken: String?
    ): Single<SetProfileImgConsentResponse>

    /**
     * Posts the deletion request with the token in the query and returns the parsed
     * DeleteAccountResponse.
     */
    @POST("deleteAccount")
    fun deleteAccount(
        @Body request: DeleteAccountRequest,
        @Query("access_token") accesToken: String?
    ): Single<DeleteAccountResponse>

    /**
     * Posts the logout request with the token in the query; completion is the only result.
     */
    @POST("logout")
    fun logout(
        @Body request: LogoutRequest,
        @Query("access_token") accesToken: String?
    ): Completable

    /**
     * Posts the push token held in the body; completion only.
     */
    @POST("setPushToken")
    fun setPushToken(
        @Body setPushTokenRequest: SetPushTokenRequest
    ): Completable

    /**
     * Posts attestation data and returns the parsed SendAttestationResponse.
     */
    @POST("sendAttestation")
    fun sendAttestation(
        @Body sendAttestationRequest: SendAttestationRequest
    ): Single<SendAttestationResponse>

    /**
     * Token first, then body, in the signature; returns the generic BaseResponse.
     */
    @POST("checkAdditionalResult")
    fun checkAdditionalResult(
        @Query("access_token") accessToken: String?,
        @Body request: CheckAdditionalResultRequest
    ): Single<BaseResponse>

    /**
     * Posts a survey status and returns the parsed survey reply.
     */
    @POST("updateSurveyStatus")
    fun updateSurveyStatus(
        @Body updateStatusRequest: UpdateSurveyStatusRequest
    ): Single<UpdateSurveyResponse>

    /**
     * Takes the same request type as updateSurveyStatus but on its own route, and reads no reply
     * body.
     */
    @POST("updateSurveyStatusTutorial")
    fun updateSurveyStatusTutorial(
        @Body updateStatusRequest: UpdateSurveyStatusRequest
    ): Completable

    /**
     * Sends userId, walletBrand, bleName and bleNamePrefix beside the map, each left out when
     * null.
     */
    @GET("getWallet")
    fun getWallet(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("bleName") bleName: String?,
        @Query("bleNamePrefix") bleNamePrefix: String?
    ): Single<UserWalletResponse>

    /**
     * Posts the wallet switch and returns the parsed SwitchWalletResponse.
     */
    @POST("switchWallet")
    fun switchWallet(
        @Body request: SwitchWalletRequest
    ): Single<SwitchWalletResponse>

    /**
     * Posts wallet privacy choices with the token in the query; completion only.
     */
    @POST("updateWalletPrivacy")
    fun updateWalletPrivacy(
        @Body request: UpdateWalletPrivacyRequest,
        @Query("access_token") accesToken: String?
    ): Completable

    /**
     * A read sent as POST: the request goes in the body, the token in the query, and the policy
     * comes back parsed.
     */
    @POST("getPrivacyPolicy")
    fun getPrivacyPolicy(
        @Body request: GetPrivacyPolicyRequest,
        @Query("access_token") accesToken: String?
    ): Single<PrivacyPolicyResponse>

    /**
     * Also a read sent as POST, shaped like getPrivacyPolicy, returning TermsConditionsResponse.
     */
    @POST("getTermsCondition")
    fun getTermsCondition(
        @Body request: GetTermsConditionRequest,
        @Query("access_token") accesToken: String?
    ): Single<TermsConditionsResponse>

    /**
     * manualEntry is a nullable Boolean sent as true or false, or omitted when null. The other
     * four named parameters are also dropped when null.
     */
    @GET("getServicesList")
    fun getServicesList(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accessToken: String?,
        @Query("manualEntry") manualEntry: Boolean?,
        @Query("serviceType") serviceType: String?
    ): Single<ServicesListResponse>

    /**
     * Sends screenType with the user, brand and token beside the map; any of them is left out when
     * null.
     */
    @GET("getScreens")
    fun getScreens(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?,
        @Query("screenType") screenType: String?
    ): Single<ScreensResponse>

    /**
     * Same parameters as getScreens, but the reply is parsed into a ScreenRuleDetail.
     */
    @GET("getScreenRulesDetail")
    fun getScreenRulesDetail(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?,
        @Query("screenType") screenType: String?
    ): Single<ScreenRuleDetail>

    /**
     * Sends vmBleAddress with the user and wallet brand; returns VMInfoResponse.
     */
    @GET("getVmInfo")
    fun getVmInfo(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("vmBleAddress") vmBleAddress: String?
    ): Single<VMInfoResponse>

    /**
     * Same parameters as getVmInfo on the checkVm route, parsed into CheckVmResponse.
     */
    @GET("checkVm")
    fun checkVm(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("vmBleAddress") vmBleAddress: String?
    ): Single<CheckVmResponse>

    /**
     * Posts the start-connection request; the reply arrives as a Single.
     */
    @POST("startConnection")
    fun startConnection(
        @Body request: StartConnectionRequest
    ): Single<StartConnectionResponse>

    /**
     * Posts the connection request; the reply arrives as a Maybe rather than a Single.
     */
    @POST("makeConnection")
    fun makeConnection(
        @Body request: MakeConnectionRequest
    ): Maybe<MakeConnectionResponse>

    /**
     * Posts the pre-authorization request and returns the parsed ConnectionPreAuthResponse.
     */
    @POST("connectionPreAuth")
    fun connectionPreAuth(
        @Body request: ConnectionPreAuthRequest
    ): Single<ConnectionPreAuthResponse>

    /**
     * Takes an AddPaymentMethodFinalizeRequest body and returns the generic BaseResponse.
     */
    @POST("connectionPreAuthFinalize")
    fun connectionPreAuthFinalize(
        @Body request: AddPaymentMethodFinalizeRequest
    ): Single<BaseResponse>

    /**
     * sessionToken is a nullable Long and paymentMethodType a String; both are omitted when null,
     * like the other three named parameters.
     */
    @GET("getPurchasesList")
    fun getPurchasesList(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("vmBleAddress") vmBleAddress: String?,
        @Query("sessionToken") sessionToken: Long?,
        @Query("paymentMethodType") paymentMethodType: String?
    ): Single<PurchaseListResponse>

    /**
     * Identifies the machine by vmBleName and uses walletBrandCode rather than the walletBrand
     * used by most reads.
     */
    @GET("getVmProducts")
    fun getVmProducts(
        @QueryMap queryParams: Map<String, String>,
        @Query("access_token") accesToken: String?,
        @Query("vmBleName") vmBleName: String?,
        @Query("walletBrandCode") walletBrandCode: String?
    ): Single<VmProductsResponse>

    /**
     * access_token defaults to null, so a call that passes only the request sends no token
     * parameter.
     */
    @POST("recoveryTransactions")
    fun recoveryTransactions(
        @Body request: RecoveryTransactionRequest,
        @Query("access_token") accessToken: String? = null
    ): Single<RecoveryTransactionsResponse>

    /**
     * Posts a purchase; the reply is the SyncResultResponse shared by all sync and notify routes.
     */
    @POST("syncPurchaseProduct")
    fun syncPurchaseProduct(
        @Body request: PurchaseProductRequest
    ): Single<SyncResultResponse>

    /**
     * Posts a wallet sync; the reply type is the same SyncResultResponse as the other sync routes.
     */
    @POST("syncWallet")
    fun syncWallet(
        @Body request: SyncWalletRequest
    ): Single<SyncResultResponse>

    /**
     * The four sync…OnlineRecharge routes all take OnlineRechargeRequest and return
     * SyncResultResponse; only the path differs.
     */
    @POST("syncBraintreeOnlineRecharge")
    fun syncBraintreeOnlineRecharge(
        @Body request: OnlineRechargeRequest
    ): Single<SyncResultResponse>

    /**
     * XPay path of the shared online-recharge sync shape.
     */
    @POST("syncXPayOnlineRecharge")
    fun syncXPayOnlineRecharge(
        @Body request: OnlineRechargeRequest
    ): Single<SyncResultResponse>

    /**
     * Fondy path of the shared online-recharge sync shape.
     */
    @POST("syncFondyOnlineRecharge")
    fun syncFondyOnlineRecharge(
        @Body request: OnlineRechargeRequest
    ): Single<SyncResultResponse>

    /**
     * Cloudpayments path of the shared online-recharge sync shape.
     */
    @POST("syncCloudpaymentsOnlineRecharge")
    fun syncCloudpaymentsOnlineRecharge(
        @Body request: OnlineRechargeRequest
    ): Single<SyncResultResponse>

    /**
     * Posts a NotifyRechargeRequest and returns SyncResultResponse.
     */
    @POST("notifyRecharge")
    fun notifyRecharge(
        @Body request: NotifyRechargeRequest
    ): Single<SyncResultResponse>

    /**
     * Posts a NotifyCreditRequest and returns SyncResultResponse.
     */
    @POST("notifyCredit")
    fun notifyCredit(
        @Body request: NotifyCreditRequest
    ): Single<SyncResultResponse>

    /**
     * Posts a credit transfer; the reply is SyncResultResponse, like the sync routes.
     */
    @POST("transferCredit")
    fun transferCredit(
        @Body request: TransferCreditRequest
    ): Single<SyncResultResponse>

    /**
     * Posts an e-commerce purchase; the reply is SyncResultResponse.
     */
    @POST("ecommercePurchase")
    fun ecommercePurchase(
        @Body request: EcommercePurchaseRequest
    ): Single<SyncResultResponse>

    /**
     * paymentContractNumber and selectedPaymentMethod are optional and are omitted when null, like
     * the user, brand and token.
     */
    @GET("initXpayPayment")
    fun initXpayPayment(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?,
        @Query("paymentContractNumber") paymentContractNumber: String?,
        @Query("selectedPaymentMethod") selectedPaymentMethod: String?
    ): Single<XPayInitResponse>

    /**
     * XPay one-click read for the user, brand and token beside the map.
     */
    @GET("getXpayOneClickPayments")
    fun getXpayOneClickPayments(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?
    ): Single<XpayPaymentsMethodResponse>

    /**
     * Sends the finalize request in the body and the token in the query; the reply is parsed as
     * XPayNonceToServerResponse.
     */
    @POST("finalizeXpayPayment")
    fun finalizeXpayPayment(
        @Body request: XpayFinalizeRequest,
        @Query("access_token") accesToken: String?
    ): Single<XPayNonceToServerResponse>

    /**
     * Body-only post; completion is the only result.
     */
    @POST("deleteXpayOneClick")
    fun deleteXpayOneClick(
        @Body deleteXpayOneClickRequest: DeleteXpayOneClickRequest
    ): Completable

    /**
     * amount is a non-null Int, so it is always in the query; selectedPaymentMethod drops out when
     * null.
     */
    @GET("satispayInit")
    fun satispayInit(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("selectedPaymentMethod") selectedPaymentMethod: String?,
        @Query("amount") amount: Int
    ): Single<SatispayInitResponse>

    /**
     * Posts the Satispay finalize request and returns the parsed SatispayFinalizeResponse.
     */
    @POST("satispayFinalize")
    fun satispayFinalize(
        @Body request: SatispayFinalizeRequest
    ): Single<SatispayFinalizeResponse>

    /**
     * Fondy init with user, brand and token; no amount is sent on this route.
     */
    @GET("initFondy")
    fun initFondy(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?
    ): Single<FondyInitResponse>

    /**
     * The reply is the generic ResultResponse rather than a Fondy-specific type.
     */
    @POST("finalizeFondyPayment")
    fun finalizeFondyPayment(
        @Body request: FondyFinalizeRequest,
        @Query("access_token") accesToken: String?
    ): Single<ResultResponse>

    /**
     * Unlike satispayInit, amount here is a nullable String, omitted when null, as is currency.
     */
    @GET("initRbk")
    fun initRbk(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?,
        @Query("amount") amount: String?,
        @Query("currency") currency: String?
    ): Single<RBKMoneyInitResponse>

    /**
     * Returns BraintreerAuthResponse; getBtClientToken takes the same parameters but parses a
     * BraintreeResponse.
     */
    @GET("getBraintreeClientToken")
    fun getBraintreeClientToken(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?
    ): Single<BraintreerAuthResponse>

    /**
     * Same query as getBraintreeClientToken on a different route and with a different reply type.
     */
    @GET("getBtClientToken")
    fun getBtClientToken(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accessToken: String?
    ): Single<BraintreeResponse>

    /**
     * Posts the nonce request with the token in the query and returns
     * BraintreeNonceToServerResponse.
     */
    @POST("sendBraintreeNonceToServer")
    fun sendBraintreeNonceToServer(
        @Body braintreeSendNonceToServerRequest: BraintreeSendNonceToServerRequest,
        @Query("access_token") accesToken: String?
    ): Single<BraintreeNonceToServerResponse>

    /**
     * amount is a non-null Int and always sent; currency is omitted when null.
     */
    @GET("easytransacInit")
    fun easytransacInit(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("amount") amount: Int,
        @Query("currency") currency: String?
    ): Single<EasyTransacInitResponse>

    /**
     * Easytransac one-click read for the user and brand; there is no token parameter.
     */
    @GET("getEasytransacOneClickPayments")
    fun getEasytransacOneClickPayments(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): Single<EasytransacPaymentsMethodResponse>

    /**
     * Deletes using only the request body; completion only.
     */
    @POST("deleteEasytransacOneClick")
    fun deleteEasytransacOneClick(
        @Body deleteEasytransacOneClickRequest: DeleteEasytransacOneClickRequest
    ): Completable

    /**
     * One-click payment post whose reply arrives as a Maybe.
     */
    @POST("easytransacPaymentOneClick")
    fun easytransacPaymentOneClick(
        @Body easytransacPaymentOneClickRequest: EasytransacPaymentOneClickRequest
    ): Maybe<EasytransacOneClickResponse>

    /**
     * Cloudpayments init with only the user and brand beside the map.
     */
    @GET("cloudPaymentsInit")
    fun cloudPaymentsInit(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): Single<CloudpaymentsInitResponse>

    /**
     * Cloudpayments one-click read, with the same query shape as its init.
     */
    @GET("getCloudpaymentsOneClickPayments")
    fun getCloudpaymentsOneClickPayments(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): Single<CloudpaymentsOneClickPaymentsResponse>

    /**
     * This route name begins with cloudpayments rather than delete, unlike the other one-click
     * deletes.
     */
    @POST("cloudpaymentsDeleteOneClick")
    fun cloudpaymentsDeleteOneClick(
        @Body deleteCloudpaymentsOneClickRequest: DeleteCloudpaymentsOneClickRequest
    ): Completable

    /**
     * Posts the finalize request and returns CloudpaymentsFinalizeResponse.
     */
    @POST("cloudpaymentsFinalize")
    fun cloudpaymentsFinalize(
        @Body finalizeRequest: CloudpaymentsFinalizeRequest
    ): Single<CloudpaymentsFinalizeResponse>

    /**
     * Like easytransacInit, plus recoveryTransactionId, which is omitted when null.
     */
    @GET("wordlineInit")
    fun wordlineInit(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("amount") amount: Int,
        @Query("currency") currency: String?,
        @Query("recoveryTransactionId") recoveryTransactionId: String?
    ): Single<WordlineInitResponse>

    /**
     * Wordline one-click read for the user and brand.
     */
    @GET("getWordlineOneClickPayments")
    fun getWordlineOneClickPayments(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): Single<WordlinePaymentsMethodResponse>

    /**
     * Deletes a Wordline one-click entry given in the body; no reply is read.
     */
    @POST("deleteWordlineOneClick")
    fun deleteWordlineOneClick(
        @Body deleteWordlineOneClickRequest: DeleteWordlineOneClickRequest
    ): Completable

    /**
     * One-click payment post returning a Maybe, as the Easytransac one does.
     */
    @POST("wordlinePaymentOneClick")
    fun wordlinePaymentOneClick(
        @Body wordlinePaymentOneClickRequest: WordlinePaymentOneClickRequest
    ): Maybe<WordlineOneClickResponse>

    /**
     * startIdExclusive is a nullable Int and limit a String. Null values for these and for
     * direction and publicContent are left out.
     */
    @GET("getNotifications")
    fun getNotifications(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("startIdExclusive") startIdExclusive: Int?,
        @Query("limit") limit: String?,
        @Query("direction") direction: String?,
        @Query("publicContent") publicContent: String?
    ): Single<NotificationsResponse>

    /**
     * Refresh with only userId and the token; the reply type is the same as getNotifications.
     */
    @GET("refreshNotifications")
    fun refreshNotifications(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("access_token") accessToken: String?
    ): Single<NotificationsResponse>

    /**
     * Posts to updateNotificationStatus even though the Kotlin name ends in State; token first,
     * then body.
     */
    @POST("updateNotificationStatus")
    fun updateNotificationState(
        @Query("access_token") accesToken: String?,
        @Body request: UpdateStatusRequest
    ): Single<UpdateNotificationsResponse>

    /**
     * Returns a Maybe of PromoListResponse, unlike the Single used by the other promo reads.
     */
    @GET("getPromoList")
    fun getPromoList(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): Maybe<PromoListResponse>

    /**
     * Sends promoId and promoType with the user, brand and token; each is omitted when null.
     */
    @GET("getPromoDetail")
    fun getPromoDetail(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?,
        @Query("promoId") promoId: String?,
        @Query("promoType") promoType: String?
    ): Single<PromoAdvResponse>

    /**
     * Promo preview read with only the user and brand.
     */
    @GET("getPromoPreview")
    fun getPromoPreview(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?
    ): Single<PromoPreviewResponse>

    /**
     * Posts the transfer check with the token in the query and returns CheckTransferResponse.
     */
    @POST("checkTransfer")
    fun checkTransfer(
        @Body checkTransferRequest: CheckTransferRequest,
        @Query("access_token") accesToken: String?
    ): Single<CheckTransferResponse>

    /**
     * Posts the contacts request with the token in the query and returns FilterContactsResponse.
     */
    @POST("filterContacts")
    fun filterContacts(
        @Body request: FilterContactsRequest,
        @Query("access_token") accesToken: String?
    ): Single<FilterContactsResponse>

    /**
     * Catalog read with the user, brand and token beside the map.
     */
    @GET("getLoyaltyCatalog")
    fun getLoyaltyCatalog(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?
    ): Single<LoyaltyCatalogResponse>

    /**
     * catalogItemId and catalogItemType are sent as strings, each omitted when null.
     */
    @GET("getLoyaltyCatalogItem")
    fun getLoyaltyCatalogItem(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrand") walletBrand: String?,
        @Query("access_token") accesToken: String?,
        @Query("catalogItemId") catalogItemId: String?,
        @Query("catalogItemType") catalogItemType: String?
    ): Single<LoyaltyCatalogItemResponse>

    /**
     * Body-only post with no token parameter; completion only.
     */
    @POST("unlockLoyaltyCatalogItem")
    fun unlockLoyaltyCatalogItem(
        @Body request: LoyaltyUnlockCatalogItemRequest
    ): Completable

    /**
     * Token in the query; completion is the only result.
     */
    @POST("loyaltyTutorialAccepted")
    fun loyaltyTutorialAccepted(
        @Body request: LoyaltyTutorialAcceptedRequest,
        @Query("access_token") accesToken: String?
    ): Completable

    /**
     * Same shape as loyaltyTutorialAccepted, on the loyaltyCancelSession route.
     */
    @POST("loyaltyCancelSession")
    fun loyaltyCancelSession(
        @Body request: LoyaltyCancelSessionRequest,
        @Query("access_token") accesToken: String?
    ): Completable

    /**
     * Posts a TicketClusteredRequest; openTicketForFault takes the same body on its own route.
     */
    @POST("openTicket")
    fun openTicket(
        @Body request: TicketClusteredRequest,
        @Query("access_token") accesToken: String?
    ): Completable

    /**
     * Same request and token as openTicket; completion only.
     */
    @POST("openTicketForFault")
    fun openTicketForFault(
        @Body request: TicketClusteredRequest,
        @Query("access_token") accesToken: String?
    ): Completable

    /**
     * Uses walletBrandCode, as getBreakAreas does, rather than walletBrand.
     */
    @GET("getCardDetails")
    fun getCardDetails(
        @QueryMap queryParams: Map<String, String>,
        @Query("userId") userId: String?,
        @Query("walletBrandCode") walletBrandCode: String?
    ): Single<CardNfcDetailResponse>

    /**
     * Returns the same CardNfcDetailResponse as getCardDetails.
     */
    @POST("changeNfcCardStatus")
    fun changeNfcCardStatus(
        @Body changeCardNfcStatusRequest: ChangeCardNfcStatusRequest
    ): Single<CardNfcDetailResponse>

    /**
     * Binding also replies with CardNfcDetailResponse.
     */
    @POST("bindCardNfc")
    fun bindCardNfc(
        @Body bindNfcCardRequest: BindNfcCardRequest
    ): Single<CardNfcDetailResponse>
}
