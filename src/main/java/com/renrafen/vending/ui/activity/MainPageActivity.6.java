package com.renrafen.vending.ui.activity;
import android.app.LoaderManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.bluetooth.BleConnectionStats;
import com.renrafen.vending.manager.bluetooth.VmModeManager;
import com.renrafen.vending.manager.crypto.CryptoManager;
import com.renrafen.vending.manager.thread.SyncCreditWithServerNew;
import com.renrafen.vending.manager.thread.customQueue.LinkedListFirstEventNotifier;
import com.renrafen.vending.manager.transactions.RecoveryManager;
import com.renrafen.vending.model.CardNfcInfo;
import com.renrafen.vending.model.CreditCardMode;
import com.renrafen.vending.model.VendingMachine;
import com.renrafen.vending.model.VmMode;
import com.renrafen.vending.model.WalletMode;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserPromoDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.base.ConnectionUtils;
import com.renrafen.vending.ui.fragment.CardNfcFragment;
import com.renrafen.vending.ui.fragment.SettingsFragment;
import com.renrafen.vending.ui.user_profile.profile.NewProfileFragment;
import com.renrafen.vending.ui.utils.Alert;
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
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.VmUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.RecoveryErrorData;
import com.renrafen.vending.util.logger.logdatamodel.RecoverySuccessData;
import com.renrafen.vending.util.logger.logdatamodel.StartConnectionErrorData;
import com.renrafen.vending.util.logger.logdatamodel.StartConnectionInitData;
import com.renrafen.vending.util.logger.logdatamodel.UserBannedData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.network.models.StartConnectionResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import retrofit2.HttpException;

/**
 * Main screen. It also drives the vending connection chain: recovery, start connection, mode
 * selection, an optional make connection, then pre-auth or a direct connection.
 */
public class MainPageActivity extends Hilt_MainPageActivity implements XPayErrorDialog.XPayErrorDialogListener,
        ErrorDialog.ErrorDialogListener,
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
        BottomSheetListDialog.OnBottomSheetListDialogListener, BottomNavigationView.OnNavigationItemSelectedListener,AddPhoneNumCreditTransferDialog.OnFinishButtonClickedListener,
        UserNotRegisteredDialog.UserNotRegisteredDialogListener {

    // Every network subscription in the connection flow is added here so they can be disposed
    // together.
    private final CompositeDisposable disposables = new CompositeDisposable();
    private SelectVmModeBottomSheet selectVmModeBottomSheet;
    private StartConnectionResponse startConnectionResponse;

    private VendingMachine vmSelectedFromNfc = null;
    @Inject
    BleConnectionStats bleConnectionStats;
    // Static, so the value is shared by all instances. It is null after clearCardInfo.
    public static Map<CardNfcInfo, Boolean> cardInfo;

    // Can return null once clearCardInfo has run.
    public Map<CardNfcInfo, Boolean> getCardNfcInfo() {
        return cardInfo;
    }

    public void clearCardInfo() {
        cardInfo = null;
    }

    private void checkPossibleVmUse(VendingMachine vm) {
        // Remembers the machine passed in for the rest of the flow.
        vmSelectedFromNfc = vm;
        VmModeManager vmModeManager = new VmModeManager(getResources());

        // Each network step checks connectivity itself. Offline, no recovery or connection request
        // is made and the sheet is closed.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            showNoInternetErrorDialogOnConn();
            return;
        }

        // The Realm instance closes when this block ends. The callbacks below rely only on values
        // copied out beforehand.
        try (Realm realm = Realm.getDefaultInstance()) {

            ArrayList transactions = mRecoveryTransactionManager
                    .getTransactionArray(Integer.parseInt(UserDAO.getUserId()), realm);

            WalletRealmEntity walletRealmEntity = UserWalletDAO.getCurrentWallet(realm);
            // Brand and credit are read here, before recovery runs. The start connection after a
            // successful recovery still sends these values, not the wallet refreshed at 162.
            final String walletBrand = walletRealmEntity.getWalletBrand();
            final BigDecimal walletCredit = walletRealmEntity.getWalletCredit();

            // Pending recovery transactions must reach the server before a new session starts. The
            // start connection at 168 only runs once they are accepted and saveTransaction returns
            // true.
            if (transactions.size() > 0) {
                // The recovery flag is raised before subscribing and again in doOnSubscribe.
                // doOnTerminate lowers it on both success and error, so it never stays set after
                // the call ends.
                SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);
                // The request runs on the io scheduler. Results and loading changes are delivered
                // on the main thread, where the dialogs and sheet are touched.
                disposables.add(SmartVendingClient.INSTANCE.sendRecoveryTransactions(this, UserDAO.getLoggedUserId(), transactions)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_START, new RecoverySuccessData(transactions));
                            showLoading(true);
                        })
                        .doOnTerminate(() -> {
                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(false);
                            showLoading(false);
                        })
                        .doOnError(throwable -> {

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactions, throwable.getMessage()));
                        })
                        .subscribe(response -> {

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_SUCCESS, new RecoverySuccessData(transactions));
                            // When saving fails, no start connection is made and the flow ends
                            // with a generic error.
                            if (mRecoveryTransactionManager.saveTransaction()) {

                                List<UserWallet> newWallet = response.getUserWallets();
                                RecoveryManager.INSTANCE.updateWalletAfterAutoAcceptAutologin(newWallet);
                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_SUCCESS, new RecoverySuccessData(transactions));

                                onRefreshWalletInfoAfterAutologin();

                                // The timestamp is taken just before the start connection request.
                                // It pairs with the end timestamp set on success.
                                bleConnectionStats.setNetCallInitStartConnectionTimeStamp(System.currentTimeMillis());
                                makeStartConnection(
                                        walletBrand,
                                        walletCredit,
                                        vm);
                            } else {
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                                hideVmBottomSheetAndEnableDrawer();
                            }

                        }, throwable -> {
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactions, throwable.getMessage()));

                            Throwable ee = throwable;
                            ee.printStackTrace();

                            hideVmBottomSheetAndEnableDrawer();
                            // A CompositeException shows no alert. The sheet has already been
                            // hidden above for every error.
                            if (ee instanceof CompositeException) {
                                CompositeException e = (CompositeException) ee;

                                if (!e.getExceptions().isEmpty()) {
                                    if (e.getExceptions().get(0) instanceof HttpException) {
                                        int code = ((HttpException) e.getExceptions().get(0)).code();
                                    }
                                }
                            } else {
                                // HTTP 507 is left without an alert
                                boolean isNoMoneyError = ee instanceof HttpException && ((HttpException) ee).code() == 507;
                                // Other errors go to HttpErrorManager first. The generic alert
                                // appears only if it reports the error as unhandled.
                                if (!isNoMoneyError && !HttpErrorManager.INSTANCE.handleHttpError(ee, this))
                                    AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                            }
                        }));
            } else {
                bleConnectionStats.setNetCallInitStartConnectionTimeStamp(System.currentTimeMillis());
                makeStartConnection(
                        walletBrand,
                        walletCredit,
                        vm);
            }
        }
    }

    private void makeStartConnection(String currentWalletBrand, BigDecimal currentWalletBalance, VendingMachine vm) {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            showNoInternetErrorDialogOnConn();
            return;
        }

        // The cleaned address goes to the server and into ConnectionUtils. The log below records
        // the raw address.
        String cleanAddress = FormatUtil.cleanMacAddress(vm.getBleAddress());

        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.START_CONNECTION_INIT, new StartConnectionInitData(vm.getBleAddress()));

        disposables.add(SmartVendingClient.INSTANCE.startConnection(this, currentWalletBrand, currentWalletBalance, cleanAddress, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(response -> {

                    // error from server: message != ""
                    if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                        hideVmBottomSheetAndEnableDrawer();
                        AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                                new Alert.SimpleWithMessage(
                                        R.string.notice_dialog_title,
                                        response.getMessage(),
                                        R.string.ok, null, null, null, null),
                                null);
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.START_CONNECTION_ERROR, new StartConnectionErrorData(vm.getBleAddress(), "START_CONNECTION_GENERIC_ERROR"));
                        return;
                    } else {
                        // The response is kept both in this field and in ConnectionUtils.
                        // selectVmModeAndProceed and callMakeConnection read the field, so it must
                        // be set before either runs.
                        startConnectionResponse = response;
                        ConnectionUtils.INSTANCE.setStartConnectionResponse(startConnectionResponse);
                        ConnectionUtils.INSTANCE.setQrCodeConnectionSupported(startConnectionResponse.isQrCodeConnectionSupported());
                        ConnectionUtils.INSTANCE.setSessionToken(startConnectionResponse.getSessionToken());
                        ConnectionUtils.INSTANCE.setToUseCustomPrice(startConnectionResponse.getToUseCustomPrices());
                        ConnectionUtils.INSTANCE.setBleAddress(cleanAddress);

                        // aggiorno parametri vend mode offline di startConnection
                        UserDAO.updateUserEntityDataAfterStartConnection(response.getVendOffline(), response.getOfflineTimeout());

                        if (response.getActivePromo() != null) {
                            UserPromoDAO.updateUserPromoDataAfterStartConnection(response.getActivePromo(), UserDAO.getUserId());
                        }

                        // Analytics: Start Connection success
                        bleConnectionStats.setNetCallEndStartConnectionTimeStamp(System.currentTimeMillis());

                        // The previous key is cleared before the key from this response is stored.
                        // Every later encrypted exchange then uses this session's key.
                        CryptoManager.getInstance().clearKey();
                        CryptoManager.getInstance().setmCurrentAesSymmetricCryptedKey(response.getResult());
                        alignWalletCreditAndFreeVend(response);

                        vm.setSessionToken(startConnectionResponse.getSessionToken());

                        // Type, title, icon and description change only when the server sends a
                        // type code. Otherwise the machine keeps its previous type, and that type
                        // is what flatConnectionProcedure tests against 8.
                        if (response.getVmTypeCod() != null) {
                            vm.setVmType(response.getVmTypeCod());
                            vm.setTitle(VmUtil.INSTANCE.getDeviceTypeStringRes(response.getVmTypeCod()));
                            vm.setIcon(VmUtil.INSTANCE.getNewVmIcon(response.getVmTypeCod()));
                            vm.setDescription(VmUtil.INSTANCE.getDeviceTypeDescriptionRes(response.getVmTypeCod()));
                        }

                        VmModeManager vmModeManager = new VmModeManager(getResources());
                        if (response.getVendMode() != null) {
                            // A forced vend mode skips the chooser. Only these two values are
                            // handled. Any other non-null value falls through without a selection
                            // or an alert, once the loading indicator is hidden.
                            switch (response.getVendMode()) {
                                case "NEG_CREDIT_NDISP":
                                    selectVmModeAndProceed(vm, vmModeManager.getVendModeNegCreditNdisp(response));
                                    break;
                                case "NEG_CREDIT":
                                    selectVmModeAndProceed(vm, vmModeManager.getVendModeNegCredit(response));
                                    break;
                            }
                        } else {
                            List<VmMode> vmModes = new ArrayList<>();
                            vmModes.addAll(vmModeManager.getOnlineModes(response));
                            vmModes.addAll(vmModeManager.calculateOfflineVmModes(vm, response));
                            // Free vend priority defaults to true when the server omits it.
                            boolean mFreevend = true;
                            if (response.getFreeVendPriority() != null) {
                                mFreevend = response.getFreeVendPriority();
                            }
                            vmModeManager.checkDuplicateAndAddWallet(vmModes, vm, response.getToUseCustomPrices(), mFreevend);

                            // A single mode proceeds at once, unless it is a credit card mode with
                            // no card. That mode still opens the sheet so a card can be chosen or
                            // added.
                            if (vmModes.size() == 1) {
                                VmMode singleVendMode = vmModes.get(0);
                                if (singleVendMode instanceof CreditCardMode && ((CreditCardMode) singleVendMode).getCreditCard() == null) {
                                    selectVmModeBottomSheet.show();
                                    selectVmModeBottomSheet.setVm(vm);
                                    selectVmModeBottomSheet.setCreditCardMode((CreditCardMode) singleVendMode);
                                } else
                                    selectVmModeAndProceed(vm, singleVendMode);
                            } else if (vmModes.size() == 0) {
                                //error..
                                hideVmBottomSheetAndEnableDrawer();
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                            } else {
                                selectVmModeBottomSheet.show();
                                selectVmModeBottomSheet.setVm(vm);
                                selectVmModeBottomSheet.setVmModes(vmModes);
                            }
                        }
                    }

                }, throwable -> {

                    Throwable t = throwable;
                    t.printStackTrace();

                    hideVmBottomSheetAndEnableDrawer();
                    if (t instanceof HttpException) {
                        HttpException e = (HttpException) t;

                        // 403 means the user is banned. The event is logged with the current
                        // wallet brand before logout.
                        if (e.code() == 403) {
                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.USER_BANNED, new UserBannedData(UserWalletDAO.getCurrentWalletBrand()));
                            doLogout(true);
                        } else {
                            if (!HttpErrorManager.INSTANCE.handleHttpError((HttpException) t, this))
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }
                    } else {
                        if (!HttpErrorManager.INSTANCE.handleHttpError(t, this))
                            AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                    }
                }));
    }

    // Only dismisses the mode sheet. It runs on every error path and before a selected mode
    // proceeds.
    private void hideVmBottomSheetAndEnableDrawer() {
        selectVmModeBottomSheet.dismiss();
    }

    // The chosen mode and machine are stored in ConnectionUtils before the sheet closes and the
    // connection continues.
    private void selectVmModeAndProceed(VendingMachine vm, VmMode vendMode) {
        ConnectionUtils.INSTANCE.setVendModeSelected(vendMode);
        ConnectionUtils.INSTANCE.setParsedVm(vm);
        hideVmBottomSheetAndEnableDrawer();

        // The extra make connection call happens only when ConnectionUtils decides the chosen mode
        // needs it. Otherwise the flow goes straight to the flat procedure.
        if (ConnectionUtils.INSTANCE.shouldCallMakeConnection(startConnectionResponse.getVendModeToCommunicate(), vendMode, startConnectionResponse)) {
            callMakeConnection(vm, vendMode);
        } else {
            flatConnectionProcedure(vm, vendMode);
        }
    }

    private void callMakeConnection(VendingMachine vm, VmMode vmMode) {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            showNoInternetErrorDialogOnConn();
            return;
        }

        // Without a start connection response, custom prices are off.
        boolean useCustomPrice = startConnectionResponse != null ? startConnectionResponse.getToUseCustomPrices() : false;

        disposables.add(SmartVendingClient.INSTANCE.makeConnection(this,
                vm.getSessionToken(),
                ConnectionUtils.INSTANCE.parseVendMode(vmMode, startConnectionResponse),
                useCustomPrice,
                FormatUtil.getBleAddressFromQr(vm.getBleAddress()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showLoading(true))
                .doOnTerminate(() -> showLoading(false))
                .subscribe(makeConnectionResponse -> {

                    flatConnectionProcedure(vm, vmMode);

                }, throwable -> {
                    // Every make connection failure shows the same generic dialog.
                    // HttpErrorManager is not consulted here.
                    showGenericErrorDialog();
                }));
    }

    // Machines outside type 8 with a non card mode go directly to proceedToConnection.
    private void flatConnectionProcedure(VendingMachine vm, VmMode vm_mode) {
        // pre-auth procedure for vm type 8 and for credit card modes
        if (vm.getVmType() == 8) {
            // Type 8 is checked first, so it always takes pre-auth whatever the mode.
            makeConnectionPreAuth(vm, vm_mode);
            return;
        }
        if (vm_mode instanceof CreditCardMode) {
            makeConnectionPreAuth(vm, vm_mode);
            return;
        }
        proceedToConnection(vm, vm_mode);
    }

    private void makeConnectionPreAuth(VendingMachine vm, VmMode vm_mode) {

        if (!NetworkConnectionMonitor.Network.isConnected()) {
            hideVmBottomSheetAndEnableDrawer();
            // This step uses the plain no internet dialog, not the connection variant used
            // earlier.
            showNoInternetErrorDialog();
            return;
        }

        // preAuthenticationProcedure
        String paymentType = "";
        String cardId = null;
        String action = "PRE_AUTH_CONFIRM";

        if (vm_mode instanceof WalletMode) {
            paymentType = "WALLET";
        } else if (vm_mode instanceof CreditCardMode) {
            CreditCardMode creditCardMode = (CreditCardMode) vm_mode;

            paymentType = creditCardMode.getType();
            // set action to work with "creditCardMode"
            if (creditCardMode.getCreditCard() == null) {
                action = "ADD_CARD";
            }
            cardId = creditCardMode.getCreditCard() != null ? creditCardMode.getCreditCard().getCardId() : null;
        } else {
            action = "";
        }

        try (Realm realm = Realm.getDefaultInstance()) {

            WalletRealmEntity currentWallet=UserWalletDAO.getCurrentWallet(realm);

            // With the CLOUD_PAYMENTS service, a card that would need adding only gets an
            // informational alert. No pre-auth request is sent in that case.
            if(currentWallet.getWalletOnlineRechargeService().equals("CLOUD_PAYMENTS") && action=="ADD_CARD"){
                // showCloudPaymentsAlert
                AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                        new Alert.SimpleWithMessage(
                                R.string.cloud_payments_request_method_title,
                                getString(R.string.cloud_payments_request_method_message),
                                R.string.generic_close, null, null, null, null),
                        null);
            }else{
                String finalPaymentType = paymentType;
                String finalCardId = cardId;
                String finalAction = action;
                disposables.add(SmartVendingClient.INSTANCE.connectionPreAuth(this, vm, finalPaymentType, finalCardId, finalAction)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> showLoading(true))
                        .doOnTerminate(() -> showLoading(false))
                        .subscribe(response -> {
                            // The result is compared to "ok" ignoring case. Any other result shows
                            // the server message when present, otherwise a generic error.
                            if (response.getResult().equalsIgnoreCase("ok")) {
                                handleSuccessConnectionPreAuthResponse(response, vm, vm_mode);
                            } else {
                                // error from server: message != ""
                                if (response.getMessage() != null && !response.getMessage().isEmpty()) {
                                    AlertDialogManager.INSTANCE.showNewAlertDialog(this,
                                            new Alert.SimpleWithMessage(
                                                    R.string.notice_dialog_title,
                                                    response.getMessage(),
                                                    R.string.generic_close, null, null, null, null),
                                            null);
                                } else {
                                    AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                                }
                            }
                        }, throwable -> {
                            throwable.printStackTrace();
                            if (!HttpErrorManager.INSTANCE.handleHttpError(throwable, this))
                                AlertDialogManager.INSTANCE.showGenericErrorAlert(this);
                        }));
            }
        }
    }

}
