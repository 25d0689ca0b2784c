package com.renrafen.vending.ui.activity;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.HandleOpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.InitPaymentClient;
import com.renrafen.vending.manager.eventbus.event.SetOverlayOnRecyclerViewHomePage;
import com.renrafen.vending.manager.eventbus.event.ValueSelectedEvent;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.thread.SyncContactsServer;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.CreditProblemInfo;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.UserProfile;
import com.renrafen.vending.persistence.dao.ContactsStringDAO;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.ContactsStringRealmEntity;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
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
import com.renrafen.vending.ui.widget.dialogs.ProgressDialog;
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.comparator.ContactInfoComparator;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.DeleteAccountLogData;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.picasso.Picasso;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;

/**
 * Single host activity for the bottom-navigation screens. It also acts as the listener for the
 * dialogs and fragments it shows, and forwards their results through BusManager or the navigation
 * controller.
 */
@AndroidEntryPoint
public class MainPageActivity extends Hilt_MainPageActivity
        implements
        XPayErrorDialog.XPayErrorDialogListener,
        ErrorDialog.ErrorDialogListener,
        FacebookCallback<LoginResult>,
        FbSyncCheckDialog.FbSyncCheckDialogListener,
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
        NFCRequestDialog.NFCRequestDialogListener,
        XPayNoticeDialog.XPayNoticeDialogListener,
        CardNfcFragment.CardNfcListener,
        BaseLoadingListener,
        TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
        SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener,
        BottomSheetListDialog.OnBottomSheetListDialogListener,
        BottomNavigationView.OnNavigationItemSelectedListener,
        AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    private boolean showBottomSheet;
    BottomNavigationView bottomNavigationView;

    public NavHostFragment mNavHostFragment;
    NavController mNavController;

    public ImageView imageAccountView;

    private String ERROR_ON_FILTER_CONTACTS = "ERROR_ON_FILTER_CONTACTS";

    private View scanningLayout;

    private View loadingLayout;

    private long mLastClickTime = 0L;

    private List<ContactInfo> mFBFriendsList = new ArrayList<>();
    private List<ContactInfo> mListContacts = new ArrayList<>();

    private ProgressDialog mProgressDialog = ProgressDialog.newInstance(R.string.please_wait);

    private CreditProblemInfo mProblemInfoToSend;
    private String mBleAddressToSend;

    private BigDecimal mCreditPackage;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private enum UpdateType {FOR_SYNC, FOR_SOCIAL, FOR_GIFT}
    private UpdateType type;
    private String mLastGiftSettedState;
    private String mLastSocialSettedState;

    public class UpdateProfilePicture { }
    // The URL is evicted from Picasso's cache so the new picture is fetched instead of the cached
    // one. The bus event then tells listeners to reload it.
    @Override
    public void onProfilePictureChanged(String profileUrl) {
        Picasso.get().invalidate(profileUrl);
        BusManager.getInstance().post(new UpdateProfilePicture());
    }

    @Override
    public Loader<List<ContactInfo>> onCreateLoader(int i, Bundle bundle) {
        // Every contacts loader created here reads contacts through SyncContactsServer.
        return new SyncContactsServer.ContactsAsyncTaskLoader(this);
    }

    // Each load appends to mListContacts without clearing it. The device contacts are sorted
    // first, and the Facebook friends are added after them unsorted, so they always come last.
    @Override
    public void onLoadFinished(@NonNull Loader<List<ContactInfo>> loader, List<ContactInfo> data) {
        mListContacts.addAll(data);

        Collections.sort(mListContacts, new ContactInfoComparator());
        if (mFBFriendsList != null && !mFBFriendsList.isEmpty()) {
            mListContacts.addAll(mFBFriendsList);
        } else {
            // If no Facebook friends are held in memory, the stored list is read and kept, so
            // later loads reuse it.
            mFBFriendsList = ContactsStringDAO.getContactsFacebookList();
            mListContacts.addAll(mFBFriendsList);
        }
        try(Realm db = Realm.getDefaultInstance()){
            ContactsStringRealmEntity contactsStringRealmEntity = ContactsStringDAO.getContactsStringByUserId(db, UserDAO.getLoggedUserId());
            String jsonContacts = new Gson().toJson(mListContacts);
            // An empty list opens the send screen directly, with no network call and nothing
            // saved.
            if(mListContacts.isEmpty()) {
                startSendMicroCreditActivity();
            }else if(contactsStringRealmEntity != null
                    && contactsStringRealmEntity.getJsonContacs() != null
                    && contactsStringRealmEntity.getJsonContacs().equals(jsonContacts)
                    && contactsStringRealmEntity.getSent()) {
                filterContactsForMicroCreditTransfer(null, "RELOAD");
            } else {
                ContactsStringDAO.saveContactsString(jsonContacts);
                filterContactsForMicroCreditTransfer(mListContacts, "UPDATE");
            }
        }
    }

    // With no connection, a full-screen error is shown whose retry calls this method again with
    // the same list and method. Nothing is sent until the network is up.
    private void filterContactsForMicroCreditTransfer(List<ContactInfo> mListContacts, String method){
        if(!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager alertDialogManager = AlertDialogManager.INSTANCE;
            alertDialogManager.showFullScreenErrorDialog(this,
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {filterContactsForMicroCreditTransfer(mListContacts, method); return Unit.INSTANCE;},
                    null,
                    null, null, null);
            return;
        }
        // The loading overlay is shown on subscribe and hidden again whether the call succeeds or
        // fails.
        disposables.add(SmartVendingClient.INSTANCE.filterContacts(this, mListContacts, method)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .doOnError(throwable -> showLoading(false))
                .subscribe(filterContactsResponse -> {
                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
                    // Marking the stored contacts as sent is what lets the next load with
                    // identical JSON take the cheaper "RELOAD" path. If no entry exists, an empty
                    // transaction is committed.
                    try (Realm db = Realm.getDefaultInstance()) {
                        ContactsStringRealmEntity contactsString = ContactsStringDAO.getContactsStringByUserId(db, UserDAO.getLoggedUserId());
                        db.beginTransaction();
                        if (contactsString != null)
                            contactsString.setSent(true);
                        db.commitTransaction();
                    }
                    startSendMicroCreditFragment(filterContactsResponse, false);
                }, throwable -> {
                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new SetOverlayOnRecyclerViewHomePage(false)));
                    // The tag check keeps repeated failures from stacking several copies of the
                    // same error dialog.
                    if (getSupportFragmentManager().findFragmentByTag(ERROR_ON_FILTER_CONTACTS) == null) {
                        ErrorDialog.newInstance(getString(R.string.update_fb_info_error), getString(R.string.error_on_filter_contacts))
                                .show(getSupportFragmentManager(), ERROR_ON_FILTER_CONTACTS);
                    }
                }));
    }

    // Loader id 1 is the contacts loader. Restarting an existing one forces a fresh query instead
    // of redelivering the last result to onLoadFinished.
    private void handleContactsLoader() {
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager.getLoader(1) == null)
            loaderManager.initLoader(1, null, this);
        else
            loaderManager.restartLoader(1, null, this);
    }

    // The problem and BLE address are also kept in fields, so they are still available after this
    // call returns. The progress dialog is shown only if it is neither showing nor already
    // attached under its tag, which avoids a second add of the same fragment.
    private void callToOpenTicket(CreditProblemInfo creditProblemInfo, String bleAddress) {
        try (Realm db = Realm.getDefaultInstance()){
            List<LogRealmEntity> logList = LogDAO.getLogEntries(db);
            List<EventModel> modelList = EventsLog.INSTANCE.eventModelAdapter(logList);
            String reserved = "SOLD_OUT";
            mBleAddressToSend = bleAddress;
            mProblemInfoToSend = creditProblemInfo;
            openTicket(reserved, bleAddress, creditProblemInfo, modelList, false);
            if (!mProgressDialog.isShowing() && getSupportFragmentManager().findFragmentByTag(ProgressDialog.TAG) == null)
                mProgressDialog.show(getSupportFragmentManager(), ProgressDialog.TAG);
        }
    }

    @Override
    public void onOK(NFCRequestDialog dialog) {
        mNfcManager.requestEnableNfc(this);
    }

    @Override
    public void onDontShowAgain(NFCRequestDialog dialog, boolean isDontShowAgain) {
        // Stores the user's choice so the NFC request dialog can be skipped later.
        SharedPreferenceManager.get().save("DONT_SHOW_AGAIN_NFC_DIALOG", isDontShowAgain);
    }

    @Override
    public void goToSettingsFragment(EnableSendMicroCreditDialog dialog) {
        setSettingSection();
    }

    // With no current wallet, nothing happens. If the wallet brand's legal terms are not accepted,
    // the terms screen opens instead of the payment, except for brand "99". Otherwise payment
    // starts only when the wallet has an online recharge service, and an error dialog is shown
    // when it has none.
    public void confirm(BigDecimal creditPackage) {
        this.mCreditPackage = creditPackage;
        Intent intent;
        try (Realm db = Realm.getDefaultInstance()){
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(db);
            if (currentWallet != null) {
                    PrivacyAndTermsRealmEntity privacyAndTermsActual = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(currentWallet.getWalletBrand(), db);
                    if (privacyAndTermsActual != null && !privacyAndTermsActual.getLegalContentAccepted() && !privacyAndTermsActual.getWalletBrand().equals("99")) {
                        intent = new Intent(this, PrivacyAndTermsActivity.class);
                        intent.putExtra("WALLET_BRAND", currentWallet.getWalletBrand());
                        startActivity(intent);
                    } else {
                        if (currentWallet.getWalletOnlineRechargeService() != null)
                            BusManager.getInstance().post(new InitPaymentClient(creditPackage, currentWallet.getWalletOnlineRechargeService()));
                        else if (getSupportFragmentManager().findFragmentByTag("PAYMENT_NOT_ENABLE") == null)
                            ErrorDialog.newInstance(getString(R.string.braintree_payment_not_enabled), getString(R.string.notice_dialog_title))
                                    .show(getSupportFragmentManager(), "PAYMENT_NOT_ENABLE");
                    }
            }
        }
    }

    // Switching wallet is refused while a recharge is running. Only the notice is shown, once per
    // tag.
    public void changeWalletOnRecharge(boolean isRecharging) {
        if (isRecharging) {
            if (getSupportFragmentManager().findFragmentByTag("CHANGE_WALLET_MESSAGE_TAG") == null) {
                ErrorDialog.newInstance(getString(R.string.change_wallet_during_recharge_message),
                        getString(R.string.notice_dialog_title)).show(getSupportFragmentManager(),
                        "CHANGE_WALLET_MESSAGE_TAG");
            }
        } else {
            showBottomSheetMenu();
        }
    }

    @Override
    public void changeWalletOnCreditReport(boolean isReporting) {
        // The same rule applies while a credit problem is being reported. Here the tag check only
        // passes if nothing is registered under that tag.
        if (isReporting) {
            if (getSupportFragmentManager().findFragmentByTag("CHANGE_WALLET_MESSAGE_TAG") == null) {
                AlertDialogManager alertDialogManager = AlertDialogManager.INSTANCE;
                alertDialogManager.showNewAlertDialog(this,
                        new Alert.SimpleWithMessage(R.string.notice_dialog_title, getString(R.string.change_wallet_during_credit_reporting_message).toString(), R.string.ok, null, null, null, null), null)
                        .show();
            }
        } else {
            showMultiWalletSheetMenu();
        }
    }

    @Override
    public void confirm() {
        onShowCreditProblemActivity(null);
    }

    // The requested state is remembered before the update is sent. Integer.valueOf throws
    // NumberFormatException if the stored user id is not numeric.
    @Override
    public void updateGift(String state) {
        mLastGiftSettedState = state;
        String userID = UserDAO.getUserId();
        type = UpdateType.FOR_GIFT;
        UserProfile userProfile = new UserProfile();
        userProfile.setGiftSettings(state);
        userProfile.setUserId(Integer.valueOf(userID));
        updateProfile(userProfile, type);
    }

    // Same flow as updateGift, but only the social points setting is filled in on the profile.
    @Override
    public void updateSocial(String state) {
        mLastSocialSettedState = state;
        String userID = UserDAO.getUserId();
        type = UpdateType.FOR_SOCIAL;
        UserProfile userProfile = new UserProfile();
        userProfile.setSocialPointsSetting(state);
        userProfile.setUserId(Integer.valueOf(userID));
        updateProfile(userProfile, type);
    }

    @Override
    public void onDeleteUser(String phoneNumber) {
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.DELETE_ACCOUNT, new DeleteAccountLogData(phoneNumber));
        sendEventLog(false);
    }

    // The refund ticket carries the current wallet's whole credit as its amount. It has no BLE
    // address.
    @Override
    public void onRequestRefund(RequestRefoundAfterConnectionFailedDialog dialogFragment) {
        CreditProblemInfo problem = new CreditProblemInfo();
        problem.setContentCode("CREDIT_OTHER");
        problem.setTimestamp(OSUtils.getTimestampAsString());
        try(Realm db = Realm.getDefaultInstance()){
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(db);
            problem.setCreditAmount(currentWallet.getWalletCredit().doubleValue());
        }
        problem.setDesc(getString(R.string.request_refund_description_ticket));
        callToOpenTicket(problem, null);
    }

    @Override
    public void onOK(XPayNoticeDialog dialog) {
        // The dialog's click flag picks which XPay flow is resumed: one-click or first payment.
        if (dialog.isOnClick()) {
            BusManager.getInstance().post(new HandleOpenXpayOneClickClientEvent(dialog.getOpenXpayOneClickClientEvent()));
        } else {
            BusManager.getInstance().post(new HandleOpenXpayFirstPaymentEvent(dialog.getOpenXpayFirstPaymentEvent()));
        }
    }

    @Override
    public void onDontShowAgain(XPayNoticeDialog dialog, boolean isDontShowAgain) {
        // Stores the user's choice under "NOTIFICATION_CREDIT_DIALOG_SHOWN" for the XPay notice.
        SharedPreferenceManager.get().save("NOTIFICATION_CREDIT_DIALOG_SHOWN", isDontShowAgain);
    }

    // Menu item index 4 is checked after popping back. The account image is shown only when the
    // survey count is present and above zero.
    @Override
    public void onBackToHome() {
        mNavController.popBackStack();
        bottomNavigationView.setVisibility(View.VISIBLE);
        if(UserWalletDAO.getSurveyNumber() != null && UserWalletDAO.getSurveyNumber() > 0) {
            imageAccountView.setVisibility(View.VISIBLE);
        } else {
            imageAccountView.setVisibility(View.GONE);
        }
        bottomNavigationView.getMenu().getItem(4).setChecked(true);
    }

    public void onHomePageNfcScan(boolean show) {
        scanningLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLoading(boolean loading) {
        showLoading(loading);
    }

    // Key 1 is applied straight away. Any other key is stored and announced only after the user
    // confirms in the alert, so cancelling leaves the setting unchanged.
    @Override
    public void onSelected(SettingAfterPurchaseDialog dialog) {
        if (dialog.getKeySelected() != 1) {
            AlertDialogManager alertDialogManager = AlertDialogManager.INSTANCE;
            alertDialogManager.showNewAlertDialog(this,
                    new Alert.Animated(R.string.error_on_filter_contacts,
                            R.string.setting_purchase_alert_dialog,
                            R.raw.alert_dark,
                            R.string.ok,
                            () -> {
                                UserDAO.updateConnectionSetting(dialog.getKeySelected());
                                BusManager.getInstance().post(new ValueSelectedEvent(dialog.getValueSelected()));
                                return null;
                            },
                            R.string.generic_cancel,
                            null
                    ), null);
        } else {
            UserDAO.updateConnectionSetting(dialog.getKeySelected());
            BusManager.getInstance().post(new ValueSelectedEvent(dialog.getValueSelected()));
        }
    }

    @Override
    public void onDismiss() {
        // Clears the flag once the bottom sheet has been dismissed.
        showBottomSheet = false;
    }

    // Taps closer than 500 ms to the previous one are ignored.
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                // mLastClickTime is updated even when a tap is ignored, so steady rapid tapping
                // keeps every tap inside the 500 ms window.
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.homePage != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.homePage);
                    }
                    // Home is checked even when it is already the current destination. The other
                    // tabs are checked only when they actually navigate.
                    item.setChecked(true);
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_account:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.accountFragment != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.accountFragment);
                        item.setChecked(true);
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_send_micro_credit:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.sendMicroCreditFragment != mNavController.getCurrentDestination().getId()) {
                        // This tab is never checked here.
                        goToMicroCredit();
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_services:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.servicesFragment != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.servicesFragment);
                        item.setChecked(true);
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_support:
                if (SystemClock.elapsedRealtime() - mLastClickTime >= 500) {
                    if (R.id.newSupportNav != mNavController.getCurrentDestination().getId()) {
                        mNavHostFragment.getNavController().navigate(R.id.newSupportNav);
                        item.setChecked(true);
                    }
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                break;
        }
        // Returning false means the view does not select the item itself. Selection comes only
        // from the explicit setChecked calls above.
        return false;
    }
}
