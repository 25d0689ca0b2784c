/*
 * Sends the app's REST calls to the vending backend and returns them as RxJava Single, Maybe or
 * Completable values. Each public method builds its request from the caller's arguments, from a
 * fresh map made by composeBaseQueryParam (app and device values plus a client timestamp), and
 * from the user id, wallet brand and OAuth tokens stored in UserDAO and UserWalletDAO, then hands
 * it to one of the SmartVendingService API objects. Many calls pass through wrapApiCall, which
 * reports the error, refreshes the access token once on a 401 and resubscribes, and logs out on a
 * 503. Calls built inside defer read the stored access token again at each subscription, so the
 * retry after a refresh sends the new token. Values read outside defer are fixed when the method
 * is called, not when it is subscribed.
 */
package com.renrafen.vending.util.network

import android.content.Context
import android.os.Build

import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.manager.NfcManager
import com.renrafen.vending.manager.multiwallet.MultiWalletManager
import com.renrafen.vending.manager.network.http.HttpManager
import com.renrafen.vending.manager.payments.BraintreeManager
import com.renrafen.vending.manager.preferences.SharedPreferenceManager
import com.renrafen.vending.model.CreditProblemInfo
import com.renrafen.vending.model.FaultProblemInfo
import com.renrafen.vending.model.TypeListNotificationDirection
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.dto.BraintreeNonceToServerResponse
import com.renrafen.vending.model.dto.BraintreerAuthResponse
import com.renrafen.vending.model.dto.CheckFbResponse
import com.renrafen.vending.model.dto.CheckTransferResponse
import com.renrafen.vending.model.dto.CheckVmResponse
import com.renrafen.vending.model.dto.ContactInfo
import com.renrafen.vending.model.dto.DeleteAccountResponse
import com.renrafen.vending.model.dto.EasyTransacInitResponse
import com.renrafen.vending.model.dto.EasytransacOneClickResponse
import com.renrafen.vending.model.dto.EasytransacPaymentsMethodResponse
import com.renrafen.vending.model.dto.FilterContactsResponse
import com.renrafen.vending.model.dto.FondyInitResponse
import com.renrafen.vending.model.dto.GetCitiesResponse
import com.renrafen.vending.model.dto.LoginWithOAuth2Response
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
import com.renrafen.vending.model.dto.RefreshOAuth2Response
import com.renrafen.vending.model.dto.ResultResponse
import com.renrafen.vending.model.dto.SatispayFinalizeResponse
import com.renrafen.vending.model.dto.SatispayInitResponse
import com.renrafen.vending.model.dto.ScreenRuleDetail
import com.renrafen.vending.model.dto.ScreensResponse
import com.renrafen.vending.model.dto.SendAttestationResponse
import com.renrafen.vending.model.dto.ServicesListResponse
import com.renrafen.vending.model.dto.SetProfileImgConsentResponse
import com.renrafen.vending.model.dto.TermsConditionsResponse
import com.renrafen.vending.model.dto.TransactionEntity
import com.renrafen.vending.model.dto.UpdateNotificationsResponse
import com.renrafen.vending.model.dto.UpdateProfileResponse
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.model.dto.UserWalletResponse
import com.renrafen.vending.model.dto.VMInfoResponse
import com.renrafen.vending.model.dto.VmProductsResponse
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel
import com.renrafen.vending.model.dto.WordlineInitResponse
import com.renrafen.vending.model.dto.WordlineOneClickResponse
import com.renrafen.vending.model.dto.WordlinePaymentsMethodResponse
import com.renrafen.vending.model.dto.XPayInitResponse
import com.renrafen.vending.model.dto.XPayNonceToServerResponse
import com.renrafen.vending.model.dto.XpayPaymentsMethodResponse
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.ui.survey.UpdateSurveyResponse
import com.renrafen.vending.ui.survey.model.SurveyInAppModel
import com.renrafen.vending.ui.utils.ErrorMessage
import com.renrafen.vending.ui.utils.SecurityUtils
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.TamperCheck
import com.renrafen.vending.util.logger.logdatamodel.EventModel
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
import com.renrafen.vending.util.network.models.UpdateNotificationRequest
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
import io.realm.Realm

import java.io.File
import java.math.BigDecimal
import java.util.HashMap
import java.util.Locale

import javax.net.ssl.SSLPeerUnverifiedException

import kotlin.math.roundToInt

import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.HttpException

/**
 * Holds no fields of its own. Every value it sends is read per call from its arguments, UserDAO,
 * UserWalletDAO, MultiWalletManager, shared preferences or the device, so calls share state only
 * through those stores.
 */
object SmartVendingClient {

    /**
     * Error handler shared by the Single calls. The branch order matters: a 401 is refreshed only
     * when a refresh token is stored. A 401 with no stored refresh token matches neither HTTP
     * branch and ends in the last branch as a plain failure.
     */
    private fun <T> Single<T>.wrapApiCall(c: Context): Single<T> {
        // The error message, when there is one, is reported before any branch runs. That includes
        // a 401 that is then retried successfully, so a recovered call still produces a report.
        return this.onErrorResumeNext { t: Throwable ->
            t.message?.let { CrashlyticsManager.sendFullscreenMessage(ErrorMessage(it)) }
            when {
                // Unauthorized: get a new access token using the stored refresh_token and retry the request.
                t is HttpException && t.code() == 401 && UserDAO.getOAuthTokens()["refreshToken"] != null -> {
                    // The refresh call is not wrapped itself. If the server rejects the refresh
                    // token, that error ends this stream directly, and no further refresh is
                    // tried.
                    refreshToken(c).flatMap {
                        // The new access token and its expiry are stored before the source is
                        // subscribed again. This is what lets sources built inside defer read the
                        // fresh token on the retry.
                        UserDAO.updateOAuthAccessTokens(it.accessToken, it.expiresIn)
                        // this is the receiver of the extension, the source without the handler,
                        // so a second 401 on the retry is not refreshed again: there is at most
                        // one refresh per subscription. Sources made with defer rerun their block
                        // and rebuild the request; sources built eagerly are resubscribed with the
                        // arguments they were created with.
                        this
                    }
                }
                // A 503 first triggers the logout for service unavailable through HttpManager. The
                // original error is then still delivered, so the subscriber sees the failure as
                // well.
                t is HttpException && t.code() == 503 -> {
                    HttpManager.getInstance().doRequest().doLogoutForServiceUnavailable()
                    Single.error(t)
                }
                // A certificate peer failure is delivered as the same error, with no logout and no
                // token refresh.
                t is SSLPeerUnverifiedException -> {
                    Single.error(t)
                }
                else -> throw t
            }
        }
    }

    /**
     * Completable counterpart of the Single handler, with the same reporting and the same branch
     * order. Any other error is thrown from the resume function, so the chain ends in error
     * instead of resuming.
     */
    private fun Completable.wrapApiCall(c: Context): Completable {
        return this.onErrorResumeNext { t: Throwable ->
            t.message?.let { CrashlyticsManager.sendFullscreenMessage(ErrorMessage(it)) }
            when {
                // Unauthorized: get a new access token using the stored refresh_token and retry the request.
                t is HttpException && t.code() == 401 && UserDAO.getOAuthTokens()["refreshToken"] != null -> {
                    // The refresh result is used through flatMapCompletable. The stored tokens are
                    // updated first, then the original Completable is subscribed again once; a
                    // failed refresh ends the chain.
                    refreshToken(c).flatMapCompletable {
                        UserDAO.updateOAuthAccessTokens(it.accessToken, it.expiresIn)
                        // The retried source is again the receiver without the handler, so a
                        // second 401 reaches the subscriber as is.
                        this
                    }
                }
                // The 503 branch has the same logout side effect as the Single version and still
                // signals the error.
                t is HttpException && t.code() == 503 -> {
                    HttpManager.getInstance().doRequest().doLogoutForServiceUnavailable()
                    Completable.error(t)
                }
                t is SSLPeerUnverifiedException -> {
                    Completable.error(t)
                }
                else -> throw t
            }
        }
    }

    /**
     * Reads the refresh token from UserDAO a second time and casts it with as String, which throws
     * on null. It must therefore only be called after a non-null refresh token has been confirmed,
     * as both wrappers do.
     */
    private fun refreshToken(c: Context): Single<RefreshOAuth2Response> {
        val refreshToken = UserDAO.getOAuthTokens()["refreshToken"] as String
        // The client id and secret fields are fixed literals, the scope is read,write,trust and
        // the grant type is refresh_token. The language is uppercased with Locale.ROOT, for
        // example it becomes IT. The call goes out without a wrapper, so its errors reach the
        // caller.
        return SmartVendingService.oAuthApi.refreshToken("restapp",
                "restapp",
                refreshToken,
                "read,write,trust",
                "refresh_token",
                Locale.getDefault().language.uppercase(Locale.ROOT)
        )
    }

    /**
     * Password-grant login with the phone number and PIN. It behaves like loginWithCredentials,
     * except that firstLogin is always sent as "true" and autoLogin as "false". It is not wrapped,
     * so a 401 or 503 reaches the subscriber with no refresh, report or logout.
     */
    fun confirmPin(
        c: Context,
        phoneNumberWithPrefix: String,
        pin: String,
        hasNfc: Boolean,
        countryIsoCode: String
    ): Single<LoginWithOAuth2Response> {
        // login takes its arguments by position, so the order must match loginWithCredentials. The
        // device brand, model and OS release come from Build, and booleans are sent as the text
        // true or false.
        return SmartVendingService.oAuthApi.login(
            composeBaseQueryParam(c),
            phoneNumberWithPrefix,
            pin,
            "restapp",
            "restapp",
            "read,write,trust",
            "password",
            Build.BRAND,
            Build.MODEL,
            Build.VERSION.RELEASE,
            hasNfc.toString(),
            "true",
            "false",
            countryIsoCode,
            false.toString()
        )
    }

    /**
     * Sends the event list as one request with device details from Build, and does nothing special
     * for an empty list. It is not wrapped, so failures reach the subscriber untouched.
     */
    fun sendLogEvents(c: Context, events: List<EventModel>, hasNfc: Boolean): Completable {
        return SmartVendingService.appApi.sendLogEvents(
            LogEventRequest(
                context = c,
                brand = Build.BRAND,
                model = Build.MODEL,
                hasNfc = hasNfc.toString(),
                clientOsVersion = Build.VERSION.RELEASE,
                events = events
            )
        )
    }

    /**
     * Validation runs right away, when the method is called, before anything is subscribed. The
     * given access token is fixed into the request at that moment. The returned Completable is
     * wrapped, so a 401 leads to one refresh and a resubscription of this same request.
     */
    fun updateProfile(
        c: Context,
        userProfile: UpdateProfileRequest.ProfileToUpdate,
        accessToken: String
    ): Completable {
        FormatUtil.validateProfileToUpdate(userProfile, c)
        return SmartVendingService.appApi.updateProfile(
            accessToken = accessToken,
            updateProfileRequest = UpdateProfileRequest(context = c, profileToUpdate = userProfile)
        ).wrapApiCall(c)
    }

    /**
     * Same request as updateProfile, sent to the editing endpoint, and returns the server response
     * instead of only completing. The stored access token is read each time the request is
     * subscribed; the given one is sent only when none is stored.
     */
    fun updateProfileForEditing(
        c: Context,
        userProfile: UpdateProfileRequest.ProfileToUpdate, accessToken: String): Single<UpdateProfileResponse> {

        // Runs once at call time, outside defer. A resubscription after a token refresh does not
        // validate again.
        FormatUtil.validateProfileToUpdate(userProfile, c)

        // Besides the token, the whole UpdateProfileRequest is rebuilt from the same userProfile
        // on each subscription.
        return Single.defer { SmartVendingService.appApi.updateProfileForEditing(
            accessToken = UserDAO.getOAuthTokens()["accessToken"] as String? ?: accessToken,
            updateProfileRequest = UpdateProfileRequest(context = c, profileToUpdate = userProfile)
        ) }.wrapApiCall(c)
    }

    /**
     * Password-grant login. firstLogin and autoLogin are passed on as the text true or false. Not
     * wrapped: callers get login errors, including a 401, exactly as the server returns them.
     */
    fun loginWithCredentials(
        c: Context,
        phoneNumberWithPrefix: String,
        pin: String,
        hasNfc: Boolean,
        firstLogin: Boolean,
        autoLogin: Boolean,
        countryIsoCode: String
    ): Single<LoginWithOAuth2Response> {
        // Takes a fresh base map, so clientTimestamp is the moment this method was called, not the
        // moment of subscription.
        return SmartVendingService.oAuthApi.login(
            composeBaseQueryParam(c),
            phoneNumberWithPrefix,
            pin,
            "restapp",
            "restapp",
            "read,write,trust",
            "password",
            Build.BRAND,
            Build.MODEL,
            Build.VERSION.RELEASE,
            hasNfc.toString(),
            firstLogin.toString(),
            autoLogin.toString(),
            countryIsoCode,
            false.toString()
        )
    }

    /**
     * Logs in with a Facebook token put where the phone number goes, and the literal fb put where
     * the PIN goes, with no country code. The parameters are declared autoLogin before firstLogin,
     * while the login call receives firstLogin first, so positional callers must follow this
     * method's own order.
     */
    fun loginWithFacebook(
        c: Context,
        facebookAccessToken: String,
        hasNfc: Boolean,
        autoLogin: Boolean,
        firstLogin: Boolean
    ): Single<LoginWithOAuth2Response> {
        return SmartVendingService.oAuthApi.login(
            composeBaseQueryParam(c),
            facebookAccessToken,
            "fb",
            "restapp",
            "restapp",
            "read,write,trust",
            "password",
            Build.BRAND,
            Build.MODEL,
            Build.VERSION.RELEASE,
            hasNfc.toString(),
            firstLogin.toString(),
            autoLogin.toString(),
            null,
            false.toString()
        )
    }

    /**
     * Compose the api base query parameters like app version, app key and app crc.
     *
     * @param context The context to use.
     * @return a [Map] containing all the mandatory query parameters.
     */
    private fun composeBaseQueryParam(context: Context): MutableMap<String, String> {
        // Each call makes a new map with seven keys, so callers may change their copy freely.
        // Because all seven keys are always put with non-null values, the !! lookups used
        // throughout this object cannot fail.
        return HashMap<String, String>().apply {
            // brand and appVersion are fixed literals. The methods that build request bodies copy
            // them, with the other keys, into the body fields of the same names.
            put("brand", "99")
            put("appVersion", "A_5.4.9")
            // appKey and appCrc are computed again on each call from TamperCheck, using the given
            // context and its application context.
            put("appKey", TamperCheck.getAppSignature(context))
            put("deviceId", OSUtils.getDeviceId(context))
            // Uppercased with the default locale, for example en becomes EN, while refreshToken
            // uppercases with Locale.ROOT.
            put("language", Locale.getDefault().language.uppercase(Locale.getDefault()))
            put("appCrc", TamperCheck.getCrc(context.applicationContext).toString())
            // Epoch milliseconds at the moment the map is built. For bodies built outside defer, a
            // retry after a token refresh sends this same timestamp again.
            put("clientTimestamp", System.currentTimeMillis().toString())
        }
    }

    /**
     * Lists break areas for the given wallet brand. The user id is read from UserDAO at call time.
     * bleAddress defaults to null, and null is passed on as is. The result is wrapped.
     */
    fun retrieveBreakAreas(
        c: Context,
        walletBrand: String,
        bleAddress: String? = null
    ): Single<BreakStatusResponse> {
        return SmartVendingService.appApi.getBreakAreas(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrandCode = walletBrand,
            vmRbtAddress = bleAddress
        ).wrapApiCall(c)
    }

    /**
     * Time slots for one break area, for the given wallet brand and the user id stored in UserDAO,
     * with the standard wrapper.
     */
    fun retrieveBreakAreaTimeSlot(
        c: Context,
        walletBrand: String,
        breakAreaId: Int
    ): Single<BreakAreaTimeSlotResponse> {
        return SmartVendingService.appApi.getBreakAreaTimeSlot(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrandCode = walletBrand,
            breakAreaId = breakAreaId
        ).wrapApiCall(c)
    }

    /**
     * Starts registration with a phone number. hasHMS is always sent as "false", and the recaptcha
     * token may be null. It returns a Maybe without a wrapper, so errors reach the caller
     * directly.
     */
    fun userRegistration(
        c: Context,
        phoneNumber: String,
        countryIsoCode: String,
        userPrivacyAndTermsModel: UserPrivacyAndTermsModel? = null,
        token: String?,
        skipCheckDeviceId: Boolean,
        fromVisualChallenge: Boolean
    ): Maybe<UserRegistrationResponse> {
        val userRegistrationRequest = UserRegistrationRequest(
            context = c,
            phoneNumber = phoneNumber,
            countryIsoCode = countryIsoCode,
            userPrivacy = userPrivacyAndTermsModel,
            hasHMS = "false",
            recaptchaResponseToken = token,
            skipCheckDeviceId = skipCheckDeviceId,
            fromVisualChallenge = fromVisualChallenge
        )
        return SmartVendingService.appApi.userRegistration(userRegistrationRequest)
    }

    /**
     * Queries the recaptcha requirement. hms is sent as text. forceToSendBySms defaults to false,
     * but it is nullable and an explicit null is passed on as null. Not wrapped.
     */
    fun getRecaptchaStatus(
        c: Context,
        serviceType: String,
        hms: Boolean,
        countryIsoCode: String,
        phoneNumber: String,
        forceToSendBySms: Boolean? = false
    ): Single<RecaptchaResponse> {
        return SmartVendingService.appApi.recaptchaStatus(
            queryParams = composeBaseQueryParam(c),
            countryIsoCode = countryIsoCode,
            phoneNumberWithPrefix = phoneNumber,
            serviceType = serviceType,
            hms = hms.toString(),
            forceToSendBySms = forceToSendBySms
        )
    }

    /**
     * Links a phone number to the given user id. facebookId is always the text "false". The
     * nullable accessToken goes straight to the API call, and the result is not wrapped.
     */
    fun setPhoneNumber(
        c: Context,
        userId: String,
        phoneNumber: String,
        countryIsoCode: String,
        userPrivacyAndTermsModel: UserPrivacyAndTermsModel?,
        accessToken: String?,
        token: String?,
        fromVisualChallenge: Boolean
    ): Maybe<SetPhoneNumberResponse> {
        val setPhoneNumberRequest = SetPhoneNumberRequest(
            context = c,
            phoneNumberWithPrefix = phoneNumber,
            userId = userId,
            countryIsoCode = countryIsoCode,
            userPrivacyAndTermsModel = userPrivacyAndTermsModel,
            facebookId = "false",
            recaptchaToken = token,
            fromVisualChallenge = fromVisualChallenge
        )
        return SmartVendingService.appApi.setPhoneNumber(accessToken, setPhoneNumberRequest)
    }

    /**
     * Sends an email address to be confirmed with registrationEnd set to false, unlike
     * confirmRegistrationMail, which sets it to true. The names and the verification code may be
     * null.
     */
    fun setEmailToConfirm(
        c: Context,
        userId: String,
        emailToConfirm: String,
        firstName: String?,
        surname: String?,
        emailVerificationCode: String?
    ): Maybe<BaseResponse> {
        val setEmailToConfirmRequest = SetEmailToConfirmRequest(
            context = c,
            userId = userId,
            emailToConfirm = emailToConfirm,
            registrationEnd = false,
            emailVerificationCode = emailVerificationCode,
            firstName = firstName,
            surname = surname
        )
        return SmartVendingService.appApi.setEmailToConfirm(setEmailToConfirmRequest)
    }

    /**
     * Sets first and last name for a user id. The Completable is returned without a wrapper, so a
     * 401 is not refreshed.
     */
    fun setUserInfo(
        c: Context,
        userId: String,
        firstName: String, lastName: String
    ): Completable {
        val setUserInfoRequest = SetUserInfoRequest(
            context = c,
            userId = userId,
            firstName = firstName, lastName = lastName
        )
        return SmartVendingService.appApi.setUserInfo(setUserInfoRequest)
    }

    /**
     * Final email confirmation step: registrationEnd is true and the verification code is
     * required.
     */
    fun confirmRegistrationMail(
        c: Context,
        userId: String,
        emailToConfirm: String,
        emailVerificationCode: String
    ): Maybe<BaseResponse> {
        val confirmEmailRequest = ConfirmEmailRequest(
            context = c,
            userId = userId,
            emailToConfirm = emailToConfirm,
            registrationEnd = true,
            emailVerificationCode = emailVerificationCode
        )
        return SmartVendingService.appApi.confirmEmail(confirmEmailRequest)
    }

    /**
     * The request is built with positional arguments in the order context, user id, model. The
     * result is not wrapped.
     */
    fun updatePrivacy(
        c: Context,
        userId: String,
        userPrivacyAndTermsModel: UserPrivacyAndTermsModel
    ): Completable {
        val updatePrivacyRequest = UpdatePrivacyRequest(c, userId, userPrivacyAndTermsModel)
        return SmartVendingService.appApi.updatePrivacy(updatePrivacyRequest)
    }

    /**
     * The nullable accessToken is sent as omniToken, next to the PIN code that confirms the phone
     * number.
     */
    fun confirmPhoneNumber(
        c: Context,
        userId: String,
        phoneNumber: String,
        pinCode: String,
        accessToken: String?
    ): Completable {
        val confirmPhoneNumberRequest =
            ConfirmPhoneNumberRequest(
                context = c,
                phoneNumberWithPrefix = phoneNumber,
                userId = userId,
                pinCode = pinCode
            )
        return SmartVendingService.appApi.confirmPhoneNumber(
            omniToken = accessToken,
            confirmPhoneNumberRequest = confirmPhoneNumberRequest
        )
    }

    /**
     * Asks for a new verification PIN. forceSMS and pinCodeSendChannel are nullable and passed on
     * as they are, and facebookId is fixed to "false".
     */
    fun sendNewPin(
        c: Context,
        phoneNumberWithPrefix: String,
        countryIsoCode: String,
        token: String?,
        forceSMS: Boolean?,
        pinCodeSendChannel: String?,
        fromVisualChallenge: Boolean
    ): Maybe<NewVerificationCodeResponse> {
        val sendNewPinRequest = SendNewPinRequest(
            context = c,
            phoneNumberWithPrefix = phoneNumberWithPrefix,
            countryIsoCode = countryIsoCode,
            facebookId = "false",
            recaptchaToken = token,
            forceSMS = forceSMS,
            pinCodeSendChannel = pinCodeSendChannel,
            fromVisualChallenge = fromVisualChallenge
        )
        return SmartVendingService.appApi.sendNewPin(sendNewPinRequest)
    }

    /**
     * Books a slot with status "CONFIRMED" and no reservationId. The user id comes from UserDAO,
     * not from a parameter, and the times are the caller's slot bounds.
     */
    fun createReservation(
        c: Context,
        walletBrand: String,
        breakAreaId: Int,
        slotStartTime: Long,
        slotEndTime: Long
    ): Single<BreakReservationResponse> {

        val userId = UserDAO.getUserId()
        val breakReservationRequest = BreakReservationRequest(
            context = c,
            walletBrandCode = walletBrand,
            userId = userId,
            breakAreaId = breakAreaId,
            endTime = slotEndTime,
            startTime = slotStartTime,
            reservationId = null,
            status = "CONFIRMED"
        )
        return SmartVendingService.appApi.makeBreakReservation(breakReservationRequest)
            .wrapApiCall(c)
    }

    /**
     * Uses the same endpoint as createReservation. Only reservationId is filled, the area and
     * times are null, and the status "CANCELED" selects the action.
     */
    fun cancelReservation(
        c: Context,
        walletBrand: String,
        reservationId: Int
    ): Single<BreakReservationResponse> {

        val userId = UserDAO.getUserId()
        val breakReservationRequest = BreakReservationRequest(
            context = c,
            walletBrandCode = walletBrand,
            userId = userId,
            breakAreaId = null,
            endTime = null,
            startTime = null,
            reservationId = reservationId,
            status = "CANCELED"
        )
        return SmartVendingService.appApi.makeBreakReservation(breakReservationRequest)
            .wrapApiCall(c)
    }

    /**
     * Copies the base parameters into body fields and sends the pending transactions for the given
     * user id. The result is wrapped, so a 401 leads to one token refresh.
     */
    fun sendRecoveryTransactions(
        context: Context,
        userId: String,
        transactions: List<TransactionEntity>
    ): Single<RecoveryTransactionsResponse> {
        val queryParams = composeBaseQueryParam(context)
        val request = RecoveryTransactionRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = userId,
            transactions = transactions
        )

        return SmartVendingService.appApi.recoveryTransactions(request).wrapApiCall(context)
    }

    /**
     * Same body as sendRecoveryTransactions, but the caller's access token is passed separately.
     * It is not wrapped, so a 401 goes to the caller without a refresh.
     */
    fun sendRecoveryTransactionsPostLogin(
        context: Context,
        userId: String,
        accessToken: String,
        transactions: List<TransactionEntity>
    ): Single<RecoveryTransactionsResponse> {
        val queryParams = composeBaseQueryParam(context)
        val request = RecoveryTransactionRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = userId,
            transactions = transactions
        )

        return SmartVendingService.appApi.recoveryTransactions(request, accessToken)
    }

    /**
     * Uses getLoggedUserId, not getUserId, and the current wallet brand. The MAC address is
     * normalised with cleanMacAddress. Not wrapped.
     */
    fun getVmInfo(c: Context, bleAddress: String): Single<VMInfoResponse> {
        return SmartVendingService.appApi.getVmInfo(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getLoggedUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            vmBleAddress = FormatUtil.cleanMacAddress(bleAddress)
        )
    }

    /**
     * Reads the NFC card details for a wallet brand and the stored user id, with the standard
     * wrapper.
     */
    fun getCardNfcDetails(
        c: Context,
        walletBrand: String
    ): Single<CardNfcDetailResponse> {
        return SmartVendingService.appApi.getCardDetails(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrandCode = walletBrand
        ).wrapApiCall(c)
    }

    /**
     * Changes the status of one card. The status text is sent as given, and the user id is read
     * from UserDAO at call time.
     */
    fun changeCardNfcStatus(c: Context,
                            walletBrand: String,
                            cardId: Long,
                            newStatus: String): Single<CardNfcDetailResponse> {
        val changeCardNfcStatusRequest =
            ChangeCardNfcStatusRequest(context = c,
                walletBrandCode = walletBrand,
                userId = UserDAO.getUserId(),
                status = newStatus, cardId = cardId)
        return SmartVendingService.appApi.changeNfcCardStatus(changeCardNfcStatusRequest).wrapApiCall(c)
    }

    /**
     * Binds a card read over NFC. UID, SAK and ATQA are filled and the display UID is null, the
     * opposite of bindCardNfcManually. Both use the same endpoint.
     */
    fun bindCardNfc(
        c: Context,
        walletBrand: String?,
        cardAtqa: Long,
        cardSak: Long,
        cardUid: String
    ): Single<CardNfcDetailResponse> {
        val bindNfcCardRequest = BindNfcCardRequest(
            context = c,
            walletBrandCode = walletBrand,
            userId = UserDAO.getUserId(),
            cardUid = cardUid,
            cardSak = cardSak,
            cardAtqa = cardAtqa,
            cardDisplayUid = null
        )
        return SmartVendingService.appApi.bindCardNfc(bindNfcCardRequest).wrapApiCall(c)
    }

    /**
     * Manual binding: only the typed display string is sent, and UID, SAK and ATQA are null.
     */
    fun bindCardNfcManually(
        c: Context,
        walletBrand: String?,
        cardDisplayString: String
    ): Single<CardNfcDetailResponse> {
        val bindNfcCardRequest = BindNfcCardRequest(
            context = c,
            walletBrandCode = walletBrand,
            userId = UserDAO.getUserId(),
            cardUid = null,
            cardDisplayUid = cardDisplayString,
            cardSak = null,
            cardAtqa = null
        )
        return SmartVendingService.appApi.bindCardNfc(bindNfcCardRequest).wrapApiCall(c)
    }

    /**
     * The request takes context, user id and step name by position. Wrapped.
     */
    fun skipRegistrationStep(
        c: Context,
        userId: String,
        registrationStepToSkip: String
    ): Single<BaseResponse> {
        val skipRegistrationStepRequest = SkipRegistrationStepRequest(
            c,
            userId, registrationStepToSkip
        )
        return SmartVendingService.appApi.skipRegistrationStep(skipRegistrationStepRequest)
            .wrapApiCall(c)
    }

    /**
     * Builds the same request as updateSurveyStatus but sends it to the tutorial endpoint and
     * returns a Completable. The status is sent as its toString() text, and every optional answer
     * field defaults to null.
     */
    fun updateSurveyStatusTutorial(
        c: Context,
        userId: String,
        surveyId: Int,
        status: SurveyInAppModel.SurveyStatus,
        surveyResult: Int? = null,
        surveyFeedback: String? = null,
        surveyResponse: String? = null,
        surveyAnswersId: List<Int>? = null
    ): Completable {
        val updateStatusRequest = UpdateSurveyStatusRequest(
            context = c,
            userId = userId,
            status = status.toString(),
            surveyId = surveyId,
            surveyResult = surveyResult,
            surveyFeedback = surveyFeedback,
            surveyResponse = surveyResponse,
            surveyAnswersId = surveyAnswersId
        )
        return SmartVendingService.appApi.updateSurveyStatusTutorial(updateStatusRequest)
            .wrapApiCall(c)
    }

    /**
     * Same fields as updateSurveyStatusTutorial, but the result is a Single of
     * UpdateSurveyResponse from the main survey endpoint.
     */
    fun updateSurveyStatus(
        c: Context,
        userId: String,
        surveyId: Int,
        status: SurveyInAppModel.SurveyStatus,
        surveyResult: Int? = null,
        surveyFeedback: String? = null,
        surveyResponse: String? = null,
        surveyAnswersId: List<Int>? = null
    ): Single<UpdateSurveyResponse> {
        val updateStatusRequest = UpdateSurveyStatusRequest(
            context = c,
            userId = userId,
            status = status.toString(),
            surveyId = surveyId,
            surveyResult = surveyResult,
            surveyFeedback = surveyFeedback,
            surveyResponse = surveyResponse,
            surveyAnswersId = surveyAnswersId
        )
        return SmartVendingService.appApi.updateSurveyStatus(updateStatusRequest).wrapApiCall(c)
    }

    /**
     * Registers the push token for a user on the given channel. Wrapped, so a 401 leads to one
     * token refresh.
     */
    fun setPushToken(
        c: Context,
        userId: String,
        pushToken: String,
        channel: String
    ): Completable {
        val setPushTokenRequest = SetPushTokenRequest(
            context = c,
            userId = userId,
            pushToken = pushToken,
            channel = channel
        )
        return SmartVendingService.appApi.setPushToken(setPushTokenRequest)
            .wrapApiCall(c)
    }

    /**
     * Sends the attestation result string as given, for the given user id, with the standard
     * wrapper.
     */
    fun sendAttestation(
        c: Context,
        userId: String,
        jwsResult: String
    ): Single<SendAttestationResponse> {
        val sendAttestationRequest = SendAttestationRequest(
            context = c,
            jwsResult = jwsResult,
            userId = userId
        )
        return SmartVendingService.appApi.sendAttestation(sendAttestationRequest)
            .wrapApiCall(c)
    }

    /**
     * Unlike the other calls, this goes through analyticsApi. pushEnabledDetails may be null.
     */
    fun updateNotificationSettings(
        c: Context,
        userId: String,
        pushEnabled: Boolean,
        pushEnabledDetails: String?
    ): Completable {
        val updateNotificationRequest = UpdateNotificationRequest(
            context = c,
            userId = userId,
            pushEnabled = pushEnabled,
            pushEnabledDetails = pushEnabledDetails
        )
        return SmartVendingService.analyticsApi.updateNotificationSettings(updateNotificationRequest)
            .wrapApiCall(c)
    }

    /**
     * Starts a machine session. The requested amount may be null, the MAC address is cleaned, the
     * service class is always "BLE" and recoveryTransactionId is always null. Not wrapped, and all
     * values are fixed at call time.
     */
    fun startConnection(
        c: Context,
        walletBrand: String,
        credit: BigDecimal?,
        bleAddress: String, btScan: Boolean
    ): Single<StartConnectionResponse> {
        val queryParams = composeBaseQueryParam(c)

        val request = StartConnectionRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            walletBrandCode = walletBrand,
            requestedVendAmount = credit,
            bleAddress = FormatUtil.cleanMacAddress(bleAddress),
            btScan = btScan,
            btServiceClass = "BLE",
            recoveryTransactionId = null
        )

        return SmartVendingService.appApi.startConnection(request)
    }

    /**
     * The amount is rounded with roundToInt, where halves go up: 249.5 becomes 250. Values beyond
     * the Int range are clamped, and a NaN amount makes roundToInt throw at call time.
     */
    fun easytransacInit(
        c: Context,
        userId: String,
        walletBrand: String,
        amount: Double,
        currency: String
    ): Single<EasyTransacInitResponse> {

        return SmartVendingService.appApi.easytransacInit(
            queryParams = composeBaseQueryParam(c),
            userId = userId, walletBrand = walletBrand,
            amount = amount.roundToInt(),
            currency = currency
        ).wrapApiCall(c)
    }

    /**
     * Lists saved one-click methods for the user and wallet, with the standard wrapper.
     */
    fun getEasytransacOneClickPayment(
        c: Context,
        userId: String,
        walletBrand: String
    ): Single<EasytransacPaymentsMethodResponse> {
        return SmartVendingService.appApi.getEasytransacOneClickPayments(
            queryParams = composeBaseQueryParam(c),
            userId = userId,
            walletBrand = walletBrand
        ).wrapApiCall(c)
    }

    /**
     * Starts a Cloudpayments flow for the user and wallet. Wrapped.
     */
    fun cloudpaymentsInit(
        c: Context,
        userId: String,
        walletBrand: String
    ): Single<CloudpaymentsInitResponse> {
        return SmartVendingService.appApi.cloudPaymentsInit(
            queryParams = composeBaseQueryParam(c),
            userId = userId,
            walletBrand = walletBrand
        ).wrapApiCall(c)
    }

    /**
     * Lists saved Cloudpayments one-click methods. Wrapped.
     */
    fun getCloudpaymentsOneClickPayment(
        c: Context,
        userId: String,
        walletBrand: String
    ): Single<CloudpaymentsOneClickPaymentsResponse> {
        return SmartVendingService.appApi.getCloudpaymentsOneClickPayments(
            queryParams = composeBaseQueryParam(c),
            userId = userId,
            walletBrand = walletBrand
        ).wrapApiCall(c)
    }

    /**
     * Deletes a saved one-click method identified by clientId and alias together.
     */
    fun deleteEasytransacOneClick(
        c: Context,
        userId: String,
        walletBrand: String,
        clientId: String,
        alias: String
    ): Completable {
        return SmartVendingService.appApi.deleteEasytransacOneClick(
            deleteEasytransacOneClickRequest = DeleteEasytransacOneClickRequest(
                context = c,
                userId = userId, walletBrand = walletBrand,
                alias = alias,
                clientId = clientId
            )
        ).wrapApiCall(c)
    }

    /**
     * Deletes a saved one-click method identified by its token. Wrapped.
     */
    fun deleteCloudpaymentsOneClick(
        c: Context,
        userId: String,
        walletBrand: String,
        token: String
    ): Completable {
        return SmartVendingService.appApi.cloudpaymentsDeleteOneClick(
            deleteCloudpaymentsOneClickRequest = DeleteCloudpaymentsOneClickRequest(
                context = c,
                userId = userId,
                walletBrand = walletBrand,
                token = token
            )
        ).wrapApiCall(c)
    }

    /**
     * The BigDecimal amount is turned into a Double, so it is sent as the nearest binary value,
     * for example 0.1 is not exactly 0.1. The token, transactionId and invoiceId may be null.
     */
    fun finalizeCloudPayment(
        c: Context,
        userId: String,
        walletBrand: String,
        token: String?,
        transactionId: Long?,
        amount: BigDecimal,
        currency: String,
        invoiceId: String?
    ): Single<CloudpaymentsFinalizeResponse> {
        return SmartVendingService.appApi.cloudpaymentsFinalize(
            finalizeRequest = CloudpaymentsFinalizeRequest(
                context = c,
                userId = userId,
                walletBrand = walletBrand,
                transactionId = transactionId,
                amount = amount.toDouble(),
                token = token,
                currency = currency,
                invoiceId = invoiceId
            )
        ).wrapApiCall(c)
    }

    /**
     * Pays with a saved method. The amount is rounded with roundToInt, as in easytransacInit. It
     * returns a Maybe without a wrapper.
     */
    fun easytransacOneClickPayment(
        c: Context,
        userId: String,
        walletBrand: String,
        clientId: String,
        alias: String,
        amount: Double
    ): Maybe<EasytransacOneClickResponse> {
        return SmartVendingService.appApi.easytransacPaymentOneClick(
            easytransacPaymentOneClickRequest = EasytransacPaymentOneClickRequest(
                context = c,
                userId = userId, walletBrand = walletBrand,
                alias = alias, clientId = clientId,
                amount = amount.roundToInt()
            )
        )
    }

    /**
     * The request takes context, user id, wallet brand and contract number by position.
     */
    fun deleteXpayOneClick(
        c: Context,
        userId: String,
        walletBrand: String,
        contractNum: String
    ): Completable {
        return SmartVendingService.appApi.deleteXpayOneClick(
            deleteXpayOneClickRequest = DeleteXpayOneClickRequest(
                c,
                userId, walletBrand, contractNum
            )
        )
            .wrapApiCall(c)
    }

    /**
     * Builds a multipart form by hand: first the base parameters, then userId if one is logged in,
     * then the image. All of it is done at call time, and only the upload itself waits for
     * subscription.
     */
    fun uploadProfileImage(
        c: Context,
        imageFile: File
    ): Single<MultipartProfileImageResponse> {
        val multipartBuilder = MultipartBody.Builder()
        multipartBuilder.setType(MultipartBody.FORM)

        // Each base parameter becomes its own text form field, so the server receives them in the
        // body and not in the query.
        composeBaseQueryParam(c).run {
            entries.forEach { param ->
                if (param.value != null) {
                    multipartBuilder.addFormDataPart(param.key, param.value)
                }
            }
        }
        // The userId field is left out when no user is logged in.
        UserDAO.getLoggedUserId()?.let {
            multipartBuilder.addFormDataPart("userId", it)
        }

        // The whole file is read into memory, on the calling thread. A read error is thrown from
        // this method itself, not through the Single.
        val bytes = imageFile.readBytes()
        // The image part is named image and carries the file's own name. Its body has the form
        // media type and spans the full byte array.
        val part = MultipartBody.Part.createFormData(
            "image",
            imageFile.name,
            bytes.toRequestBody(MultipartBody.FORM, 0, bytes.size)
        )
        multipartBuilder.addPart(part)

        return SmartVendingService.appApi.uploadProfileImage(multipartBuilder.build()).wrapApiCall(c)
    }

    /**
     * Reports one stored vend to the server. Amounts, flags and ids are read from the Realm
     * transaction at call time.
     */
    fun syncPurchaseProduct(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm
    ): Single<SyncResultResponse> {
        val headers = composeBaseQueryParam(c)
        // The discount is 100 minus the stored surcharge value, for example 90 gives 10 and 110
        // gives -10. A null surcharge stays null.
        val discount: Int? = transaction.discountSurcharge?.let { 100  -  it }
        // creditDelta is the absolute change, for example a previous credit of 5.00 and a current
        // credit of 3.80 give 1.20. A CREDIT_REVERSAL always sets retry and uses operation tag D,
        // and any other type uses N. A null wallet brand is sent as an empty string.
        val request = PurchaseProductRequest(
            appVersion = headers["appVersion"]!!,
            appKey = headers["appKey"]!!,
            appCrc = headers["appCrc"]!!,
            language = headers["language"]!!,
            deviceId = headers["deviceId"]!!,
            brand = headers["brand"]!!,
            clientTimestamp = headers["clientTimestamp"]!!,
            userId = userId,
            walletBrandCode = transaction.walletBrand ?: "",
            vmRbtAddress = FormatUtil.cleanMacAddress(transaction.transactionBleAddress),
            creditDelta = transaction.currentCredit.subtract(transaction.previousCredit).abs(),
            creditAfter = transaction.currentCredit,
            rackPosition = transaction.rackPosition?.toString(),
            freeVend = transaction.isFreeVend ?: false,
            ackWritten = transaction.ackWritten,
            retry = (transaction.type == TypeTransaction.CREDIT_REVERSAL)
                || (transaction.retry ?: false),
            operationTag = if (transaction.type == TypeTransaction.CREDIT_REVERSAL) "D" else "N",
            transactionTimeStamp = transaction.timestamp,
            note = transaction.note,
            discount = discount,
            sessionToken = transaction.sessionToken,
            welfareServiceId = transaction.welfareServiceId,
            welfareServiceProfileId = transaction.welfareServiceProfileId,
            vmTimestamp = transaction.transactionVmTimestamp,
            transactionId = transaction.id,
            discountId = transaction.discountId,
            welfareCredit = transaction.welfareCredit,
        )

        return SmartVendingService.appApi.syncPurchaseProduct(request)
            .wrapApiCall(c)
    }

    /**
     * Wallet-only version of syncPurchaseProduct. The operation tag is always "N", retry comes
     * only from the stored flag, and no discount or rack fields are sent.
     */
    fun syncWallet(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm
    ): Single<SyncResultResponse> {
        val headers = composeBaseQueryParam(c)
        val request = SyncWalletRequest(
            appVersion = headers["appVersion"]!!,
            appKey = headers["appKey"]!!,
            appCrc = headers["appCrc"]!!,
            language = headers["language"]!!,
            deviceId = headers["deviceId"]!!,
            brand = headers["brand"]!!,
            clientTimestamp = headers["clientTimestamp"]!!,
            userId = userId,
            walletBrandCode = transaction.walletBrand ?: "",
            vmRbtAddress = FormatUtil.cleanMacAddress(transaction.transactionBleAddress),
            creditDelta = transaction.currentCredit.subtract(transaction.previousCredit).abs(),
            creditAfter = transaction.currentCredit,
            ackWritten = transaction.ackWritten,
            retry = (transaction.retry ?: false),
            operationTag = "N",
            transactionTimeStamp = transaction.timestamp,
            note = transaction.note,
            sessionToken = transaction.sessionToken,
            vmTimestamp = transaction.transactionVmTimestamp,
            transactionId = transaction.id
        )

        return SmartVendingService.appApi.syncWallet(request)
            .wrapApiCall(c)
    }

    /**
     * Shared by the four provider-specific recharge syncs. The address comes from
     * lastConnectedBleAddress, not from the transaction, and the payment is identified by
     * paymentId.
     */
    private fun composeOnlineRechargeRequest(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm,
        lastConnectedBleAddress: String?
    ): OnlineRechargeRequest {
        val headers = composeBaseQueryParam(c)
        return OnlineRechargeRequest(
            appVersion = headers["appVersion"]!!,
            appKey = headers["appKey"]!!,
            appCrc = headers["appCrc"]!!,
            language = headers["language"]!!,
            deviceId = headers["deviceId"]!!,
            brand = headers["brand"]!!,
            clientTimestamp = headers["clientTimestamp"]!!,
            userId = userId,
            walletBrandCode = transaction.walletBrand ?: "",
            creditDelta = transaction.currentCredit.subtract(transaction.previousCredit).abs(),
            creditAfter = transaction.currentCredit,
            retry = (transaction.retry ?: false),
            paymentId = transaction.paymentId,
            transactionTimeStamp = transaction.timestamp,
            vmRbtAddress = FormatUtil.cleanMacAddress(lastConnectedBleAddress)
        )
    }

    /**
     * Sends the shared recharge body to the Braintree sync endpoint. Wrapped.
     */
    fun syncBraintreeRecharge(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm,
        lastConnectedBleAddress: String?
    ): Single<SyncResultResponse> {
        val request = composeOnlineRechargeRequest(c, userId, transaction, lastConnectedBleAddress)

        return SmartVendingService.appApi.syncBraintreeOnlineRecharge(request)
            .wrapApiCall(c)
    }

    /**
     * Same body as the other recharge syncs, sent to the XPay endpoint.
     */
    fun syncXPayRecharge(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm,
        lastConnectedBleAddress: String?
    ): Single<SyncResultResponse> {
        val request = composeOnlineRechargeRequest(c, userId, transaction, lastConnectedBleAddress)

        return SmartVendingService.appApi.syncXPayOnlineRecharge(request)
            .wrapApiCall(c)
    }

    /**
     * Same body, sent to the Fondy endpoint.
     */
    fun syncFondyRecharge(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm,
        lastConnectedBleAddress: String?
    ): Single<SyncResultResponse> {
        val request = composeOnlineRechargeRequest(c, userId, transaction, lastConnectedBleAddress)

        return SmartVendingService.appApi.syncFondyOnlineRecharge(request)
            .wrapApiCall(c)
    }

    /**
     * Same body, sent to the Cloudpayments endpoint.
     */
    fun syncCloudpaymentsRecharge(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm,
        lastConnectedBleAddress: String?
    ): Single<SyncResultResponse> {
        val request = composeOnlineRechargeRequest(c, userId, transaction, lastConnectedBleAddress)

        return SmartVendingService.appApi.syncCloudpaymentsOnlineRecharge(request)
            .wrapApiCall(c)
    }

    /**
     * Builds its body separately from composeOnlineRechargeRequest because it carries
     * notificationId instead of paymentId. The other fields are derived the same way.
     */
    fun syncOnlineRecharge(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm,
        lastConnectedBleAddress: String?
    ): Single<SyncResultResponse> {
        val headers = composeBaseQueryParam(c)

        val request = NotifyRechargeRequest(
            appVersion = headers["appVersion"]!!,
            appKey = headers["appKey"]!!,
            appCrc = headers["appCrc"]!!,
            language = headers["language"]!!,
            deviceId = headers["deviceId"]!!,
            brand = headers["brand"]!!,
            clientTimestamp = headers["clientTimestamp"]!!,
            userId = userId,
            walletBrandCode = transaction.walletBrand ?: "",
            creditDelta = transaction.currentCredit.subtract(transaction.previousCredit).abs(),
            creditAfter = transaction.currentCredit,
            retry = (transaction.retry ?: false),
            notificationId = transaction.notificationId,
            transactionTimeStamp = transaction.timestamp,
            vmRbtAddress = FormatUtil.cleanMacAddress(lastConnectedBleAddress)
        )
        return SmartVendingService.appApi.notifyRecharge(request)
            .wrapApiCall(c)
    }

    /**
     * Like syncOnlineRecharge, except that the vmRbtAddress field carries the transaction's
     * transactionId instead of a cleaned BLE address.
     */
    fun syncCreditTransaction(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm
    ): Single<SyncResultResponse> {
        val headers = composeBaseQueryParam(c)

        val request = NotifyCreditRequest(
            appVersion = headers["appVersion"]!!,
            appKey = headers["appKey"]!!,
            appCrc = headers["appCrc"]!!,
            language = headers["language"]!!,
            deviceId = headers["deviceId"]!!,
            brand = headers["brand"]!!,
            clientTimestamp = headers["clientTimestamp"]!!,
            userId = userId,
            walletBrandCode = transaction.walletBrand ?: "",
            creditDelta = transaction.currentCredit.subtract(transaction.previousCredit).abs(),
            creditAfter = transaction.currentCredit,
            retry = (transaction.retry ?: false),
            notificationId = transaction.notificationId,
            transactionTimeStamp = transaction.timestamp,
            vmRbtAddress = transaction.transactionId,
        )
        return SmartVendingService.appApi.notifyCredit(request)
            .wrapApiCall(c)
    }

    /**
     * The vmRbtAddress field carries transferId here. The credit delta is the absolute difference,
     * as in the other syncs.
     */
    fun syncTransferCredit(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm
    ): Single<SyncResultResponse> {
        val headers = composeBaseQueryParam(c)

        return SmartVendingService.appApi.transferCredit(
            request = TransferCreditRequest(
                appVersion = headers["appVersion"]!!,
                appKey = headers["appKey"]!!,
                appCrc = headers["appCrc"]!!,
                language = headers["language"]!!,
                deviceId = headers["deviceId"]!!,
                brand = headers["brand"]!!,
                clientTimestamp = headers["clientTimestamp"]!!,
                userId = userId,
                walletBrandCode = transaction.walletBrand ?: "",
                creditDelta = transaction.currentCredit.subtract(transaction.previousCredit).abs(),
                creditAfter = transaction.currentCredit,
                retry = (transaction.retry ?: false),
                transactionTimeStamp = transaction.timestamp,
                vmRbtAddress = transaction.transferId,
            )
        ).wrapApiCall(c)
    }

    /**
     * Carries paymentId and no address field. Otherwise it follows the same credit derivation.
     */
    fun syncEcommercePurchase(
        c: Context,
        userId: String,
        transaction: LastTransactionRealm
    ): Single<SyncResultResponse> {
        val headers = composeBaseQueryParam(c)

        val request = EcommercePurchaseRequest(
            appVersion = headers["appVersion"]!!,
            appKey = headers["appKey"]!!,
            appCrc = headers["appCrc"]!!,
            language = headers["language"]!!,
            deviceId = headers["deviceId"]!!,
            brand = headers["brand"]!!,
            clientTimestamp = headers["clientTimestamp"]!!,
            userId = userId,
            walletBrandCode = transaction.walletBrand ?: "",
            creditDelta = transaction.currentCredit.subtract(transaction.previousCredit).abs(),
            creditAfter = transaction.currentCredit,
            retry = (transaction.retry ?: false),
            paymentId = transaction.paymentId,
            transactionTimeStamp = transaction.timestamp
        )
        return SmartVendingService.appApi.ecommercePurchase(request)
            .wrapApiCall(c)
    }

    /**
     * The session token and cleaned BLE address come from the VendingMachine, the user and wallet
     * from the DAOs. paymentMethodId may be null and is sent as paymentContractNumberOrToken.
     */
    fun connectionPreAuth(
        c: Context,
        vm: VendingMachine,
        paymentMethodType: String,
        paymentMethodId: String?,
        action: String
    ): Single<ConnectionPreAuthResponse> {
        val queryParams = composeBaseQueryParam(c)

        val request = ConnectionPreAuthRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            sessionToken = vm.sessionToken,
            bleAddress = FormatUtil.cleanMacAddress(vm.bleAddress),
            userId = UserDAO.getUserId(),
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
            paymentMethodType = paymentMethodType,
            action = action,
            paymentContractNumberOrToken = paymentMethodId,
        )

        return SmartVendingService.appApi.connectionPreAuth(request).wrapApiCall(c)
    }

    /**
     * Completes the pre-authorisation using only the order number, with the user and current
     * wallet read from the DAOs.
     */
    fun connectionPreAuthFinalize(
        c: Context,
        orderNumber: String
    ): Single<BaseResponse> {
        val queryParams = composeBaseQueryParam(c)

        val request = AddPaymentMethodFinalizeRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            orderNumber = orderNumber,
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
        )

        return SmartVendingService.appApi.connectionPreAuthFinalize(request).wrapApiCall(c)
    }

    /**
     * The BLE address is passed as given, without cleanMacAddress. The session token and payment
     * type choose which purchases come back.
     */
    fun getPurchasesList(
        c: Context,
        userId: String,
        walletBrand: String,
        bleAddress: String,
        sessionToken: Long,
        paymentMethodType: String
    ): Single<PurchaseListResponse> {
        return SmartVendingService.appApi.getPurchasesList(
            queryParams = composeBaseQueryParam(c),
            userId = userId,
            walletBrand = walletBrand,
            vmBleAddress = bleAddress,
            sessionToken = sessionToken,
            paymentMethodType = paymentMethodType
        ).wrapApiCall(c)
    }

    /**
     * fbId may be null. The result is not wrapped.
     */
    fun checkFbStatus(c: Context, fbId: String?): Single<CheckFbResponse> {
        return SmartVendingService.appApi.checkFbStatus(
            queryParams = composeBaseQueryParam(c),
            fbId = fbId
        )
    }

    /**
     * userId may be null and is passed on as null. The Maybe is not wrapped.
     */
    fun getUserInfo(c: Context, userId: String?): Maybe<UserRegistrationInfoResponse> {
        return SmartVendingService.appApi.getUserRegistrationInfo(
            composeBaseQueryParam(c),
            userId
        )
    }

    /**
     * Same pattern as getUserInfo, for the profile data endpoint.
     */
    fun getProfileData(c: Context, userId: String?): Maybe<ProfileDataResponse> {
        return SmartVendingService.appApi.getProfileData(
            composeBaseQueryParam(c),
            userId
        )
    }

    /**
     * The user id comes from UserDAO, while the access token is the caller's. Not wrapped.
     */
    fun completeProfilePopUpShowed(c: Context, accessToken: String?): Completable {
        val queryParams = composeBaseQueryParam(c)
        val request = CompleteProfilePopUpShowedRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId())
        return SmartVendingService.appApi.completeProfilePopUpShowed(request, accessToken)
    }

    /**
     * brand, appVersion and language are sent both in the query map and as separate arguments,
     * along with the OS release.
     */
    fun checkAppVersion(c: Context): Maybe<BaseResponse> {
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.checkAppVersion(
            queryParams = queryParams,
            brand = queryParams["brand"]!!,
            appVersion = queryParams["appVersion"]!!,
            clientOsVersion = Build.VERSION.RELEASE,
            language = queryParams["language"]!!
        )
    }

    /**
     * The caller supplies the access token, and the result is not wrapped.
     */
    fun getBtClientToken(c: Context, userId: String?, walletBrand: String, accessToken: String): Single<BraintreeResponse> {
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.getBtClientToken(queryParams, userId, walletBrand, accessToken)
    }

    /**
     * A null current wallet brand is sent as an empty string. Not wrapped.
     */
    fun getPromo(c: Context): Maybe<PromoListResponse> {
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.getPromoList(
            queryParams = queryParams,
            userId = UserDAO.getLoggedUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand() ?: ""
        )
    }

    /**
     * The access token is read from UserDAO each time the request is subscribed. A missing token is
     * sent as null.
     */
    fun getServicesList(c: Context, manualEntry: Boolean?, serviceType: String? = null): Single<ServicesListResponse> {
        // The base map is built inside defer too, so clientTimestamp and the user and wallet
        // values are fresh after a retry.
        return Single.defer { SmartVendingService.appApi.getServicesList(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accessToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
            manualEntry = manualEntry,
            serviceType = serviceType
        ) }.wrapApiCall(c)
    }

    /**
     * The whole call, token lookup included, runs inside defer, so a retry after a refresh uses
     * the new token.
     */
    fun getLoyaltyCatalog(c: Context): Single<LoyaltyCatalogResponse> {
        return Single.defer { SmartVendingService.appApi.getLoyaltyCatalog(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * Deferred like getLoyaltyCatalog. The item id and type may be null.
     */
    fun getLoyaltyCatalogItem(c: Context, catalogItemId: String?, catalogItemType: String?): Single<LoyaltyCatalogItemResponse> {
        return Single.defer { SmartVendingService.appApi.getLoyaltyCatalogItem(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
            catalogItemId = catalogItemId,
            catalogItemType = catalogItemType
        ) }.wrapApiCall(c)
    }

    /**
     * The request is built at call time and the Completable is not deferred. No access token is
     * passed to this call.
     */
    fun unlockCatalogItem(c: Context, catalogItemId: String?, catalogItemType: String?): Completable {
        val queryParams = composeBaseQueryParam(c)
        val request =  LoyaltyUnlockCatalogItemRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            catalogItemId = catalogItemId,
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
            catalogItemType = catalogItemType
        )

        return SmartVendingService.appApi.unlockLoyaltyCatalogItem(request).wrapApiCall(c)
    }

    /**
     * The request body is fixed at call time, but the access token is read inside defer, so a
     * retry after a refresh sends the new token with the same body.
     */
    fun acceptLoyaltyProgram(c: Context): Completable {
        val queryParams = composeBaseQueryParam(c)
        val request =  LoyaltyTutorialAcceptedRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand()
        )

        return Completable.defer { SmartVendingService.appApi.loyaltyTutorialAccepted(request, UserDAO.getOAuthTokens()["accessToken"] as String?) }.wrapApiCall(c)
    }

    /**
     * Same split as acceptLoyaltyProgram: the body is built eagerly and the token is read on
     * subscription.
     */
    fun loyaltyCancelSession(c: Context): Completable {
        val queryParams = composeBaseQueryParam(c)
        val request =  LoyaltyCancelSessionRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand()
        )

        return Completable.defer { SmartVendingService.appApi.loyaltyCancelSession(request, UserDAO.getOAuthTokens()["accessToken"] as String?) }.wrapApiCall(c)
    }

    /**
     * Fully deferred, so the base map, ids and token are all read at each subscription.
     */
    fun getBraintreeClientToken(c: Context): Single<BraintreerAuthResponse> {
        return Single.defer { SmartVendingService.appApi.getBraintreeClientToken(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * The payment type is converted by BraintreeManager at call time. Only the token lookup is
     * deferred.
     */
    fun sendBraintreeNonceToServer(
        c: Context,
        amount: Int,
        paymentMethodNonce: String,
        paymentMethodType: String
    ): Single<BraintreeNonceToServerResponse> {

        val queryParams = composeBaseQueryParam(c)
        val braintreeSendNonceToServerRequest = BraintreeSendNonceToServerRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
            amount = amount,
            nonce = paymentMethodNonce,
            paymentMethodType = BraintreeManager.convertToServerTransactionType(paymentMethodType)
        )

        return Single.defer { SmartVendingService.appApi.sendBraintreeNonceToServer(
            braintreeSendNonceToServerRequest = braintreeSendNonceToServerRequest,
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * Both optional values default to null and are passed on as null. Everything is read inside
     * defer.
     */
    fun initXpayPayment(
        c: Context,
        contractNumber: String? = null,
        selectedPaymentMethod: String? = null
    ): Single<XPayInitResponse> {
        return Single.defer { SmartVendingService.appApi.initXpayPayment(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
            paymentContractNumber = contractNumber,
            selectedPaymentMethod = selectedPaymentMethod
        ) }.wrapApiCall(c)
    }

    /**
     * Deferred read of the saved XPay methods.
     */
    fun getXpayOneClickPayments(c: Context): Single<XpayPaymentsMethodResponse> {

        return Single.defer { SmartVendingService.appApi.getXpayOneClickPayments(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * The body is built at call time. A null paymentMethodType is handed to BraintreeManager's
     * converter as is, and the token is read on subscription.
     */
    fun finalizeXpayPayments(
        c: Context,
        amount: Long,
        orderNumber: String,
        paymentMethodType: String? = null,
        paymentMethodContractNumber: String? = null,
        paymentMethodName: String? = null,
        paymentMethodIdentifier: String? = null
    ): Single<XPayNonceToServerResponse> {

        val queryParams = composeBaseQueryParam(c)
        val request = XpayFinalizeRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
            amount = amount,
            orderNumber = orderNumber,
            paymentMethodType = BraintreeManager.convertToServerTransactionType(paymentMethodType),
            paymentMethodContractNumber = paymentMethodContractNumber,
            paymentMethodName = paymentMethodName,
            paymentMethodIdentifier = paymentMethodIdentifier
        )

        return Single.defer { SmartVendingService.appApi.finalizeXpayPayment(request,
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * Deferred Fondy start for the stored user and current wallet.
     */
    fun initFondyPayment(c: Context): Single<FondyInitResponse> {
        return Single.defer { SmartVendingService.appApi.initFondy(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * The Int amount is sent as given, with no rounding. The body is eager and the token deferred.
     */
    fun finalizeFondyPayment(
        c: Context,
        amount: Int,
        orderId: String,
        paymentMethodType: String
    ): Single<ResultResponse> {

        val queryParams = composeBaseQueryParam(c)
        val request = FondyFinalizeRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
            amount = amount,
            orderId = orderId,
            paymentMethodType = paymentMethodType
        )

        return Single.defer { SmartVendingService.appApi.finalizeFondyPayment(request,
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * The amount and currency are strings and may be null. Everything is read inside defer.
     */
    fun initRbk(
        c: Context,
        amount: String?,
        currencyCode: String?
    ): Single<RBKMoneyInitResponse> {
        return Single.defer { SmartVendingService.appApi.initRbk(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
            amount = amount,
            currency = currencyCode
        ) }.wrapApiCall(c)
    }

    /**
     * Records consent for the stored user. The body is eager and the token deferred.
     */
    fun setProfileImgConsent(c: Context): Single<SetProfileImgConsentResponse> {

        val queryParams = composeBaseQueryParam(c)
        val request = SetProfileImageConsentRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId()
        )

        return Single.defer { SmartVendingService.appApi.setProfileImageConsent(request,
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * The contact list and type may be null and are sent as given in the body.
     */
    fun filterContacts(c: Context, contactList: List<ContactInfo>?, type: String?): Single<FilterContactsResponse> {

        val queryParams = composeBaseQueryParam(c)
        val request = FilterContactsRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            type = type,
            contacts = contactList
        )

        return Single.defer { SmartVendingService.appApi.filterContacts(request,
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * Logout itself goes through the wrapper, so a 503 here also triggers HttpManager's logout for
     * service unavailable.
     */
    fun logout(c: Context): Completable {

        val queryParams = composeBaseQueryParam(c)
        val request = LogoutRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId()
        )

        return Completable.defer { SmartVendingService.appApi.logout(request,
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * Deferred call. screenType may be null.
     */
    fun getScreenRuleDetail(c: Context, screenType: String?): Single<ScreenRuleDetail> {
        return Single.defer { SmartVendingService.appApi.getScreenRulesDetail(
                queryParams = composeBaseQueryParam(c),
                userId = UserDAO.getUserId(),
                walletBrand = UserWalletDAO.getCurrentWalletBrand(),
                accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
                screenType = screenType
        ) }.wrapApiCall(c)
    }

    /**
     * Same inputs as getScreenRuleDetail, but returns the screens list.
     */
    fun getScreens(c: Context, screenType: String?): Single<ScreensResponse> {
        return Single.defer { SmartVendingService.appApi.getScreens(
                queryParams = composeBaseQueryParam(c),
                userId = UserDAO.getUserId(),
                walletBrand = UserWalletDAO.getCurrentWalletBrand(),
                accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
                screenType = screenType
        ) }.wrapApiCall(c)
    }

    /**
     * Uses mapsApi. The context is the second parameter here, and each call sends a new random
     * session token of length 32 from SecurityUtils.
     */
    fun getListOfCities(stringCondition: String?, c: Context): Single<GetCitiesResponse> {
        return SmartVendingService.mapsApi.getCityList(
            cityCondition = stringCondition,
            sessionToken = SecurityUtils.getSecureRandom(32)
        ).wrapApiCall(c)
    }

    /**
     * userId is always null in this request. The base map is built outside defer, so a retry keeps
     * its timestamp.
     */
    fun getPrivacyPolicy(c: Context, walletBrand: String? = null): Single<PrivacyPolicyResponse> {
        val queryParams = composeBaseQueryParam(c)
        return Single.defer { SmartVendingService.appApi.getPrivacyPolicy(
            request = GetPrivacyPolicyRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                walletBrandCode = walletBrand,
                userId = null
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * walletBrandCode is always null here. The token is read on subscription.
     */
    fun getTermsAndCondition(c: Context): Single<TermsConditionsResponse> {
        val queryParams = composeBaseQueryParam(c)
        return Single.defer { SmartVendingService.appApi.getTermsCondition(
            request = GetTermsConditionRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                walletBrandCode = null
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * The action text is sent as given, and the user id is read at subscription time inside defer.
     */
    fun deleteAccount(context: Context, action: String): Single<DeleteAccountResponse> {
        val queryParams = composeBaseQueryParam(context)
        return Single.defer { SmartVendingService.appApi.deleteAccount(
            request = DeleteAccountRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                userId = UserDAO.getUserId(),
                action = action
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(context)
    }

    /**
     * The current wallet brand is preferred, and walletId is used only when it is null. The
     * machine name comes from bleNameOrSaved.
     */
    fun updateWalletPrivacy(c: Context,
                            walletPrivacyAndTermsModel: WalletPrivacyAndTermsModel?,
                            bleName: String?,
                            walletId: String? = null): Completable {
        val queryParams = composeBaseQueryParam(c)
        return Completable.defer { SmartVendingService.appApi.updateWalletPrivacy(
            UpdateWalletPrivacyRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                walletBrandCode = UserWalletDAO.getCurrentWalletBrand() ?: walletId,
                userId = UserDAO.getUserId(),
                vmBleName = bleNameOrSaved(bleName),
                walletPrivacyAndTermsModel = walletPrivacyAndTermsModel
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * Falls back to the saved BLE_NAME_FOR_PP preference, then to an empty string. A non-null
     * bleName, even an empty one, is always used.
     */
    private fun bleNameOrSaved(bleName: String?): String{
        return if (bleName != null) bleName else SharedPreferenceManager.get().getString("BLE_NAME_FOR_PP", null) ?: ""
    }

    /**
     * bleAddress is sent as vmBleName. The wallet brand is filled only when the user has exactly
     * one wallet.
     */
    fun getVmProducts(c: Context, bleAddress: String): Single<VmProductsResponse> {
        val queryParams = composeBaseQueryParam(c)
        return Single.defer { SmartVendingService.appApi.getVmProducts(
            queryParams = queryParams,
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
            vmBleName = bleAddress,
            walletBrandCode = walletBrandIfSizeOne()
        ) }.wrapApiCall(c)
    }

    /**
     * Gives an empty string unless exactly one wallet is stored. With one wallet it still gives an
     * empty string when the brand lookup returns null.
     */
    private fun walletBrandIfSizeOne(): String {
        return if (UserWalletDAO.walletsSize() == 1)
            MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getUserId()) ?: ""
        else
            ""
    }

    /**
     * Promo id and type are required strings. Everything is read on subscription.
     */
    fun getPromoDetail(c: Context, promoId: String, promoType: String): Single<PromoAdvResponse> {
        val queryParams = composeBaseQueryParam(c)
        return Single.defer { SmartVendingService.appApi.getPromoDetail(
            queryParams = queryParams,
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
            promoId = promoId,
            promoType = promoType
        ) }.wrapApiCall(c)
    }

    /**
     * forceTransfer is sent as the text true or false, together with the recipient and the current
     * wallet.
     */
    fun checkTransfer(c: Context, recipientUser: String, forceTransfer: Boolean): Single<CheckTransferResponse> {
        val queryParams = composeBaseQueryParam(c)

        return Single.defer { SmartVendingService.appApi.checkTransfer(
            checkTransferRequest = CheckTransferRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                userId = UserDAO.getUserId(),
                recipient = recipientUser,
                forceTransfer = forceTransfer.toString(),
                walletBrandCode = UserWalletDAO.getCurrentWalletBrand()
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        ) }.wrapApiCall(c)
    }

    /**
     * Builds the same request as setPhoneNumber, sent to the update endpoint, and returns a
     * NewVerificationCodeResponse. Not wrapped.
     */
    fun updatePhoneNumber(c: Context,
                          userId: String,
                          phoneNumber: String,
                          countryIsoCode: String,
                          userPrivacyAndTermsModel: UserPrivacyAndTermsModel?,
                          accessToken: String?,
                          token: String?,
                                fromVisualChallenge: Boolean
    ): Maybe<NewVerificationCodeResponse> {
        val setPhoneNumberRequest = SetPhoneNumberRequest(
            context = c,
            phoneNumberWithPrefix = phoneNumber,
            userId = userId,
            countryIsoCode = countryIsoCode,
            userPrivacyAndTermsModel = userPrivacyAndTermsModel,
            facebookId = "false",
            recaptchaToken = token,
            fromVisualChallenge = fromVisualChallenge
        )
        return SmartVendingService.appApi.updatePhoneNumber(accessToken, setPhoneNumberRequest)
    }

    /**
     * A null startId is passed on as null. A null limit becomes the text null, since toString on a
     * nullable Int gives "null". The direction is sent as its toString() text.
     */
    fun getNotifications(c: Context, startId: Int?, limit: Int?, direction: TypeListNotificationDirection): Single<NotificationsResponse> {
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.getNotifications(
            queryParams = queryParams,
            userId = UserDAO.getUserId(),
            startIdExclusive = startId,
            limit = limit.toString(),
            direction = direction.toString(),
            publicContent = null,
        ).wrapApiCall(c)
    }

    /**
     * The base map is built at call time, while the user id and token are read on subscription.
     */
    fun refreshNotifications(c: Context): Single<NotificationsResponse> {
        val queryParams = composeBaseQueryParam(c)
        return Single.defer { SmartVendingService.appApi
                .refreshNotifications(queryParams, UserDAO.getUserId(), UserDAO.getOAuthTokens()["accessToken"] as String?) }
                .wrapApiCall(c)
    }

    /**
     * The status applies to every id in the array. The token is read inside defer.
     */
    fun updateNotificationStatus(c: Context, status: String, notificationsId: IntArray): Single<UpdateNotificationsResponse> {
        val queryParams = composeBaseQueryParam(c)
        return Single.defer { SmartVendingService.appApi.updateNotificationState(
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?,
            request = UpdateStatusRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                userId = UserDAO.getUserId(),
                status = status,
                notificationsId = notificationsId
        )) }.wrapApiCall(c)
    }

    /**
     * Not wrapped, and the stored token is read at call time, not deferred.
     */
    fun setFacebookAccount(c: Context, facebookAccessToken: String): Completable {
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.setFacebookAccount(
            request = SetFacebookAccountRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                userId = UserDAO.getUserId(),
                userAccessToken = facebookAccessToken
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        )
    }

    /**
     * Sends a credit-problem ticket. When bleAddress is null the ticket carries the user's current
     * wallet brand; otherwise it carries the address and no brand. NFC presence is reported as
     * text, and no images are attached.
     */
    fun openTicketForCreditProblem(
        c: Context,
        bleAddress: String?,
        ticketType: String,
        problemInfo: CreditProblemInfo,
        forceSend: Boolean?,
        content: List<EventModel>
    ): Completable {
        // Any nfcStatus other than 0 is reported as hasNFC true.
        val nfcAvailable = NfcManager(c).nfcStatus != 0
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.openTicket(request =
        TicketClusteredRequest(
            appVersion = queryParams["appVersion"]!!,
            appKey = queryParams["appKey"]!!,
            appCrc = queryParams["appCrc"]!!,
            language = queryParams["language"]!!,
            deviceId = queryParams["deviceId"]!!,
            brand = queryParams["brand"]!!,
            clientTimestamp = queryParams["clientTimestamp"]!!,
            userId = UserDAO.getUserId(),
            walletBrandCode = walletBrandIfBleAddressIsNull(bleAddress),
            type = ticketType,
            contentCode = problemInfo.contentCode,
            details = problemInfo.desc,
            requestedCredit = problemInfo.creditAmount,
            isoDate = problemInfo.timestamp,
            forceSend = forceSend,
            deviceBrand = Build.BRAND,
            deviceModel = Build.MODEL,
            hasNFC = nfcAvailable.toString(),
            clientVersion = Build.VERSION.RELEASE,
            vmRbtAddress = bleAddress,
            imageBase64 = null,
            content = content,
            imagesUri = null,
            imagesUriTransaction = emptyList()
        ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        )
    }

    /**
     * Gives the wallet brand only when no machine address is known, so a ticket names either the
     * machine or the wallet.
     */
    private fun walletBrandIfBleAddressIsNull(vmBleAddress: String?): String? {
        return if (vmBleAddress == null) MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getUserId()) else null
    }

    /**
     * The wallet comes from the fault info, and credit, date and machine address are null.
     * forceSend is always false.
     */
    fun openTicketForFault(c: Context, faultProblemInfo: FaultProblemInfo, ticketType: String,
                           content: List<EventModel>): Completable {
        val queryParams = composeBaseQueryParam(c)
        val nfcAvailable = NfcManager(c).nfcStatus != 0
        return SmartVendingService.appApi.openTicketForFault(request =
            TicketClusteredRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                userId = UserDAO.getUserId(),
                walletBrandCode = faultProblemInfo.walletSelected,
                type = ticketType,
                contentCode = faultProblemInfo.contentCode,
                details = faultProblemInfo.description,
                requestedCredit = null,
                isoDate = null,
                forceSend = false,
                deviceBrand = Build.BRAND,
                deviceModel = Build.MODEL,
                hasNFC = nfcAvailable.toString(),
                clientVersion = Build.VERSION.RELEASE,
                vmRbtAddress = null,
                imageBase64 = null,
                content = content,
                imagesUri = null,
                imagesUriTransaction = emptyList()
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        )
    }

    /**
     * Same ticket shape as openTicketForFault, but the wallet brand is set only for users with
     * exactly one wallet, and the device address may be filled.
     */
    fun openTicketForFaultOrSoldOut(
        c: Context,
        contentCode: String?,
        contentDescription: String?,
        ticketType: String,
        content: List<EventModel>,
        deviceAddress: String?
    ): Completable {
        val queryParams = composeBaseQueryParam(c)
        val nfcAvailable = NfcManager(c).nfcStatus != 0
        return SmartVendingService.appApi.openTicketForFault(
            request = TicketClusteredRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                userId = UserDAO.getUserId(),
                walletBrandCode = walletBrandIfSizeOneElseNull(),
                type = ticketType,
                contentCode = contentCode,
                details = contentDescription,
                requestedCredit = null,
                isoDate = null,
                forceSend = false,
                deviceBrand = Build.BRAND,
                deviceModel = Build.MODEL,
                hasNFC = nfcAvailable.toString(),
                clientVersion = Build.VERSION.RELEASE,
                vmRbtAddress = deviceAddress,
                imageBase64 = null,
                content = content,
                imagesUri = null,
                imagesUriTransaction = emptyList()
            ),
            accesToken = UserDAO.getOAuthTokens()["accessToken"] as String?
        )
    }

    /**
     * Gives null, not "", when the user has zero or several wallets. It uses getLoggedUserId,
     * while walletBrandIfSizeOne uses getUserId.
     */
    private fun walletBrandIfSizeOneElseNull(): String? {
        // With exactly one wallet, the result is whatever MultiWalletManager returns for the
        // logged user id, which may still be null.
        return if (UserWalletDAO.walletsSize() == 1)
            MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId())
        else
            null
    }

    /**
     * Preview for an explicit wallet brand, with the standard wrapper.
     */
    fun getPromoPreview(c: Context, walletBrand: String): Single<PromoPreviewResponse> {
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.getPromoPreview(
            queryParams = queryParams,
            userId = UserDAO.getUserId(),
            walletBrand = walletBrand
        ).wrapApiCall(c)
    }

    /**
     * bleName and bleNamePrefix may be null and are passed on as is. Wrapped.
     */
    fun getWallet(c: Context, walletBrand: String?, bleName: String?, bleNamePrefix: String? = null): Single<UserWalletResponse> {
        val queryParams = composeBaseQueryParam(c)
        return SmartVendingService.appApi.getWallet(
            queryParams = queryParams,
            userId = UserDAO.getUserId(),
            walletBrand = walletBrand,
            bleName = bleName,
            bleNamePrefix = bleNamePrefix
        ).wrapApiCall(c)
    }

    /**
     * The caller supplies the access token and user id, and bleName is always false. Wrapped.
     */
    fun checkAdditionalResult(
        c: Context,
        attestationToken: String,
        accessToken: String,
        userId: String,
        walletBrand: String?
    ): Single<BaseResponse> {
        val queryParams = composeBaseQueryParam(c)

        return SmartVendingService.appApi.checkAdditionalResult(accessToken,
            CheckAdditionalResultRequest(
                appVersion = queryParams["appVersion"]!!,
                appKey = queryParams["appKey"]!!,
                appCrc = queryParams["appCrc"]!!,
                language = queryParams["language"]!!,
                deviceId = queryParams["deviceId"]!!,
                brand = queryParams["brand"]!!,
                clientTimestamp = queryParams["clientTimestamp"]!!,
                userId = userId,
                attestToken = attestationToken,
                bleName = false
            )

        ).wrapApiCall(c)
    }

    /**
     * The amount is rounded as in easytransacInit, and the nullable token is sent as
     * recoveryTransactionId.
     */
    fun wordlineInit(
        c: Context,
        userId: String,
        walletBrand: String,
        amount: Double,
        currency: String,
        token: String?
    ): Single<WordlineInitResponse> {

        return SmartVendingService.appApi.wordlineInit(
            queryParams = composeBaseQueryParam(c),
            userId = userId, walletBrand = walletBrand,
            amount = amount.roundToInt(),
            currency = currency,
            recoveryTransactionId = token
        ).wrapApiCall(c)
    }

    /**
     * Lists saved one-click methods for the user and wallet, with the standard wrapper.
     */
    fun getWordlineOneClickPayment(
        c: Context,
        userId: String,
        walletBrand: String
    ): Single<WordlinePaymentsMethodResponse> {
        return SmartVendingService.appApi.getWordlineOneClickPayments(
            queryParams = composeBaseQueryParam(c),
            userId = userId,
            walletBrand = walletBrand
        ).wrapApiCall(c)
    }

    /**
     * Deletes a saved method by its id. Wrapped.
     */
    fun deleteWordlineOneClick(
        c: Context,
        userId: String,
        walletBrand: String,
        id: String
    ): Completable {
        return SmartVendingService.appApi.deleteWordlineOneClick(
            DeleteWordlineOneClickRequest(
                context = c,
                userId = userId,
                walletBrand = walletBrand,
                id = id
            )
        ).wrapApiCall(c)
    }

    /**
     * The amount is rounded with roundToInt. It returns a Maybe without a wrapper.
     */
    fun wordlineOneClickPayment(
        c: Context,
        userId: String,
        walletBrand: String,
        clientId: String,
        alias: String,
        amount: Double
    ): Maybe<WordlineOneClickResponse> {
        return SmartVendingService.appApi.wordlinePaymentOneClick(
            WordlinePaymentOneClickRequest(
                context = c,
                userId = userId, walletBrand = walletBrand,
                alias = alias, clientId = clientId,
                amount = amount.roundToInt()
            )
        )
    }

    /**
     * Uses ?: "" where other methods use !!. Since the base map always holds all seven keys, both
     * give the same values. Not wrapped.
     */
    fun makeConnection(
        c: Context,
        sessionToken: Long,
        vendMode: String,
        toUseCustomPrices: Boolean,
        bleAddress: String? = null
    ): Maybe<MakeConnectionResponse> {
        val queryParams = composeBaseQueryParam(c)
        val request = MakeConnectionRequest(
            appVersion = queryParams["appVersion"] ?: "",
            appKey = queryParams["appKey"] ?: "",
            appCrc = queryParams["appCrc"] ?: "",
            language = queryParams["language"] ?: "",
            deviceId = queryParams["deviceId"] ?: "",
            brand = queryParams["brand"] ?: "",
            clientTimestamp = queryParams["clientTimestamp"] ?: "",
            userId = UserDAO.getUserId(),
            walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
            sessionToken = sessionToken,
            vendMode = vendMode,
            toUseCustomPrices = toUseCustomPrices,
            bleAddress = FormatUtil.cleanMacAddress(bleAddress)
        )
        return SmartVendingService.appApi.makeConnection(request)
    }

    /**
     * The Int amount is sent as given. selectedPaymentMethod defaults to null.
     */
    fun satispayInit(
        c: Context,
        amount: Int,
        selectedPaymentMethod: String? = null
    ): Single<SatispayInitResponse> {
        return SmartVendingService.appApi.satispayInit(
            queryParams = composeBaseQueryParam(c),
            userId = UserDAO.getUserId(),
            walletBrand = UserWalletDAO.getCurrentWalletBrand(),
            selectedPaymentMethod = selectedPaymentMethod,
            amount = amount,
        ).wrapApiCall(c)
    }

    /**
     * The default Realm instance is open while the request is built and is closed by use when the
     * return leaves the block, before the returned Single is subscribed.
     */
    fun satispayFinalize(
        c: Context,
        paymentId: String,
    ): Single<SatispayFinalizeResponse> {
        Realm.getDefaultInstance().use {
            val queryParams = composeBaseQueryParam(c)
            val request = SatispayFinalizeRequest(
                appVersion = queryParams["appVersion"] ?: "",
                appKey = queryParams["appKey"] ?: "",
                appCrc = queryParams["appCrc"] ?: "",
                language = queryParams["language"] ?: "",
                deviceId = queryParams["deviceId"] ?: "",
                brand = queryParams["brand"] ?: "",
                clientTimestamp = queryParams["clientTimestamp"] ?: "",
                userId = UserDAO.getUserId(),
                walletBrandCode = UserWalletDAO.getCurrentWalletBrand(),
                paymentId = paymentId,
            )
            return SmartVendingService.appApi.satispayFinalize(request)
        }
    }

    /**
     * Same Realm scoping as satispayFinalize. The wallet brand is the given one, not the current
     * one.
     */
    fun switchWallet(
        c: Context,
        walletBrand: String
    ): Single<SwitchWalletResponse> {
        Realm.getDefaultInstance().use {
            val queryParams = composeBaseQueryParam(c)
            val request = SwitchWalletRequest(
                appVersion = queryParams["appVersion"] ?: "",
                appKey = queryParams["appKey"] ?: "",
                appCrc = queryParams["appCrc"] ?: "",
                language = queryParams["language"] ?: "",
                deviceId = queryParams["deviceId"] ?: "",
                brand = queryParams["brand"] ?: "",
                clientTimestamp = queryParams["clientTimestamp"] ?: "",
                userId = UserDAO.getUserId(),
                walletBrandCode = walletBrand
            )
            return SmartVendingService.appApi.switchWallet(request)
        }
    }

    /**
     * The BLE address is passed without cleanMacAddress, and the result is not wrapped.
     */
    fun checkVm(
        c: Context,
        walletBrand: String,
        bleAddress: String
    ): Single<CheckVmResponse> {
        return SmartVendingService.appApi.checkVm(
                queryParams = composeBaseQueryParam(c),
                userId = UserDAO.getUserId(),
                walletBrand = walletBrand,
                vmBleAddress = bleAddress
        )
    }
}
