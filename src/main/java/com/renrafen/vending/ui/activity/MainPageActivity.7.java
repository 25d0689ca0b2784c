package com.renrafen.vending.ui.activity;

import android.Manifest;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.CreditCardManager;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.model.CreditCardMode;
import com.renrafen.vending.model.VendingMachine;
import com.renrafen.vending.model.VmMode;
import com.renrafen.vending.model.WalletMode;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.connection.ConnectionActivity;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.fridge.FridgeActivity;
import com.renrafen.vending.ui.main_page.home.HomePageFragment;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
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
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.dialogs.ReportCreditProblemOnCurrentWalletDialog;
import com.renrafen.vending.ui.widget.dialogs.RequestRefoundAfterConnectionFailedDialog;
import com.renrafen.vending.ui.widget.dialogs.SettingAfterPurchaseDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketAlredyOpenedDialog;
import com.renrafen.vending.ui.widget.dialogs.UserNotRegisteredDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.XPayNoticeDialog;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.network.models.ConnectionPreAuthResponse;
import com.renrafen.vending.util.network.models.StartConnectionResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.List;
import kotlin.Unit;

/**
 * Main screen hosting the bottom navigation. It acts as the listener for the many dialogs and
 * fragments it shows, and it starts the vending machine connection flows.
 */
public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener, ErrorDialog.ErrorDialogListener, FacebookCallback<LoginResult>, FbSyncCheckDialog.FbSyncCheckDialogListener, DeleteProfileImgDialog.DeleteProfileImgDialogListener, AfterPurchaseDialog.AfterPurchaseDialogListener, LinkedListFirstEventNotifier.OnFirstEventQueueListener, EnableSendGiftDialog.EnableSendGiftDialogListener, EnableSendMicroCreditDialog.EnableSendMicroCreditDialogListener, SettingsFragment.UpdateSettingInterface, ReportCreditProblemOnCurrentWalletDialog.ReportCreditProblemOnCurrentWalletDialogListener, LoaderManager.LoaderCallbacks<List<ContactInfo>>, PromoRefusedDialog.PromoRefusedDialogListener, RequestRefoundAfterConnectionFailedDialog.RequestRefoundAfterConnectionFailedDialogListener, ConfirmOneClickDialog.ConfirmOneClickDialogListener, NewProfileFragment.ProfileChangesListener, NFCRequestDialog.NFCRequestDialogListener, XPayNoticeDialog.XPayNoticeDialogListener, CardNfcFragment.CardNfcListener, BaseLoadingListener, TicketAlredyOpenedDialog.TicketAlredyOpenedListener, SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener, BottomSheetListDialog.OnBottomSheetListDialogListener, BottomNavigationView.OnNavigationItemSelectedListener, AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener, UserNotRegisteredDialog.UserNotRegisteredDialogListener {
    public NavHostFragment mNavHostFragment;

    private boolean hasMultiplePermission = false;

    /**
     * Collects the network subscriptions started here so they can be disposed together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Routes a successful pre-auth response according to the payment mode. Wallet mode and card
     * services with an amount connect at once, XPay first goes through its own card flow, and
     * EasyTransac may first open a card page. Any other mode gets a generic error.
     */
    private void handleSuccessConnectionPreAuthResponse(ConnectionPreAuthResponse connectionPreAuthResponse, VendingMachine vendingMachine, VmMode vmMode) {
        if (vmMode instanceof WalletMode) {
            // Wallet mode needs both the pre-auth amount and the wallet credit. The local credit
            // is refreshed with a timestamp before connecting, so the next screen sees the
            // server's value.
            if (connectionPreAuthResponse.getPreAuthAmount() != null && connectionPreAuthResponse.getWalletCredit() != null) {
                try (Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                    if (wallet != null) {
                        RealmManager.INSTANCE.updateLocalCredit(connectionPreAuthResponse.getWalletCredit(), System.currentTimeMillis(), realm);
                        // If there is no current wallet, nothing happens and no error is shown.
                        proceedToConnection(vendingMachine, vmMode);
                    }
                }
            } else {
                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
            }
        } else if (vmMode instanceof CreditCardMode) {
            String walletOnlineRechargeService = connectionPreAuthResponse.getWalletOnlineRechargeService();
            // Recharge services not listed here fall to the empty default branch and do nothing.
            switch (walletOnlineRechargeService) {
                case "CLOUD_PAYMENTS":
                    CreditCardMode creditCardModeToUpdate = (CreditCardMode) vmMode;
                    if (connectionPreAuthResponse.getPreAuthAmount() != null) {
                        try (Realm realm = Realm.getDefaultInstance()) {
                            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                            if (wallet != null) {
                                // The server sends the amount in minor units, scaled by the
                                // wallet's decimal places. For example, 250 with 2 decimal places
                                // becomes 2.5. If no current wallet exists, nothing is shown and
                                // the connection does not start.
                                double preAuthAmount = connectionPreAuthResponse.getPreAuthAmount() / Math.pow(10, wallet.getWalletDecimalPlaces());
                                creditCardModeToUpdate.setPreAuthAmount(new BigDecimal(preAuthAmount));
                                proceedToConnection(vendingMachine, vmMode);
                            }
                        }
                    } else {
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                    break;
                case "XPAY":
                    // Both the pre-auth and the add-card flows need all four of these values. If
                    // any is missing, only a generic error is shown.
                    if (connectionPreAuthResponse.getApiKey() != null && connectionPreAuthResponse.getSecretKey() != null && connectionPreAuthResponse.getOrderNumber() != null && connectionPreAuthResponse.getContractNumber() != null) {
                        // A pre-auth amount means a card payment is pre-authorised and then
                        // finalised before connecting. Without one, the user goes through adding a
                        // card, and this path never reaches proceedToConnection.
                        if (connectionPreAuthResponse.getPreAuthAmount() != null) {
                            try (Realm realm = Realm.getDefaultInstance()) {
                                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);

                                if (wallet != null) {
                                    double preAuthAmount = connectionPreAuthResponse.getPreAuthAmount() / Math.pow(10, wallet.getWalletDecimalPlaces());

                                    // timeout is given in minutes, passed on in seconds
                                    Integer timeout = connectionPreAuthResponse.getXPayTimeout() != null ? Integer.valueOf(connectionPreAuthResponse.getXPayTimeout().intValue() * 60) : null;
                                    // The callback fires once per result. Only a completed
                                    // pre-auth continues to finalisation, passing the same decimal
                                    // amount that was sent to the card provider.
                                    CreditCardManager.INSTANCE.preAuthPayment(new BigDecimal(preAuthAmount), connectionPreAuthResponse.getApiKey(), connectionPreAuthResponse.getSecretKey(), connectionPreAuthResponse.getOrderNumber(), connectionPreAuthResponse.getContractNumber(), timeout, this, result -> {
                                        if (result instanceof CreditCardManager.CreditCardResult.PreAuthCompleted) {
                                            finalizeConnectionPreAuth(((CreditCardManager.CreditCardResult.PreAuthCompleted) result).getCodTrans(), new BigDecimal(preAuthAmount), vendingMachine, vmMode);
                                        } else if (result instanceof CreditCardManager.CreditCardResult.Error) {
                                            // The error dialog receives the timeout as the server
                                            // sent it, in minutes, not the converted seconds.
                                            String formattedTimeout = connectionPreAuthResponse.getXPayTimeout() != null ? connectionPreAuthResponse.getXPayTimeout().toString() : null;
                                            // The tag check stops a second error dialog from
                                            // stacking when errors repeat.
                                            if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                                XPayErrorDialog
                                                        .getInstance(this, ((CreditCardManager.CreditCardResult.Error) result).getErrorCode(), formattedTimeout)
                                                        .show(getSupportFragmentManager(), "XPAY_ERROR_DIALOG");
                                            }
                                        }
                                        return Unit.INSTANCE;
                                    });
                                }
                            }
                        } else {
                            // The server gives the timeout in minutes and it is passed on in
                            // seconds, so 5 becomes 300. A missing timeout stays null.
                            Integer timeout = connectionPreAuthResponse.getXPayTimeout() != null ? Integer.valueOf(connectionPreAuthResponse.getXPayTimeout().intValue() * 60) : null;
                            CreditCardManager.INSTANCE.addXPayCreditCard(
                                    connectionPreAuthResponse.getApiKey(),
                                    connectionPreAuthResponse.getSecretKey(),
                                    connectionPreAuthResponse.getOrderNumber(),
                                    connectionPreAuthResponse.getContractNumber(),
                                    connectionPreAuthResponse.getEnabledMop(),
                                    this,
                                    timeout,
                                    result -> {
                                        if (result instanceof CreditCardManager.CreditCardResult.CardAdded) {
                                            finalizeConnectionAddCard(((CreditCardManager.CreditCardResult.CardAdded) result).getCodTrans());
                                        } else if (result instanceof CreditCardManager.CreditCardResult.Error) {
                                            String formattedTimeout = connectionPreAuthResponse.getXPayTimeout() != null ? connectionPreAuthResponse.getXPayTimeout().toString() : null;
                                            if (getFragmentManager().findFragmentByTag("XPAY_ERROR_DIALOG") == null) {
                                                XPayErrorDialog
                                                        .getInstance(this, ((CreditCardManager.CreditCardResult.Error) result).getErrorCode(), formattedTimeout)
                                                        .show(getSupportFragmentManager(), "XPAY_ERROR_DIALOG");
                                            }
                                        }
                                        return Unit.INSTANCE;
                                    }
                            );
                        }
                    } else {
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                    break;
                case "EASYTRANSAC":
                    // An add-card page URL takes precedence over a pre-auth amount. When the URL
                    // is present, only the browser opens and no connection is started from here.
                    if (connectionPreAuthResponse.getAddCardPageUrl() != null) {
                        openChromeTab(connectionPreAuthResponse.getAddCardPageUrl());
                    } else if (connectionPreAuthResponse.getPreAuthAmount() != null) {
                        CreditCardMode creditCardModeToUpdate = (CreditCardMode) vmMode;
                        try (Realm realm = Realm.getDefaultInstance()) {
                            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                            if (wallet != null) {
                                double preAuthAmount = connectionPreAuthResponse.getPreAuthAmount() / Math.pow(10, wallet.getWalletDecimalPlaces());
                                creditCardModeToUpdate.setPreAuthAmount(new BigDecimal(preAuthAmount));
                                proceedToConnection(vendingMachine, vmMode);
                            }
                        }
                    } else {
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                    break;
                // An unknown service leaves the user with no feedback and no connection.
                default:
            }
        } else {
            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
        }
    }

    /**
     * Confirms an added card with the server using the transaction code. An "ok" result does
     * nothing further. Anything else shows the server message if it has one, otherwise a generic
     * error.
     */
    private void finalizeConnectionAddCard(String codTrans) {
        disposables.add(SmartVendingClient.INSTANCE.connectionPreAuthFinalize(this, codTrans)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(connectionPreAuthFinalizeResponse -> {
                    if (!connectionPreAuthFinalizeResponse.getResult().equalsIgnoreCase("ok")) {
                        if (connectionPreAuthFinalizeResponse.getMessage() != null && !connectionPreAuthFinalizeResponse.getMessage().isEmpty()) {
                            AlertDialogManager.INSTANCE.showAlert(this, R.string.generic_something_went_wrong_error, connectionPreAuthFinalizeResponse.getMessage(), R.string.ok, null);
                        } else {
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    // handleHttpError reports whether it already displayed something. The generic
                    // alert appears only when it did not.
                    boolean managed = HttpErrorManager.INSTANCE.handleHttpError(throwable, this);
                    if (!managed) {
                        // display generic error if not managed
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                }));
    }

    /**
     * Confirms a completed pre-auth with the server. Only on "ok" does it store the amount on a
     * card mode and start the connection. A null result counts as failure.
     */
    private void finalizeConnectionPreAuth(String codTrans, BigDecimal decimalPreAuthAmount, VendingMachine vendingMachine, VmMode vmMode) {
        disposables.add(SmartVendingClient.INSTANCE.connectionPreAuthFinalize(this, codTrans)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(connectionPreAuthFinalizeResponse -> {
                    if (connectionPreAuthFinalizeResponse.getResult() != null && connectionPreAuthFinalizeResponse.getResult().equalsIgnoreCase("ok")) {
                        if (vmMode instanceof CreditCardMode) {
                            CreditCardMode creditCardModeToUpdate = (CreditCardMode) vmMode;
                            // Wallet modes carry no pre-auth amount, so only a card mode is
                            // updated.
                            creditCardModeToUpdate.setPreAuthAmount(decimalPreAuthAmount);
                        }
                        proceedToConnection(vendingMachine, vmMode);
                    } else {
                        if (connectionPreAuthFinalizeResponse.getMessage() != null && !connectionPreAuthFinalizeResponse.getMessage().isEmpty()) {
                            AlertDialogManager.INSTANCE.showAlert(this, R.string.generic_something_went_wrong_error, connectionPreAuthFinalizeResponse.getMessage(), R.string.ok, null);
                        } else {
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    boolean managed = HttpErrorManager.INSTANCE.handleHttpError(throwable, this);
                    if (!managed) {
                        // display generic error if not managed
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                }));
    }

    private void proceedToConnection(VendingMachine vendingMachine, VmMode vmMode) {
        // Vending machine type 8 opens the fridge flow and every other type opens the standard
        // connection. The result handler tells the two apart by request codes 126 and 88, so those
        // numbers must stay in step with it.
        if (vendingMachine.getVmType() == 8) { //VM type frigo
            startActivityForResult(
                    FridgeActivity.getFridgeIntent(
                            this,
                            vendingMachine,
                            vmMode
                    ),
                    126
            );
        } else {
            startActivityForResult(
                    ConnectionActivity.getConnectionNavigationIntent(
                            this,
                            vendingMachine,
                            vmMode,
                            null,
                            false
                    ),
                    88
            );
        }
    }

    private void openChromeTab(String requestUrl) {
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .build();
            // Clears any activities above the browser tab's target so a repeated launch does not
            // stack copies.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.launchUrl(this, Uri.parse(requestUrl));
        } catch (ActivityNotFoundException ex) {
            // This is thrown when no app can open the URL. The user sees a full-screen error and
            // nothing else happens.
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(this, R.string.generic_something_went_wrong_error, getText(R.string.no_browser_found), R.string.generic_close, () -> Unit.INSTANCE, null, null, null, null).show();
        }
    }

    /**
     * Copies the server's wallet state into the current local wallet in one transaction. Credit is
     * only overwritten when the server sends it. Each free-vend counter is always replaced,
     * including with null.
     */
    private void alignWalletCreditAndFreeVend(StartConnectionResponse startConnectionResponse) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(realm1 -> {
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm1);
                if (wallet != null) {
                    if (startConnectionResponse.getWalletCredit() != null) {
                        wallet.setWalletCredit(startConnectionResponse.getWalletCredit());
                    }
                    wallet.setWalletFreeVend(startConnectionResponse.getWalletFreeVendWarm());
                    wallet.setWalletFreeVendCold(startConnectionResponse.getWalletFreeVendCold());
                    wallet.setWalletFreeVendMixed(startConnectionResponse.getWalletFreeVendMixed());
                    wallet.setWalletFreeVendNonFood(startConnectionResponse.getWalletFreeVendNonFood());
                    wallet.setWalletFreeVendSnack(startConnectionResponse.getWalletFreeVendSnack());
                    wallet.setWalletFreeRecycle(startConnectionResponse.getWalletFreeRecycle());
                }
            });
            // The UI is refreshed after the transaction commits, even if there was no wallet to
            // update.
            updateNavigationViewUI();
        }
    }

    /**
     * Returns false when no record exists for the brand, as well as when it is not accepted.
     */
    private boolean isPrivacyLegalContentAccepted(String currentBrand) {
        try (Realm realm = Realm.getDefaultInstance()) {
            PrivacyAndTermsRealmEntity privacyAndTermsByBrand = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(currentBrand, realm);
            if (privacyAndTermsByBrand != null && privacyAndTermsByBrand.getLegalContentAccepted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Android 12 (API level 31, S), Bluetooth scanning needs its own runtime permission as
     * well as fine location. Below that, only location is checked.
     */
    private boolean hasMultiplePermission() {
        int checkPermissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int checkPermissionBTScan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            return checkPermissionLocation == PackageManager.PERMISSION_GRANTED && checkPermissionBTScan == PackageManager.PERMISSION_GRANTED;
        }
        return checkPermissionLocation == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNearDevicesPermission() {
        int checkPermissionBTScan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        return checkPermissionBTScan == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks only the first child of the navigation host. It returns true when the host is missing
     * or the lookup fails, for example with an empty fragment list, so callers treat an unknown
     * state as the home page.
     */
    private boolean isHomePageCurrentlyActive() {
        try {
            if (mNavHostFragment != null) {
                return mNavHostFragment.getChildFragmentManager().getFragments().get(0) instanceof HomePageFragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
