package com.renrafen.vending.ui.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.accessibility.SmartVendingAccessibilityManager;
import com.renrafen.vending.manager.bluetooth.BleConnectionRegex;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.settings.NotificationSettingsManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.VendingMachine;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.persistence.dao.ContactsStringDAO;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.onboarding.OnboardingActivity;
import com.renrafen.vending.ui.survey.SurveyBottomSheet;
import com.renrafen.vending.ui.survey.model.SurveyUtils;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.vm_qr_connection.QrConnectionActivity;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.bottomsheet.SelectVmModeBottomSheet;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AddPhoneNumCreditTransferDialog;
import com.renrafen.vending.ui.widget.dialogs.AfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ConfirmOneClickDialog;
import com.renrafen.vending.ui.widget.dialogs.DeleteProfileImgDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendGiftDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableSendMicroCreditDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.FbSyncCheckDialog;
import com.renrafen.vending.ui.widget.dialogs.NFCRequestDialog;
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.network.SmartVendingClient;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main screen host. It wires the bottom navigation to the nav host and answers the callbacks of
 * the many dialogs, fragments and loaders it implements. On start it also handles the
 * version-change logout, the negative-credit warning, the survey prompt and QR-code connection
 * links.
 */
@AndroidEntryPoint
public class MainPageActivity
        extends Hilt_MainPageActivity
        implements XPayErrorDialog.XPayErrorDialogListener, ErrorDialog.ErrorDialogListener,
            FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener, DeleteProfileImgDialog.DeleteProfileImgDialogListener,
            AfterPurchaseDialog.AfterPurchaseDialogListener, LinkedListFirstEventNotifier.OnFirstEventQueueListener,
            EnableSendGiftDialog.EnableSendGiftDialogListener, EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener,
            SettingsFragment.UpdateSettingInterface, ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener,
            LoaderManager.LoaderCallbacks<List<ContactInfo>>, PromoRefusedDialog.PromoRefusedDialogListener,
            RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener, ConfirmOneClickDialog.ConfirmOneClickDialogListener,
            NewProfileFragment.ProfileChangesListener, NFCRequestDialog.NFCRequestDialogListener,
            XPayNoticeDialog.XPayNoticeDialogListener, CardNfcFragment.CardNfcListener, BaseLoadingListener,
            TicketAlredyOpenedDialog.TicketAlredyOpenedListener, SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
            BottomSheetListDialog.OnBottomSheetListDialogListener, BottomNavigationView.OnNavigationItemSelectedListener,
            AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener, UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    public static final String TAG = MainPageActivity.class.getSimpleName();

    public NavHostFragment mNavHostFragment;

    // NORMAL is the default. AFTER_TAP_NFC keeps onCreate from showing the survey sheet even when
    // automatic login is off.
    private enum AutoLoginType {
        NORMAL,
        AFTER_TAP_NFC
    }

    BottomNavigationView bottomNavigationView;
    public ImageView imageAccountView;

    private View scanningLayout;
    private View loadingLayout;

    private SelectVmModeBottomSheet selectVmModeBottomSheet;
    // Holds the machine only while the mode sheet is open. Dismissing the sheet clears it, so a
    // mode picked afterwards does nothing.
    private VendingMachine vmSelectedFromNfc = null;

    private SurveyBottomSheet surveyBottomSheet;

    // Set in onCreate only when automatic login is skipped and the start was not an NFC tap.
    public boolean hasAutologinBeenPerformed = false;

    private boolean doAutomaticLogin;
    private AutoLoginType autoLoginType = AutoLoginType.NORMAL;

    // Owns the wallet request started from a QR link.
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A transparent status bar with the layout flags lets content draw behind the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Log.i(TAG, "onCreate - start");

        // Must run before the findViewById calls below, which would otherwise return null.
        setContentView(getLayoutResId());

        scanningLayout = findViewById(R.id.searching_layout);
        loadingLayout = findViewById(R.id.loading_layout);

        bottomNavigationView = findViewById(R.id.bottom_view);
        imageAccountView = findViewById(R.id.badgeAccount);

        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        selectVmModeBottomSheet = new SelectVmModeBottomSheet(this, mode -> {
            // Copied to a local because the dismiss listener can null the field.
            VendingMachine selectedVm = vmSelectedFromNfc;

            if (selectedVm != null) {
                selectVmModeAndProceed(selectedVm, mode);
            }

            return null;
        }, null, null, dialog -> vmSelectedFromNfc = null);

        HttpManager.getInstance().registerHttpManager(this);

        Intent intent = getIntent();
        // A missing extra means automatic login is wanted.
        doAutomaticLogin = intent.getBooleanExtra("doAutomaticLogin", true);

        setupNavigation();
        if (UserDAO.isUserLoggedIn()) {
            CrashlyticsManager.INSTANCE.setCrashlyticsUserInfo(this);
        }

        startFCMRegistration();

        // check database version downgrade / upgrade
        if (SharedPreferenceManager.get().getBoolean("DOWNGRADE_VERSION", false)) {
            // The flag is cleared before logging out, so the logout and notice happen only once
            // per downgrade.
            SharedPreferenceManager.get().save("DOWNGRADE_VERSION", false);
            HttpManager.getInstance().doRequest().doLogoutOnDbDowngrade();
            // The tag lookup keeps a recreated activity from stacking a second copy of the notice.
            if (getSupportFragmentManager().findFragmentByTag("DOWNGRADE_VERSION_TAG") == null)
                ErrorDialog.newInstance(getString(R.string.downgrade_db_message), getString(R.string.notice_dialog_title)).show(getSupportFragmentManager(), "DOWNGRADE_VERSION_TAG");
        } else if (SharedPreferenceManager.get().getBoolean("UPGRADE_VERSION", false)) {
            // Cleared first for the same reason as the downgrade flag.
            SharedPreferenceManager.get().save("UPGRADE_VERSION", false);
            ContactsStringDAO.deleteContacts();
            HttpManager.getInstance().doRequest().doLogoutWithToast(R.string.refresh_expired);
            // Returns early, so nothing below runs after an upgrade: no config, survey, credit
            // warning or QR handling.
            return;
        }

        // Config is loaded only for a logged-in user. Otherwise stop() runs instead.
        if (UserDAO.isUserLoggedIn()) {
            initializeConfig();
        } else {
            stop();
        }

        if (!getIntent().hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
            // Without NDEF messages this activity was not started by an NFC tap,
            // so the current credit is announced to accessibility here
            SmartVendingAccessibilityManager.getInstance().tellAccessibilityHomeCurrentCredit(this, true);
        }

        NotificationSettingsManager.getInstance().checkAndUpdateNotificationStatus(this);

        sendUserAnalytics();

        // The null check comes before the comparison because the unboxed value would throw on
        // null.
        if (UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0){
            imageAccountView.setVisibility(View.VISIBLE);
        } else {
            imageAccountView.setVisibility(View.GONE);
        }

        handleDoNotConnectExtra(getIntent());

        // The survey is offered only when this start skips automatic login and was not triggered
        // by an NFC tap.
        if (!doAutomaticLogin && autoLoginType != AutoLoginType.AFTER_TAP_NFC) {
            // Show the survey bottom sheet when surveys are available
            if (SurveyUtils.INSTANCE.getSurveyList() != null && !SurveyUtils.INSTANCE.getSurveyList().isEmpty()) {
                // Showing a dialog fragment after the state is saved throws. In that case the
                // sheet is skipped rather than deferred.
                if (!mNavHostFragment.getChildFragmentManager().isStateSaved()) {
                    surveyBottomSheet = new SurveyBottomSheet(this);
                    surveyBottomSheet.show(mNavHostFragment.getChildFragmentManager(), null);
                }
            }

            hasAutologinBeenPerformed = true;
        }

        // try-with-resources closes this Realm instance even when the lookup throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity userWalletCurrent = UserWalletDAO.getCurrentWallet(realm);
            // Only a strictly negative credit triggers the warning. Zero or a missing credit shows
            // nothing.
            if (userWalletCurrent != null && userWalletCurrent.getWalletCredit() != null && userWalletCurrent.getWalletCredit().compareTo(BigDecimal.ZERO) < 0) {
                String currencySymbol = WidgetUtil.getCurrencySymbolAsString(userWalletCurrent.getWalletCurrencyCode());
                Object[] params = {currencySymbol};
                // The message template receives the currency symbol as its only argument.
                String formatMessage = String.format(getString(R.string.nfc_negative_credit_message), params);

                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    this, R.string.warning, formatMessage, R.string.generic_got_it_button,
                    null, null, null,
                    null, null
                );
            }
        } catch (Exception e) {
            // A failure here is reported and swallowed, so the rest of onCreate still runs.
            CrashlyticsManager.INSTANCE.reportException(e);
            e.printStackTrace();
        }

        handleRouteNavigation();

        // check QR code activation for connection
        showLoading(true);
        // Only a data URI that carries a connectionUrl query parameter starts a machine
        // connection.
        if (intent.getData() != null && intent.getData().getQueryParameter("connectionUrl") != null){
            startConnectionFromQrCode(intent);
        }
        showLoading(false);
    }

    // Resolves the wallet named by a QR connection link, then sends the user to onboarding,
    // privacy acceptance or the QR connection screen. When the brand and address match the
    // multi-wallet regex, the wallet is fetched from the server first. Otherwise local Realm data
    // is used directly.
    private void startConnectionFromQrCode(Intent intent){
        showLoading(true);
        String connectionUrl = intent.getData().getQueryParameter("connectionUrl");
        String brand = FormatUtil.getBrandFromServicesBarcode(connectionUrl);
        String mac = FormatUtil.getBleAddressFromQr(connectionUrl);


        boolean walletFound;
        AtomicBoolean isWalletNfc = new AtomicBoolean(false);
        // The live regex wins. When it is null, the last regex saved in preferences is used.
        String regex = BleConnectionRegex.INSTANCE.getValue();

        if (regex == null) {
            regex = SharedPreferenceManager.get().getString("LAST_MULTI_WALLET_REGEX", "");
        }

        // Decides between the server-fetch branch and the local-only branch below.
        walletFound = MultiWalletManager.checkDeviceNameWithRegex(mac, brand, regex);


        if (walletFound){
            // The work runs on the io scheduler. Results arrive on the main thread, so the
            // callback can start activities. The loader shows on subscribe and hides when the
            // request ends either way.
            disposables.add(SmartVendingClient.INSTANCE.getWallet(this, null, null, brand)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> showLoading(true))
                    .doFinally(() -> showLoading(false))
                    .subscribe(userWalletResponse -> {
                        // The fetched wallet and its privacy data are both persisted before the
                        // Realm lookup below. That way the brand prefix can resolve to this
                        // wallet.
                        UserWallet userWallet = parseWallet(userWalletResponse);

                        List<UserWallet> wallets = new ArrayList<>();
                        wallets.add(userWallet);
                        PrivacyAndTermsDAO.saveWalletPrivacy(wallets, UserDAO.getUserId());
                        UserWalletDAO.saveUserWalletAfterGetWallet(userWallet, UserDAO.getUserId());
                        try (Realm realm = Realm.getDefaultInstance()) {
                            String currentWallet = RealmManager.INSTANCE.getWalletBrandFromPrefix(brand, realm);

                            // With brand redirection enabled the machine is checked first;
                            // otherwise only the wallet's privacy acceptance decides the flow.
                            if (RealmManager.INSTANCE.getRedirectBrandEnabled(realm, currentWallet)) {
                                // Only a false result continues to the privacy and wallet checks.
                                // A true result ends the flow here.
                                checkVm(currentWallet, mac, null, aBoolean -> {
                                    if (!aBoolean) {
                                        if (!isPrivacyLegalContentAccepted(currentWallet)) {
                                            WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                                            Intent newIntent;
                                            // A wallet that is new and not the current one goes
                                            // through onboarding. Any other wallet with unaccepted
                                            // terms goes to the privacy screen.
                                            if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                                                newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                                                newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                                                newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                                                newIntent.putExtra("FROM_CALLFRIEND", false);
                                                // Marks the onboarding as started from here rather
                                                // than from first-run onboarding.
                                                newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                                            } else {
                                                newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                                                newIntent.putExtra("WALLET_BRAND", currentWallet);
                                                // Tagged as a user wallet change for the privacy
                                                // screen.
                                                newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                                            }
                                            startActivity(newIntent);
                                        } else {
                                            // When another wallet is current, this one becomes
                                            // current before connecting. A null current brand
                                            // skips the switch.
                                            if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                                                MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                                                Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                                // The original link data is forwarded, so the
                                                // connection screen reads the same connectionUrl.
                                                newIntent.setData(intent.getData());
                                                startActivity(newIntent);
                                            } else {
                                                Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                                newIntent.setData(intent.getData());
                                                startActivity(newIntent);
                                            }
                                        }

                                    }
                                });
                            } else {

                                if (!isPrivacyLegalContentAccepted(currentWallet)) {
                                    WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                                    Intent newIntent;
                                    if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                                        newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                                        newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                                        newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                                        newIntent.putExtra("FROM_CALLFRIEND", false);
                                        newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                                    } else {
                                        newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                                        newIntent.putExtra("WALLET_BRAND", currentWallet);
                                        newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                                    }
                                    startActivity(newIntent);
                                } else {
                                    if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                                        MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                                        Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                        newIntent.setData(intent.getData());
                                        startActivity(newIntent);
                                    } else {
                                        Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                        newIntent.setData(intent.getData());
                                        startActivity(newIntent);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Failures inside the response handling are reported. Errors from the
                            // request itself are only printed.
                            CrashlyticsManager.INSTANCE.reportException(e);
                            e.printStackTrace();
                        }
                    }, Throwable::printStackTrace));
        }
        else{
            // device name does not match the multi-wallet regex: proceed with the local wallet data
            try(Realm realm = Realm.getDefaultInstance()) {
                // Same decision flow as the server branch, but it relies on wallets already stored
                // locally.
                String currentWallet = RealmManager.INSTANCE.getWalletBrandFromPrefix(brand, realm);

                // With brand redirection enabled the machine is checked first;
                // otherwise only the wallet's privacy acceptance decides the flow.
                if (RealmManager.INSTANCE.getRedirectBrandEnabled(realm, currentWallet)) {
                    // As above, only a false result continues.
                    checkVm(currentWallet, mac, null, aBoolean -> {
                        if (!aBoolean) {
                            if (!isPrivacyLegalContentAccepted(currentWallet)) {
                                WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                                Intent newIntent;
                                // A new wallet that is not the current one gets onboarding.
                                // Otherwise the privacy screen is shown.
                                if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                                    newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                                    newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                                    newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                                    newIntent.putExtra("FROM_CALLFRIEND", false);
                                    newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                                } else {
                                    newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                                    newIntent.putExtra("WALLET_BRAND", currentWallet);
                                    newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                                }
                                startActivity(newIntent);
                            } else {
                                // Switches the current wallet before connecting when it differs. A
                                // null current brand skips the switch.
                                if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                                    MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                                    Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                    // Passes the link data through unchanged.
                                    newIntent.setData(intent.getData());
                                    startActivity(newIntent);
                                } else {
                                    Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                                    newIntent.setData(intent.getData());
                                    startActivity(newIntent);
                                }
                            }

                        }
                    });
                } else {

                    if (!isPrivacyLegalContentAccepted(currentWallet)) {
                        WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(currentWallet, Realm.getDefaultInstance());
                        Intent newIntent;
                        if (!wallet.getWalletBrand().equals(UserWalletDAO.getCurrentWalletBrand()) && UserWalletDAO.isNewWallet(wallet.getWalletBrand())) {
                            newIntent = new Intent(MainPageActivity.this, OnboardingActivity.class);
                            newIntent.putExtra("WALLET_ID", wallet.getWalletBrand());
                            newIntent.putExtra("WALLET_BRAND", wallet.getWalletName());
                            newIntent.putExtra("FROM_CALLFRIEND", false);
                            newIntent.putExtra("NOT_FROM_ONBOARDING", true);

                        } else {
                            newIntent = new Intent(MainPageActivity.this, PrivacyAndTermsActivity.class);
                            newIntent.putExtra("WALLET_BRAND", currentWallet);
                            newIntent.putExtra("SWITCH_WALLET_TYPE", SwitchWalletType.USER_CHANGE_WALLET.toString());
                        }
                        startActivity(newIntent);
                    } else {
                        if (UserWalletDAO.getCurrentWalletBrand() != null && !UserWalletDAO.getCurrentWalletBrand().equals(currentWallet)) {
                            MultiWalletManager.saveCurrentWalletWithUserId(currentWallet, UserDAO.getLoggedUserId(), false, SwitchWalletType.VM_QR_CONNECTION_SCAN, this, false);
                            Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                            newIntent.setData(intent.getData());
                            startActivity(newIntent);
                        } else {
                            Intent newIntent = new Intent(MainPageActivity.this, QrConnectionActivity.class);
                            newIntent.setData(intent.getData());
                            startActivity(newIntent);
                        }
                    }

                }
            }
        }
        // In the server branch this runs as soon as the request is subscribed, not when it
        // completes. The request's doFinally hides the loader again at the end.
        showLoading(false);
    }

}
