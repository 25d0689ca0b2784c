package com.renrafen.vending.ui.activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.network.http.messages.LoginRequestFailed;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.LastTransactionModel;
import com.renrafen.vending.model.dto.LastTransactionModelKt;
import com.renrafen.vending.model.dto.LoginWithOAuth2Response;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.connection.ConnectionActivity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.survey.SurveyBottomSheet;
import com.renrafen.vending.ui.survey.model.SurveyUtils;
import com.renrafen.vending.ui.update_user_pin_code.UpdateUserPinActivity;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.AppDialog;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.DeleteProfileImgDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendGiftDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendMicroCreditDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.FbSyncCheckDialog;
import com.renrafen.vending.ui.widget.dialogs.FirstConnectionDialog;
import com.renrafen.vending.ui.widget.dialogs.NFCRequestDialog;
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.AdditionalDataUtils;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.logger.logdatamodel.TransactionsDbBackUpData;
import com.renrafen.vending.util.network.SmartVendingClient;

import integrity.IntegrityManager;
import integrity.IntegrityTokenResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import kotlin.Unit;

import notification.PushNotificationManager;

import retrofit2.HttpException;

public class MainPageActivity extends Hilt_MainPageActivity implements
        XPayErrorDialog.XPayErrorDialogListener, ErrorDialog.ErrorDialogListener,
        FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener,
        DeleteProfileImgDialog.DeleteProfileImgDialogListener,
        AfterPurchaseDialog.AfterPurchaseDialogListener,
        LinkedListFirstEventNotifier.OnFirstEventQueueListener,
        EnableSendGiftDialog.EnableSendGiftDialogListener,
        EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener,
        SettingsFragment.UpdateSettingInterface,
        ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
        LoaderManager.LoaderCallbacks<List<ContactInfo>>,
        PromoRefusedDialog.PromoRefusedDialogListener,
        RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener,
        ConfirmOneClickDialog.ConfirmOneClickDialogListener,
        NewProfileFragment.ProfileChangesListener,
        NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener,
        CardNfcFragment.CardNfcListener,
        BaseLoadingListener,
        TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
        SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
        BottomSheetListDialog.OnBottomSheetListDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener {

   public static final String TAG;

    public NavHostFragment mNavHostFragment;

    private SurveyBottomSheet surveyBottomSheet;
    public ImageView imageAccountView;
    BottomNavigationView bottomNavigationView;
    // Static, so the same task is shared by every instance of this activity.
    private static AsyncTask<Void, Void, Void> handleOldTransactions;

    // The queue is given this activity as its OnFirstEventQueueListener, so onAddElementQueue is
    // called back from it.
    public Queue<AppDialog> mFirstEventsDialogsQueue = new LinkedListFirstEventNotifier<>(this);
    private boolean shouldShowPopUp = true;
    private boolean shouldShowPrivacy = true;

    private enum AutoLoginType {NORMAL, AFTER_TAP_NFC}
    private AutoLoginType autoLoginType = AutoLoginType.NORMAL;

    private final CompositeDisposable disposables = new CompositeDisposable();

    // Routes an automatic login response either through the integrity check or straight to
    // performAutoLoginSuccess. Every retry button in the error dialogs below calls this method
    // again with the same response, so the whole check runs again, including a new
    // IntegrityManager request.
    private void handleAutomaticLoginSuccessResponse(LoginWithOAuth2Response response) {
        if (!AdditionalDataUtils.INSTANCE.checkAdditionalData(response.getAdditionalData(), this)) {
           finishAndRemoveTask();
        }

        if (response.getAdditionalResult() != null) {
            Log.i(TAG, "additionalResult " + response.getAdditionalResult());
            String decoded = response.getAdditionalResult();
            byte[] firstTwoByte = Base64.decode(decoded, Base64.DEFAULT);

            // The first two characters of the Base64-decoded additionalResult are read as a
            // number, and its parity picks the path. For example, text starting "42" gives 42,
            // which is even, so the integrity check runs; "17" is odd, so the login goes on
            // without it. If the decoded text is shorter than two characters, substring throws; if
            // those characters are not digits, parseInt throws NumberFormatException.
            int evenOdd = Integer.parseInt(new String(firstTwoByte).substring(0, 2));
            if (evenOdd % 2 == 0) {
                // The decoded string and response.getSequence() go to IntegrityManager. The lambda
                // receives every outcome and must return Unit.INSTANCE to satisfy the Kotlin
                // function type.
                new IntegrityManager(
                        getApplicationContext(),
                        decoded,
                        tokenResponse -> {
                            if (tokenResponse instanceof IntegrityTokenResponse.Success) {
                                // The integrity token is checked on the server together with this
                                // login's access token and user id. Auto-login finishes only when
                                // the result is "ok", ignoring case; any other result leaves the
                                // screen as it is.
                                disposables.add(SmartVendingClient.INSTANCE
                                        .checkAdditionalResult(
                                                getApplicationContext(),
                                                ((IntegrityTokenResponse.Success) tokenResponse).getToken(),
                                                response.getAccessToken(),
                                                response.getUserProfile().getUserId().toString(),
                                                null
                                        )
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeOn(Schedulers.io())
                                        .doOnSubscribe(disposable -> showLoading(true))
                                        .doOnTerminate(() -> showLoading(false))
                                        .doOnError(throwable -> showLoading(false))
                                        .subscribe(integrityResponse -> {
                                                    if (integrityResponse.getResult() != null && integrityResponse.getResult().equalsIgnoreCase("ok")) {
                                                        showLoading(true);
                                                        performAutoLoginSuccess(response);
                                                        showLoading(false);
                                                    }
                                                },
                                                throwable -> {
                                                    throwable.printStackTrace();
                                                    // When the first wrapped exception is an HTTP 401,
                                                    // the task is closed. Any other wrapped error, or a
                                                    // CompositeException with no HttpException at its
                                                    // head, shows the retry dialog.
                                                    if (throwable instanceof CompositeException) {
                                                        CompositeException exception = (CompositeException) throwable;
                                                        if (!exception.getExceptions().isEmpty() && exception.getExceptions().get(0) instanceof HttpException) {
                                                            int code = ((HttpException) exception.getExceptions().get(0)).code();
                                                            if (code == 401) {
                                                                finishAndRemoveTask();
                                                            } else {
                                                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                        this,
                                                                        R.string.generic_something_went_wrong_error,
                                                                        getString(R.string.generic_temporary_error_retry),
                                                                        R.string.generic_got_it_button,
                                                                        () -> {
                                                                            handleAutomaticLoginSuccessResponse(response);
                                                                            return Unit.INSTANCE;
                                                                        },
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null
                                                                );
                                                            }
                                                        } else {
                                                            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                    this,
                                                                    R.string.generic_something_went_wrong_error,
                                                                    getString(R.string.generic_temporary_error_retry),
                                                                    R.string.generic_got_it_button,
                                                                    () -> {
                                                                        handleAutomaticLoginSuccessResponse(response);
                                                                        return Unit.INSTANCE;
                                                                    },
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null
                                                            );
                                                        }
                                                    } else if (throwable instanceof HttpException) {
                                                        // A plain HTTP 401 logs out with a session expired
                                                        // toast, unlike the 401 wrapped in a
                                                        // CompositeException above, which closes the task.
                                                        if (((HttpException) throwable).code() == 401) {
                                                            HttpManager.getInstance()
                                                                    .doRequest()
                                                                    .doLogoutWithToast(R.string.session_expired);
                                                        } else {
                                                            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                    this,
                                                                    R.string.generic_something_went_wrong_error,
                                                                    getString(R.string.generic_temporary_error_retry),
                                                                    R.string.generic_got_it_button,
                                                                    () -> {
                                                                        handleAutomaticLoginSuccessResponse(response);
                                                                        return Unit.INSTANCE;
                                                                    },
                                                                    null,
                                                                    null,
                                                                    null,
                                                                    null
                                                            );
                                                        }
                                                    } else {
                                                        AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                                this,
                                                                R.string.generic_something_went_wrong_error,
                                                                getString(R.string.generic_temporary_error_retry),
                                                                R.string.generic_got_it_button,
                                                                () -> {
                                                                    handleAutomaticLoginSuccessResponse(response);
                                                                    return Unit.INSTANCE;
                                                                },
                                                                null,
                                                                null,
                                                                null,
                                                                null
                                                        );
                                                    }
                                                }
                                        )
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.Loading) {
                                boolean isLoading = ((IntegrityTokenResponse.Loading) tokenResponse).isLoading();
                                // posted with runOnUiThread so showLoading runs on the main thread
                                // whichever thread delivers this callback.
                                runOnUiThread(() -> showLoading(isLoading));
                            } else if (tokenResponse instanceof IntegrityTokenResponse.StoreError) {
                                String errorCode = ((IntegrityTokenResponse.StoreError) tokenResponse).getErrorCode();
                                // Play Store errors show a dialog that carries the store error
                                // code. Dismissing it logs out with doLogout(true), so these cases
                                // never reach performAutoLoginSuccess.
                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                        this,
                                        R.string.mandatory_play_store,
                                        getString(R.string.play_store_disabled_error),
                                        R.string.generic_got_it_button,
                                        () -> {
                                            HttpManager.getInstance(this)
                                                    .doRequest()
                                                    .doLogout(true);
                                            return Unit.INSTANCE;
                                        },
                                        null,
                                        null,
                                        errorCode,
                                        null
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.Attack) {
                                // This outcome closes the task with no dialog.
                                finishAndRemoveTask();
                            } else if (tokenResponse instanceof IntegrityTokenResponse.TryGetUpdateError){
                                String errorCode = ((IntegrityTokenResponse.TryGetUpdateError) tokenResponse).getErrorCode();
                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                        this,
                                        R.string.mandatory_play_update,
                                        getString(R.string.play_store_outdated_error),
                                        R.string.generic_got_it_button,
                                        () -> {
                                            HttpManager.getInstance(this)
                                                    .doRequest()
                                                    .doLogout(true);
                                            return Unit.INSTANCE;
                                        },
                                        null,
                                        null,
                                        errorCode,
                                        null
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.NoPlayAccount) {
                                String errorCode = ((IntegrityTokenResponse.NoPlayAccount) tokenResponse).getErrorCode();
                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                        this,
                                        R.string.notice_dialog_title,
                                        getString(R.string.play_store_no_account_found),
                                        R.string.generic_got_it_button,
                                        () -> {
                                            HttpManager.getInstance(this)
                                                    .doRequest()
                                                    .doLogout(true);
                                            return Unit.INSTANCE;
                                        },
                                        null,
                                        null,
                                        errorCode,
                                        null
                                );
                            } else if (tokenResponse instanceof IntegrityTokenResponse.ProceedWithoutValidation){
                                Log.i(TAG, "proceeding with no validation");
                                // This outcome skips the server check and completes the login
                                // directly.
                                performAutoLoginSuccess(response);
                            } else {
                                // Any response type not handled above closes the task.
                                Log.i(TAG, "IntegrityTokenResponse is not success");
                                finishAndRemoveTask();
                            }
                            return Unit.INSTANCE;
                        },
                        response.getSequence()
                );
            } else {
                Log.i(TAG, "additionalResult check failed, proceed with flat login procedure");
                performAutoLoginSuccess(response);
            }
        } else {
            Log.i(TAG, "additionalResult is null, proceed with flat login procedure");
            performAutoLoginSuccess(response);
        }
    }

    // Applies a successful auto-login: it stores the user data, logs analytics, runs the privacy
    // checks, and may open the pin, survey or QR-connection screens.
    private void performAutoLoginSuccess(LoginWithOAuth2Response response) {
        BleConnectionRegex.INSTANCE.setValue(response.getUserProfile().getWalletPrefixesRegex());

        // Forced logout takes precedence, so the local DB backup is sent only when no logout is
        // forced. getForceSendLocalDb is a Boolean that may be null and is checked before
        // unboxing.
        if (response.getUserProfile() != null && response.getUserProfile().getForceLogout()) {
            HttpManager.getInstance().doRequest().doLogout(false);
        } else if (response.getUserProfile() != null && response.getUserProfile().getForceSendLocalDb() != null
                && response.getUserProfile().getForceSendLocalDb()) {
            sendDBBackUpToServer(response.getUserProfile().getUserId());
        }
        SharedPreferenceManager.get().save("SHOW_FOOTER_MESSAGE", true);
        UserDAO.updateUserDataAfterAutoLogin(response);
        // Each wallet opens and closes its own Realm instance. Analytics properties are logged
        // only for a wallet whose brand matches the current local wallet and whose services list
        // is not empty.
        for (int isLogWallFirebaseEvent = 0; isLogWallFirebaseEvent < response.getUserProfile().getWallets().size(); ++isLogWallFirebaseEvent) {
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                if (wallet != null && response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletBrand().equals(wallet.getWalletBrand()) && response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList() != null && !response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().isEmpty()) {
                    Boolean hasStarsService = false;
                    for (int j = 0; j < response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().size(); j++) {
                        // The service types are compared by enum name; a service with a null type
                        // is skipped.
                        if (response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().get(j).getType() != null &&
                                response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletServicesList().get(j).getType().name().equals(ServiceListType.STARS.name())) {
                            hasStarsService = true;
                        }
                    }

                    AnalyticsManager.getInstance(this).logFirebaseSetPropertiesAfterToken(
                            response.getUserProfile().getWallets().get(isLogWallFirebaseEvent).getWalletMainOfficeCod(),
                            Boolean.toString(response.getUserProfile().getUserPrivacy().isPersonalDataElaboration()),
                            Boolean.toString(response.getUserProfile().getUserPrivacy().isPromotionalCommunication()),
                            Boolean.toString(hasStarsService)
                    );
                }
            }
        }

        // Opens the promo authorisation dialog when PrivacyAndTermsDAO says the privacy message is
        // due.
        if (PrivacyAndTermsDAO.showPrivacyAndTermsMsg()) {
            onOpenPromoAuthDialog(null);
        }
        // When the user privacy model is null, this goes on to offlineControl, the same as when
        // the legal content has been accepted.
        checkTermsAndConditionsUpdateOnAutologin(response.getUserProfile().getUserPrivacy());

        // Tokens, profile actions, the pin prompt and the push token upload happen only when a
        // user is logged in locally.
        if (UserDAO.isUserLoggedIn()) {
            UserDAO.updateUserData(
                    response.getUserProfile(),
                    () -> onSuccessRealmCallback(),
                    response.getAccessToken(), response.getRefreshToken(), response.getExpiresIn(),
                    response.getAccountDeletionThreshold(),
                    response.getQrCodeEnabled()
            );

            if (shouldShowPopUp && response.getProfileCompleteAction() != null) {
                openPopUpOrNavigateToForceCompleteProfile(response.getProfileCompleteAction());
            }

            if (response.getUserProfile().hasToInsertCustomPinCode()) {
                Intent updatePinIntent = new Intent(this, UpdateUserPinActivity.class);
                updatePinIntent.putExtra("disableBackNavigation", true);
                // Request code 1 here; goToConnectionActivity uses 500 for the pin screen and 88
                // for the connection screen.
                startActivityForResult(updatePinIntent, 1);
            }

            PushNotificationManager
                    .INSTANCE
                    .sendPushTokenToServer(this);
        }
        // An AsyncTask can run only once, and execute() throws IllegalStateException when the task
        // is not PENDING. This check also keeps the shared static task from being started twice by
        // different activity instances.
        if (handleOldTransactions != null && handleOldTransactions.getStatus().equals(AsyncTask.Status.PENDING)) {
            handleOldTransactions.execute();
        }

        loadProfileImage(bottomNavigationView);

        // The survey indicator is shown only for a positive count; a null count hides it.
        if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0){
            imageAccountView.setVisibility(View.VISIBLE);
        } else {
            imageAccountView.setVisibility(View.GONE);
        }
        SurveyUtils.INSTANCE.setSurveyList(response.getUserProfile().getSurveyList());

        // The survey sheet is not shown after an auto-login started by an NFC tap.
        if (SurveyUtils.INSTANCE.getSurveyList() != null && !SurveyUtils.INSTANCE.getSurveyList().isEmpty() && autoLoginType != AutoLoginType.AFTER_TAP_NFC) {
            // Showing a dialog fragment after the state has been saved throws
            // IllegalStateException, so in that case the sheet is skipped rather than deferred.
            if (!mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                surveyBottomSheet = new SurveyBottomSheet(MainPageActivity.this);
                surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);

            }
        }

        showLoading(true);

        // When the launching intent's data carries a connectionUrl query parameter, the connection
        // is started from the QR code.
        if (getIntent().getData() != null && getIntent().getData().getQueryParameter("connectionUrl") != null) {
            startConnectionFromQrCode(getIntent());
        }

        showLoading(false);
    }

    // Sends the locally stored last transactions as a single DATABASE_TRANSACTIONS_BACKUP event
    // tagged with userId. Nothing is sent when there are no stored transactions.
    private void sendDBBackUpToServer(Integer userId) {

        List<LastTransactionModel> lastTransactionModels = new ArrayList<>();
        // The Realm results are turned into LastTransactionModel objects inside the try block,
        // while the Realm instance is still open.
        try (Realm realm = Realm.getDefaultInstance()) {
           for (LastTransactionRealm transactionRealm: UserDAO.getAllLastTransactions(realm)) {
               lastTransactionModels.add(LastTransactionModelKt.cloneModel(transactionRealm));
           }
        }

        EventModel dbBackUpEvent = new EventModel();
        dbBackUpEvent.setTimestamp(System.currentTimeMillis());
        dbBackUpEvent.setEventType("DATABASE_TRANSACTIONS_BACKUP");
        dbBackUpEvent.setDataModel(new TransactionsDbBackUpData(lastTransactionModels, userId));

        List<EventModel> eventModelList = new ArrayList<EventModel>();
        eventModelList.add(dbBackUpEvent);

        if (!lastTransactionModels.isEmpty()) {
            sendLogEvent(eventModelList);
        }
    }

    /**
     * check the terms and conditions on autologin, using field {@link UserPrivacyAndTermsModel}
     * received by the server
     *
     * @param userPrivacyAndTermsModel the privacy and terms state of the user, may be null
     */
    private void checkTermsAndConditionsUpdateOnAutologin(UserPrivacyAndTermsModel userPrivacyAndTermsModel) {
        if (userPrivacyAndTermsModel != null && !userPrivacyAndTermsModel.isLegalContentAccepted()) {
            showPrivacyAndTermsConditions();
        } else {
            offlineControl();
        }
    }

    /**
     * check terms and conditions update, using the local database objects
     */
    private void checkTermsAndConditionsUpdate() {
        // Same decision as checkTermsAndConditionsUpdateOnAutologin, but read from the local Realm
        // entity. A missing entity leads to offlineControl.
        try (Realm realm = Realm.getDefaultInstance()) {
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getAppPrivacyAndTerms(realm);
            if (privacyAndTermsRealmEntity != null && !privacyAndTermsRealmEntity.getLegalContentAccepted()) {
                showPrivacyAndTermsConditions();
                // Cleared after the terms are shown so the flag records that they have already
                // been displayed.
                shouldShowPrivacy = false;
            } else {
                offlineControl();
            }
        }
    }

    @Override
    protected void doCustomActions() {
        goToConnectionActivity(false, false);
    }

    /**
     * Starts the connection activity
     *
     * @param checkCustomPinCode {@link Boolean} to check if need to enter user's custom pin code
     * @param isFromQrCode whether the connection was started from a QR code
     */
    private void goToConnectionActivity(Boolean checkCustomPinCode, Boolean isFromQrCode) {
        // The Boolean arguments are unboxed here and in the calls below, so passing null throws
        // NullPointerException. A pending custom pin opens the pin screen with request code 500
        // instead of connecting.
        if(checkCustomPinCode) {
            if (SharedPreferenceManager.get().getBoolean("HAS_TO_INSERT_CUSTOM_PIN_CODE", false)) {
                Intent updatePinIntent = new Intent(this, UpdateUserPinActivity.class);
                updatePinIntent.putExtra("disableBackNavigation", true);
                startActivityForResult(updatePinIntent, 500);
                return;
            } else {
                startActivityForResult(ConnectionActivity.getConnectionNavigationIntent(this, null, null, true, isFromQrCode), 88);
                return;
            }
        } else {
            // Without the pin check, null is passed where the checked path passes true.
            startActivityForResult(ConnectionActivity.getConnectionNavigationIntent(this, null, null, null, isFromQrCode), 88);
            return;
        }
    }

    /**
     * checks if it's the case of a user not found
     *
     * @param errorResponse is the {@link LoginRequestFailed} coming from server
     * @return a boolean, true if it's a user not found scenario
     */
    private boolean checkUserNotFoundOnAutoLogin(LoginRequestFailed errorResponse) {
        // True only for an HTTP 401 whose error description equals USER_NOT_FOUND. Each link in
        // the chain is null-checked first, so a response without a network or error body returns
        // false.
        return errorResponse.error != null && errorResponse.error.networkResponse != null &&
                errorResponse.error.networkResponse.statusCode == 401 &&
                errorResponse.errorResponse != null &&
                ErrorCodes.USER_NOT_FOUND.toString().equals(errorResponse.errorResponse.getError_description());
    }

    /**
     * checks if errorResponse is a misalignedCredit
     *
     * @param errorResponse is the {@link LoginRequestFailed} coming from server
     * @return a boolean, true if errorResponse is a misalignedCredit
     */
    private boolean isMisalignedCredit(LoginRequestFailed errorResponse) {
        return errorResponse.errorResponse != null && ErrorCodes.MISALIGNED_CREDIT.toString().equals(errorResponse.errorResponse.getError_description());
    }

    /**
     * checks if errorResponse is a forceLogout
     *
     * @param errorResponse is the {@link LoginRequestFailed} coming from server
     * @return a boolean, true if errorResponse is a forceLogout error
     */
    private boolean isForceLogout(LoginRequestFailed errorResponse) {
        return errorResponse.errorResponse != null && ErrorCodes.FORCE_LOGOUT.toString().equals(errorResponse.errorResponse.getError_description());
    }

    /**
     * handles after purchase remain connected
     */
    @Override
    public void onRemainConnected(AfterPurchaseDialog dialog) {
        UserDAO.updateFirstVMPurchase(false);
    }

    /**
     * Ask for disconnecting
     */
    @Override
    public void onDisconnect(AfterPurchaseDialog dialog) {
        // The first purchase flag is cleared and the machine is asked to disconnect before the
        // next queued first-event dialog is shown.
        UserDAO.updateFirstVMPurchase(false);
        disconnectRequestFromVm("APP");
        showNextFirstEventDialog();

    }

    /***
     * Show the next queued first event dialog
     */
    @Override
    public void onAddElementQueue() {
        // Only one first-event dialog is shown at a time. The fixed tag marks the visible one, and
        // the next queued dialog stays in the queue until this method runs again, for example
        // through showNextFirstEventDialog.
        if(!mFirstEventsDialogsQueue.isEmpty() && getSupportFragmentManager().findFragmentByTag("FIRST_EVENT_DIALOG") == null) {
            AppDialog dialogToShow = mFirstEventsDialogsQueue.poll();

            if (dialogToShow instanceof FirstConnectionDialog && ((FirstConnectionDialog)dialogToShow).isSoundAndRing() ||
                    dialogToShow instanceof AfterPurchaseDialog && ((AfterPurchaseDialog)dialogToShow).isSoundAndRing()) {

                // Vibrates for 800 ms before showing a dialog that asks for sound and ring.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(800);

                // Any exception from the ringtone lookup or playback is caught so the dialog is
                // still shown.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(this, notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            dialogToShow.show(getSupportFragmentManager(), "FIRST_EVENT_DIALOG");
        }
    }

    /***
     * first event dialog request app settings
     * @param dialog the dialog requesting the settings section
     */
    @Override
    public void goToSettingsFragment(EnableSendGiftDialog dialog) {
        setSettingSection();
    }

}
