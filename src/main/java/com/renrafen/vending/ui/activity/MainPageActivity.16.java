package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.GoToNotificationsTab;
import com.renrafen.vending.manager.eventbus.event.InitPaymentClient;
import com.renrafen.vending.manager.eventbus.event.OpenSendMicroCreditActivityEvent;
import com.renrafen.vending.manager.eventbus.event.ResetCreditPackageChoosen;
import com.renrafen.vending.manager.eventbus.event.SendMicroCreditTransactionEvent;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.FilterContactsResponse;
import com.renrafen.vending.model.singlerow.RowItem;
import com.renrafen.vending.model.singlerow.WalletRowItem;
import com.renrafen.vending.persistence.dao.MicroCreditReceiverDataDAO;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.MicroCreditReceiverDataRealmEntity;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.adapter.MultiWalletSheetAdapter;
import com.renrafen.vending.ui.adapter.SheetItemsListAdapter;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.CreditRechargeFragment;
import com.renrafen.vending.ui.fragment.SelectReportFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.new_support_tab.online_recharge_tutorial.OnlineRechargeTutorialFragment;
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
import com.renrafen.vending.ui.widget.dialogs.MicroCreditGiftNotActivated;
import com.renrafen.vending.ui.widget.dialogs.NFCRequestDialog;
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
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import dagger.hilt.android.AndroidEntryPoint;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;

import retrofit2.HttpException;

@AndroidEntryPoint
public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener, ErrorDialog.ErrorDialogListener,
    FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener,
    DeleteProfileImgDialog.DeleteProfileImgDialogListener, AfterPurchaseDialog.AfterPurchaseDialogListener,
    LinkedListFirstEventNotifier.OnFirstEventQueueListener,
    EnableSendGiftDialog.EnableSendGiftDialogListener, EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener,
    SettingsFragment.UpdateSettingInterface, ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener, LoaderManager.LoaderCallbacks<List<ContactInfo>>,
    PromoRefusedDialog.PromoRefusedDialogListener, RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener,
    ConfirmOneClickDialog.ConfirmOneClickDialogListener, NewProfileFragment.ProfileChangesListener, NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener,
    CardNfcFragment.CardNfcListener, BaseLoadingListener, TicketAlredyOpenedDialog.TicketAlredyOpenedListener,
    SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener, BottomSheetListDialog.OnBottomSheetListDialogListener, BottomNavigationView.OnNavigationItemSelectedListener,
    AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener, UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    /**
     * Used both to navigate and to find the fragment currently shown inside the nav host.
     */
    public NavHostFragment mNavHostFragment;

    private final RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();

    /**
     * Collects the subscriptions of the network calls made by this activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Guard against opening a second wallet sheet; it is set before the sheet is shown and cleared
     * in the item click handlers.
     */
    private boolean showBottomSheet;

    /**
     * Online, this either opens the send screen directly (no current wallet), points the user to
     * settings (feature flag "N"), or runs the recovery call and then the credit checks. Offline,
     * it shows a full-screen error with retry.
     */
    public void goToMicroCredit() {

        // Cleared before the connectivity check, so it is reset on the offline path and on every
        // retry as well.
        SharedPreferenceManager.get().save("BLE_NAME_FOR_PP", "");

        if (OSUtils.hasInternetConnection(this)) {

            // Only the exact value "N" leads to the enable-feature alert; any other value,
            // including null, goes on to the recovery call.
            String enableSendMicroCredit = UserDAO.hasMicroCreditFunctionality();

            try (Realm realm = Realm.getDefaultInstance()) {

                WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm);
                if (currentWalletEntity != null) {

                    if ("N".equals(enableSendMicroCredit)) {
                        /* gestisce la visualizzazione dell'AlertDialog */
                        if (getFragmentManager().findFragmentByTag("ENABLE_SEND_MICRO_CREDIT_DIALOG") == null &&
                            mNavHostFragment.getFragmentManager() != null) {
                            AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                                /* la settings va obbligatoriamente riaperta */
                                new Alert.SimpleWithMessage(R.string.enable_send_micro_credit_title,
                                    getString(R.string.enable_send_micro_credit_message),
                                    R.string.settings_toolbar_title,
                                    () -> {
                                        mNavHostFragment.getNavController()
                                            .navigate(R.id.setting);

                                        return Unit.INSTANCE;
                                    },
                                    R.string.generic_cancel,
                                    null,
                                    null), null
                            );
                        }

                    }

                    else {
                        //In caso di successo si verrà reindirizzati su @onRecoverySuccess altrimenti su @onMoveToHome
                        recoveryTransactionManager.makeRecoveryCall(
                            false,
                            this,
                            new RecoveryTransactionManager.RecoveryTransactionCallback() {
                                @Override
                                public void onRecoverySuccess(Activity pActivity) {
                                    handleSuccessMicroCredit(pActivity);
                                }

                                @Override
                                public void successWithNoNfcOrTransaction(Activity pActivity) {
                                    // Unlike onRecoverySuccess, this path hides the loading
                                    // indicator before continuing; handleSuccessMicroCredit may
                                    // switch it on again.
                                    showLoading(false);
                                    handleSuccessMicroCredit(pActivity);

                                }

                                @Override
                                public void onMoveToHome() {
                                    showLoading(false);
                                }
                            }
                        );
                    }
                }
                else {
                    // With no current wallet the recovery call and the credit checks are skipped,
                    // and the send screen opens with an empty contacts response.
                    startSendMicroCreditFragment(new FilterContactsResponse(), true);
                }
            }
        }
        else {
            // Retry calls goToMicroCredit again from the start, so the preference is cleared and
            // connectivity is checked again.
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this,
                R.string.generic_something_went_wrong_error,
                getString(R.string.edit_profile_network_error_alert),
                R.string.retry,
                () -> {
                    goToMicroCredit();
                    return Unit.INSTANCE;
                },
                R.string.generic_close,
                null,
                null, null
            ).show();
        }
    }



    /**
     * Runs after the recovery call. It either explains why credit cannot be sent (no wallet, or
     * credit below one micro credit step) or, once the terms check passes, asks for the send micro
     * credit screen to open.
     */
    private void handleSuccessMicroCredit(Activity pActivity) {
        String currentWallet = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
        // An empty brand string is treated as having no current wallet.
        if ("".equals(currentWallet)){
            /* gestisce la visualizzazione dell'AlertDialog */
            if (getFragmentManager().findFragmentByTag("NO_WALLET_TO_SEND_GIFT_DIALOG") == null) {
                AlertDialogManager.INSTANCE.showNewAlertDialog(pActivity,
                    new Alert.SimpleWithMessage(R.string.notice_dialog_title,
                        getString(R.string.no_wallet_to_send_gift_message),
                        R.string.ok, null, null, null, null), null
                );
            }
        }
        else {

            try (Realm realm = Realm.getDefaultInstance()) {

                WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm);

                // Credit is compared as a double against the micro credit step. For example,
                // credit 0.40 with a step of 0.50 shows the dialog, and the message shows the step
                // formatted with the wallet's currency code and decimal places.
                if (currentWalletEntity.getWalletCredit().doubleValue() < currentWalletEntity.getWalletMicroCreditStep()) {
                    /* gestisce la visualizzazione dell'AlertDialog */
                    if (getFragmentManager() != null && getFragmentManager().findFragmentByTag("NO_CREDIT_TO_SEND_GIFT_DIALOG") == null) {
                        AlertDialogManager.INSTANCE.showNewAlertDialog(pActivity,
                            new Alert.SimpleWithMessage(R.string.notice_dialog_title,
                                String.format(
                                    getString(R.string.no_credit_to_send_gift_message),
                                    WidgetUtil.formatCurrency(
                                        new BigDecimal(currentWalletEntity.getWalletMicroCreditStep()),
                                        currentWalletEntity.getWalletCurrencyCode(),
                                        currentWalletEntity.getWalletDecimalPlaces(),
                                        false
                                    )
                                ),
                                R.string.ok, null, null, null, null), null
                        );
                    }
                } else {
                    /* si controlla se ho già fatto l'accettazione dei termini del servizio per questa wallet*/
                    PrivacyAndTermsRealmEntity privacyAndTermsEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(currentWallet, realm);
                    // A missing terms record does not block. A record blocks silently, with no
                    // dialog, when its legal content is not accepted, unless its brand is "99".
                    if (privacyAndTermsEntity != null && (!privacyAndTermsEntity.getLegalContentAccepted() && !privacyAndTermsEntity.getWalletBrand().equals("99"))) {
                        return;
                    }

                    /* procedo all'apertura della micro */
                    showLoading(true);
                    BusManager.getInstance().post(new OpenSendMicroCreditActivityEvent());
                }

            }
        }
    }

    /**
     * Checks the stored recipient as a registered user, with no connectivity check, unlike the
     * bus-driven path.
     */
    @Override
    public void sentTransaction() {
        try (Realm realm = Realm.getDefaultInstance()) {
            MicroCreditReceiverDataRealmEntity microCreditReceiverDataEntity = MicroCreditReceiverDataDAO.getMicroCreditData(realm);
            // Assumes receiver data was stored before this callback; the entity is dereferenced
            // without a null check.
            checkTransfer(this, microCreditReceiverDataEntity.getRecipientUser(), true);
        }
    }

    /**
     * Lists the user's other active wallets and lets one become current. Afterwards the recharge
     * screen either resets its package choice or re-initialises payment, and the report screen
     * reopens the credit problem flow.
     */
    @Override
    public void showBottomSheetMenu() {

        try (Realm realm = Realm.getDefaultInstance()) {

            List<WalletRealmEntity> walletList = UserWalletDAO.getOtherActiveWallets(realm);

            List<RowItem> sheetItemsList = new ArrayList<>();
            for (WalletRealmEntity wallet : walletList) {
                sheetItemsList.add(
                    new WalletRowItem(
                        wallet.getWalletBrand(),
                        wallet.getWalletName()
                    )
                );
            }

            if (!showBottomSheet) {
                showBottomSheet = true;

                BottomSheetListDialog switchWalletBottomSheet = new BottomSheetListDialog(
                    this,
                    R.string.title_bottom_sheet_choose_wallet,
                    this
                );

                SheetItemsListAdapter sheetItemsListAdapter = new SheetItemsListAdapter(
                    sheetItemsList,
                    pParam -> {
                        showBottomSheet = false;
                        switchWalletBottomSheet.dismiss();

                        // The cast holds because sheetItemsList is filled only with WalletRowItem.
                        WalletRowItem selected = (WalletRowItem) pParam;
                        // The new wallet is saved before the visible fragment is inspected, so
                        // getCurrentWallet below returns the wallet just chosen and
                        // InitPaymentClient carries its online recharge service.
                        MultiWalletManager.saveCurrentWalletWithUserId(
                            selected.getWalletBrand(),
                            UserDAO.getLoggedUserId(),
                            false,
                            SwitchWalletType.USER_CHANGE_WALLET,
                            this, true
                        );

                        // The first child of the nav host's fragment manager is taken as the
                        // visible destination; get(0) throws if the nav host has no child fragment
                        // yet.
                        Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);


                        if (fragment instanceof CreditRechargeFragment) {
                            BigDecimal creditSelected = ((CreditRechargeFragment) fragment).getCreditSelected();
                            // Any wallet count other than exactly one, including zero, resets the
                            // chosen credit package; with one wallet the payment client is
                            // re-initialised with the credit already selected.
                            if (UserWalletDAO.walletsSize() != 1) {
                                BusManager.getInstance().post(new ResetCreditPackageChoosen());
                            }
                            else {
                                // The click runs after showBottomSheetMenu has returned and closed
                                // the outer realm, so a fresh Realm instance is opened here and
                                // closed again by try-with-resources.
                                try(Realm realm1 = Realm.getDefaultInstance()) {
                                    WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm1);
                                    if (currentWalletEntity != null) {
                                        BusManager.getInstance().post(new InitPaymentClient(creditSelected, currentWalletEntity.getWalletOnlineRechargeService()));
                                    }
                                }
                            }
                        } else if (fragment instanceof SelectReportFragment) {
                            onShowCreditProblemActivity(null);
                        }
                    }
                );

                switchWalletBottomSheet.show(sheetItemsListAdapter);
            }

        }
    }

    /**
     * Same flow as showBottomSheetMenu, but with wallets from getOtherActiveWalletsNoLastUpdate,
     * the multi-wallet layout, and the online recharge tutorial screen handled like the report
     * screen.
     */
    @Override
    public void showMultiWalletSheetMenu() {
        try (Realm realm = Realm.getDefaultInstance()) {

            List<WalletRealmEntity> walletList = UserWalletDAO.getOtherActiveWalletsNoLastUpdate(realm);

            List<RowItem> sheetItemsList = new ArrayList<>();
            for (WalletRealmEntity wallet : walletList) {
                sheetItemsList.add(
                    new WalletRowItem(
                        wallet.getWalletBrand(),
                        wallet.getWalletName()
                    )
                );
            }

            if (!showBottomSheet) {
                showBottomSheet = true;

                BottomSheetListDialog switchWalletBottomSheet = new BottomSheetListDialog(
                    this,
                    R.string.title_bottom_sheet_choose_wallet,
                    this
                );

                switchWalletBottomSheet.showMultiWallet(
                    new MultiWalletSheetAdapter(
                        sheetItemsList,
                        new MultiWalletSheetAdapter.MultiWalletClickListener() {
                            @Override
                            public void onSheetItemClick(RowItem pParam) {

                                showBottomSheet = false;
                                switchWalletBottomSheet.dismiss();

                                WalletRowItem selected = (WalletRowItem) pParam;
                                // MainPageActivity.this is needed because inside the anonymous
                                // listener "this" is the MultiWalletClickListener, not the
                                // activity.
                                MultiWalletManager.saveCurrentWalletWithUserId(
                                    selected.getWalletBrand(),
                                    UserDAO.getLoggedUserId(),
                                    false,
                                    SwitchWalletType.USER_CHANGE_WALLET,
                                    MainPageActivity.this, true
                                );

                                Fragment fragment = mNavHostFragment.getChildFragmentManager().getFragments().get(0);


                                if (fragment instanceof CreditRechargeFragment) {
                                    BigDecimal creditSelected = ((CreditRechargeFragment) fragment).getCreditSelected();
                                    if (UserWalletDAO.walletsSize() != 1) {
                                        BusManager.getInstance().post(new ResetCreditPackageChoosen());
                                    }
                                    else {
                                        // A new Realm is opened because the outer realm from
                                        // showMultiWalletSheetMenu is already closed by the time
                                        // an item is clicked.
                                        try(Realm realm1 = Realm.getDefaultInstance()) {
                                            WalletRealmEntity currentWalletEntity = UserWalletDAO.getCurrentWallet(realm1);
                                            if (currentWalletEntity != null) {
                                                BusManager.getInstance().post(new InitPaymentClient(creditSelected, currentWalletEntity.getWalletOnlineRechargeService()));
                                            }
                                        }
                                    }
                                }
                                else if (fragment instanceof SelectReportFragment) {
                                    onShowCreditProblemActivity(null);

                                }
                                else if (fragment instanceof OnlineRechargeTutorialFragment) {
                                    onShowCreditProblemActivity(null);
                                }
                            }
                        },
                        this
                    )
                );
            }

        }
    }

    /**
     * Otto subscriber; checks the stored recipient as not registered, and only when a connection
     * is available.
     */
    @Subscribe
    public void onSendMicroCreditTransactionEvent(SendMicroCreditTransactionEvent event) {
        if (OSUtils.hasInternetConnection(this)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                MicroCreditReceiverDataRealmEntity microCreditReceiverDataEntity = MicroCreditReceiverDataDAO.getMicroCreditData(realm);
                checkTransfer(this, microCreditReceiverDataEntity.getRecipientUser(), false);
            }
        }
        else {
            showNoInternetErrorDialog();
        }
    }

    /**
     * The network call subscribes on the io scheduler and delivers on the main thread, with
     * loading shown on subscribe and hidden when it terminates. Each dialog below is shown under a
     * tag and only if no fragment with that tag exists.
     */
    private void checkTransfer(Context context, String userToken, boolean isRegistered) {
        disposables.add(SmartVendingClient.INSTANCE.checkTransfer(
            context,
            userToken,
            isRegistered).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe(d -> showLoading(true))
            .doOnTerminate(() -> showLoading(false))
            .doOnError(e -> showLoading(false)).
                subscribe(response -> {

                    // Codes other than 1000, 1001 and 1002 end with no message, after loading is
                    // hidden.
                    switch (response.getCode()) {
                        //SUCCESSO: SI REGISTRA LA TRANSAZIONE CON L'ID DEL TRANSFERID
                        case 1000:
                            // On success the transfer id is recorded together with the amount and
                            // name from the stored receiver data, before the confirmation dialog
                            // is shown.
                            Integer transferId = response.getTransferId();
                            try(Realm realm = Realm.getDefaultInstance()) {
                                MicroCreditReceiverDataRealmEntity dataEntity = MicroCreditReceiverDataDAO.getMicroCreditData(realm);
                                UserDAO.insertTransferCreditTransaction(dataEntity.getCreditAmount(), transferId, dataEntity.getNameUser());
                            }
                            showTransCorrectlySentDialog();
                            break;
                        //CASO IN CUI L'UTENTE NON HA LA FEATURE DI POTER INVIARE CREDITO ATTIVA
                        case 1001:
                            if (getSupportFragmentManager().findFragmentByTag("SETTING_NOT_ACTIVATED_TAG") == null) {
                                MicroCreditGiftNotActivated dialog = new MicroCreditGiftNotActivated();
                                dialog.show(getSupportFragmentManager(), "SETTING_NOT_ACTIVATED_TAG");
                            }
                            break;
                        case 1002:
                            if (getSupportFragmentManager().findFragmentByTag("USER_NOT_REGISTRED_TAG") == null) {
                                UserNotRegisteredDialog dialog = new UserNotRegisteredDialog();
                                dialog.show(getSupportFragmentManager(), "USER_NOT_REGISTRED_TAG");
                            }
                            break;
                    }
            }, e -> {
                    // Only an HTTP 409 shows the invalid-user dialog; every other error ends with
                    // just the loading indicator hidden.
                    if (e instanceof HttpException &&
                        ((HttpException) e).code() == 409 &&
                        getSupportFragmentManager().findFragmentByTag("USER_NOT_VALID_ERROR_TAG") == null) {

                        ErrorDialog.newInstance(
                            getString(R.string.micro_credit_user_not_valid),
                            getString(R.string.notice_dialog_title)

                        ).show(getSupportFragmentManager(), "USER_NOT_VALID_ERROR_TAG");

                    }
            }));
    }

    @Subscribe
    public void onGoToNotificationTab(GoToNotificationsTab event) {
        moveToNotificationsWithNavController();
    }

    /**
     * Offline, a full-screen error is shown whose only action is retry, which calls this method
     * again. Online, the loyalty catalog is fetched to choose between the first-access screen and
     * the regular loyalty screen.
     */
    @Override
    public void checkLoyaltyFirstAccess() {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this,
                R.string.generic_something_went_wrong_error,
                getString(R.string.no_connection_alert_desc),
                R.string.retry,
                () -> {
                    checkLoyaltyFirstAccess();
                    return Unit.INSTANCE;
                },
                null, null, null, null
            ).show();
        }
        else {
            disposables.add(SmartVendingClient.INSTANCE.getLoyaltyCatalog(this).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(d -> showLoading(true))
                    .doOnTerminate(() -> showLoading(false))
                    .doOnError(e -> showLoading(false))
                    .subscribe(response -> {

                        Intent intent;

                        if (response.isLoyaltyUserFirstAccess()) {
                                // Utente al primo accesso
                                intent = new Intent(this, LoyaltyFirstAccessActivity.class);
                                Bundle bundle = new Bundle();
                                // The catalog response goes to the first-access screen as a
                                // Serializable extra under "loyalCatalogResponse".
                                bundle.putSerializable("loyalCatalogResponse", response);
                                intent.putExtras(bundle);
                            } else {
                                // Doppio accesso
                                intent = new Intent(this, LoyaltyActivity.class);
                            }
                            // Request code 21 identifies the result of whichever loyalty screen
                            // was started.
                            startActivityForResult(intent, 21);
                        }, e -> {
                        // handleHttpError reports whether it dealt with the error; the generic
                        // alert is shown only when it did not.
                        if (!HttpErrorManager.INSTANCE.handleHttpError(e, this)) {
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    }));
        }
    }
}
