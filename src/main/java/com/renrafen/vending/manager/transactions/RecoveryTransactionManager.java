/*
 * Collects locally stored transactions the server has not yet received, turns them into
 * TransactionEntity objects, uploads them in one recovery request and, on success, marks them as
 * sent. getTransactionArray reads the user's LastTransactionRealm records, filters and maps them,
 * and fills the shared transactionIds list. saveTransaction later uses that list to set creditSent
 * to 1, so it must run after getTransactionArray on the same instance. makeRecoveryCall joins the
 * two: it builds the array, sends it on an IO thread, handles the reply on the main thread, blocks
 * touch input and sets the recovery-running flag on SyncCreditWithServerNew while the call runs,
 * then updates wallets and reports through RecoveryTransactionCallback.
 */
package com.renrafen.vending.manager.transactions;

import android.app.Activity;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.thread.SyncCreditWithServerNew;
import com.renrafen.vending.model.dto.TransactionEntity;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.RecoveryErrorData;
import com.renrafen.vending.util.logger.logdatamodel.RecoverySuccessData;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.HttpException;

public class RecoveryTransactionManager {

    /**
     * Holds the Rx subscriptions that makeRecoveryCall creates for the upload requests.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Realm ids of the records that the latest getTransactionArray call included, in the order
     * they were read rather than the sorted order. It is replaced on each call and read by
     * saveTransaction; before the first call it is null, so saveTransaction's loop throws, the
     * catch block handles it, and the method returns false.
     */
    List<String> transactionIds;

    /**
     * Builds the upload payload for one user. A record qualifies only when creditSent and
     * badRequest are both non-null and equal to 0 and it is not rollbacked, so once
     * saveTransaction sets creditSent to 1, that record is skipped on the next pass. The result is
     * ordered by TransactionEntity's own natural ordering.
     */
    public ArrayList<TransactionEntity> getTransactionArray(final Integer idUser, Realm realm) {

        final ArrayList<TransactionEntity> transactionArray = new ArrayList<>();
        final ArrayList<TransactionEntity> reversalArray = new ArrayList<>();

        // The user id is stored as a string in Realm, so the Integer is converted before the
        // lookup.
        List<LastTransactionRealm> lastTransactionRealmList = RealmManager.INSTANCE.getAllLastTransactionsByUserId(realm, String.valueOf(idUser));

        transactionIds = new ArrayList<>();

        for (LastTransactionRealm ltr : lastTransactionRealmList) {

            if (ltr.getCreditSent() != null && ltr.getBadRequest() != null && ltr.getCreditSent() == 0 && ltr.getBadRequest() == 0 && !ltr.getRollbacked()) {

                // The signed credit change made by the transaction. It picks WALLET or PURCHASE in
                // the fallback branch below.
                BigDecimal diffCredit = ltr.getCurrentCredit().subtract(ltr.getPreviousCredit());

                TransactionEntity transaction = new TransactionEntity();

                // Every branch below assigns its own label, so this initial value is always
                // replaced.
                String typeTransaction = "BRAINTREE";

                String paymentId = null;
                String notificationId = null;
                String transactionId = null;
                String transferId = null;
                String transactionBleAddress = null;
                String rackPosition = null;
                String transactionNote = null;

                Boolean ackWritten = null;
                Boolean freeVend = null;

                // The optional fields stay null unless a branch fills them. Only non-null values
                // are copied to the entity further down, so the entity keeps its own defaults for
                // the others.
                Integer discountSurcharge = null;
                Integer welfareServiceId = null;

                Double welfareAmount = null;

                if (ltr.getType().equals(TypeTransaction.BRAINTREE_PAYPAL_RECHARGE) || ltr.getType().equals(TypeTransaction.BRAINTREE_CREDIT_CARD_RECHARGE)) {
                    typeTransaction = "BRAINTREE";

                    paymentId = ltr.getPaymentId();

                } else if (ltr.getType().equals(TypeTransaction.XPAY_PAYPAL_RECHARGE) || ltr.getType().equals(TypeTransaction.XPAY_CREDIT_CARD_RECHARGE)) {
                    typeTransaction = "XPAY";

                    paymentId = ltr.getPaymentId();

                } else if (ltr.getType().equals(TypeTransaction.FONDY_CREDIT_CARD_RECHARGE)) {
                    typeTransaction = "FONDY";

                    paymentId = ltr.getPaymentId();

                } else if (ltr.getType().equals(TypeTransaction.CLOUDPAYMETNS_CREDIT_CARD_RECHARGE)) {
                    typeTransaction = "CLOUD_PAYMENTS";

                    paymentId = ltr.getPaymentId();

                } else if (ltr.getType().equals(TypeTransaction.E_COMMERCE_PURCHASE)) {
                    typeTransaction = "E_COMMERCE_PURCHASE";

                    paymentId = ltr.getPaymentId();
                } else if (ltr.getType().equals(TypeTransaction.ONLINE_RECHARGE)) {

                    typeTransaction = "NOTIFY_RECHARGE";

                    notificationId = ltr.getNotificationId();
                } else if (ltr.getType().equals(TypeTransaction.CREDIT)) {

                    typeTransaction = "CREDIT";

                    notificationId = ltr.getNotificationId();

                    transactionId = ltr.getTransactionId();

                } else if (ltr.getType().equals(TypeTransaction.TRANSFER_CREDIT)) {

                    typeTransaction = "TRANSFER";

                    transferId = ltr.getTransferId();

                } else {

                    // Any type not matched above, CREDIT_REVERSAL included, lands here and sends
                    // the BLE address and ack flag of the machine transaction.
                    transactionBleAddress = FormatUtil.cleanMacAddress(ltr.getTransactionBleAddress());
                    ackWritten = ltr.getAckWritten();

                    // a positive credit difference is reported as a wallet operation
                    if (diffCredit.compareTo(new BigDecimal(0)) > 0) {

                        typeTransaction = "WALLET";

                        transactionNote = ltr.getNote();

                    } else {

                        typeTransaction = "PURCHASE";

                        if (ltr.getRackPosition() != null) {

                            if (ltr.getDiscountSurcharge() != null) {
                                // The stored value is sent as its complement to 100. For example,
                                // a stored 20 is sent as 80. This happens only when a rack
                                // position exists.
                                discountSurcharge = 100 - ltr.getDiscountSurcharge();
                            }
                            rackPosition = String.valueOf(ltr.getRackPosition());
                            freeVend = ltr.isFreeVend();
                            transactionNote = ltr.getNote();
                        }

                        // Welfare data is copied for every PURCHASE, even when there is no rack
                        // position.
                        welfareServiceId = ltr.getWelfareServiceId();
                        welfareAmount = ltr.getWelfareAmount();
                    }

                }

                String walletBrand = ltr.getWalletBrand();


                transaction.setDate(ltr.getTimestamp());


                // CREDIT keeps the sign of the difference, and every other type sends its
                // magnitude. For example, previous 5.00 and current 3.50 give "-1.50" for CREDIT
                // and "1.50" for anything else.
                if (ltr.getType().equals(TypeTransaction.CREDIT))
                    transaction.setTransactionAmount(ltr.getCurrentCredit().subtract(ltr.getPreviousCredit()).toString());
                else
                    transaction.setTransactionAmount(ltr.getCurrentCredit().subtract(ltr.getPreviousCredit()).abs().toString());

                if (ltr.getTransactionVmTimestamp() != null) {
                    transaction.setTransactionVmTimestamp(ltr.getTransactionVmTimestamp());

                }

                // The credit after the transaction is reported as the phone-side balance.
                transaction.setSmartphoneCredit(String.valueOf(ltr.getCurrentCredit()));
                transaction.setWalletBrand(walletBrand);
                transaction.setRetry(ltr.getRetry());

                transaction.setTransactionType(typeTransaction);

                // Status is "N" by default; reversals are sent as "D" with retry forced to true.
                String transactionStatus = "N";

                if (ltr.getType().equals(TypeTransaction.CREDIT_REVERSAL)) {
                    transaction.setRetry(true);

                    transactionStatus = "D";
                    // The reversal also goes into transactionArray below, since that add is
                    // unconditional.
                    reversalArray.add(transaction);

                    // This replaces any note set by the fallback branch, and it is applied by
                    // setNote further down.
                    transactionNote = ltr.getNote();
                }

                if (transferId != null)
                    transaction.setTransferId(transferId);

                //status - verifica tipo recupero
                transaction.setStatus(transactionStatus);

                if (paymentId != null) {
                    transaction.setPaymentId(paymentId);
                }
                if (notificationId != null) {
                    transaction.setNotificationId(notificationId);
                }
                if (transactionId != null) {
                    transaction.setTransactionId(transactionId);
                }
                if (transactionBleAddress != null) {
                    transaction.setBleAddress(transactionBleAddress);
                }
                if (rackPosition != null) {
                    transaction.setSelection(rackPosition);
                }
                if (freeVend != null) {
                    transaction.setFreeVend(freeVend);
                }
                if (discountSurcharge != null) {
                    transaction.setDiscount(discountSurcharge);
                }
                if (ackWritten != null) {
                    transaction.setAckReceived(ackWritten);
                }
                if (transactionNote != null) {
                    transaction.setNote(transactionNote);
                }
                if (welfareServiceId != null) {
                    transaction.setWelfareServiceId(welfareServiceId);
                }

                if (welfareAmount != null) {
                    // The welfare amount is always sent as a non-negative value.
                    transaction.setWelfareAmount(Math.abs(welfareAmount));
                }

                if (ltr.getSessionToken() != null) {
                    transaction.setSessionToken(ltr.getSessionToken());
                }


                // The entity and its Realm id are added together, so transactionIds holds exactly
                // the records that were uploaded.
                transactionArray.add(transaction);

                transactionIds.add(ltr.getId());

            }
        }

        Collections.sort(transactionArray);
        return transactionArray;
    }


    /**
     * method to aggiorna lo status delle transazioni recuperate (credito inviato)
     */
    public boolean saveTransaction() {
        boolean saved = false;
        try (Realm realmInstance = Realm.getDefaultInstance()) {

            for (String id : transactionIds) {
                realmInstance.executeTransaction(r -> {
                    LastTransactionRealm realmEntity = RealmManager.INSTANCE.getLastTransactionById(id, realmInstance);
                    if (realmEntity != null) {
                        realmEntity.setCreditSent(1);
                    }
                });
            }

            saved = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return saved;
    }

    /**
     * Gathers pending transactions for the logged-in user and uploads them. If the user has an NFC
     * card wallet, the request is sent even when the list is empty. Otherwise it is sent only when
     * there is something to send, and if there is nothing it re-enables touch and calls
     * successWithNoNfcOrTransaction. If the user id is not numeric, parseInt throws to the caller,
     * and if there is no current wallet the method returns without calling any callback.
     */
    public void makeRecoveryCall(Boolean autologin, Activity activity, RecoveryTransactionCallback callback) {

        try (Realm realm = Realm.getDefaultInstance()) {
            final ArrayList<TransactionEntity> transactionArrayList = getTransactionArray(Integer.parseInt(UserDAO.getUserId()), realm);
            WalletRealmEntity walletRealmEntity = UserWalletDAO.getCurrentWallet(realm);

            if (walletRealmEntity == null)
                return;

            if (walletRealmEntity.getWalletHasCardNfc()) {
                final String wallet_brand = walletRealmEntity.getWalletBrand();
                walletRealmEntity.getWalletCredit();
                walletRealmEntity.getWalletCurrencyCode();
                walletRealmEntity.getWalletDecimalPlaces();

                // The flag is set before subscribing, and set again in doOnSubscribe, so it is
                // already true while the request is being built.
                SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);

                // subscribeOn runs the network call on the IO scheduler, and observeOn delivers
                // the result and errors on the main thread, where the UI calls below must run.
                disposables.add(SmartVendingClient.INSTANCE.sendRecoveryTransactions(activity, UserDAO.getLoggedUserId(), transactionArrayList)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            ViewUtil.enableDisableTouchInView(activity, false);

                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_START, new RecoverySuccessData(transactionArrayList));

                        })
                        .doOnTerminate(() -> {
                            ViewUtil.enableDisableTouchInView(activity, true);
                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(false);
                        })
                        .doOnError(throwable -> {
                            ViewUtil.enableDisableTouchInView(activity, true);

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactionArrayList, throwable.getMessage()));
                        })
                        .subscribe(result -> {
                            ViewUtil.enableDisableTouchInView(activity, true);

                            // The uploaded records are marked as sent before the wallets are
                            // updated. This keeps the next recovery pass from sending them again.
                            saveTransaction();

                            List<UserWallet> wallets = result.getUserWallets();

                            for (UserWallet w : wallets) {
                                if (w.getWalletBrand().equals(wallet_brand))
                                    break;
                            }

                            // After an autologin the server's wallets are stored through
                            // UserWalletDAO; otherwise RecoveryManager applies them.
                            if (autologin)
                                UserWalletDAO.updateUserWalletsOnAutologin(wallets, true);
                            else {
                                RecoveryManager.INSTANCE.updateWalletAfterRecovery(wallets);
                            }

                            callback.onRecoverySuccess(activity);

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_SUCCESS, new RecoverySuccessData(transactionArrayList));

                        }, throwable -> {
                            ViewUtil.enableDisableTouchInView(activity, true);

                            // If the first exception inside a CompositeException is an
                            // HttpException with status 507, the caller is told recovery
                            // succeeded. saveTransaction is not called, so those records still
                            // have creditSent 0 and are picked up on the next pass.
                            if (throwable instanceof CompositeException) {
                                CompositeException e = (CompositeException) throwable;

                                if (e.getExceptions().get(0) instanceof HttpException) {
                                    if (((HttpException) e.getExceptions().get(0)).code() == 507) {
                                        callback.onRecoverySuccess(activity);
                                        return;
                                    }

                                }
                            }
                            // The generic retry dialog and error log appear only when
                            // HttpErrorManager reports that it did not handle the error itself.
                            if (!HttpErrorManager.INSTANCE.handleHttpError(throwable, activity)) {
                                AlertDialogManager.INSTANCE.showNewAlertDialog(activity, new Alert.FullscreenWithMessage(
                                                R.string.notice_dialog_title,
                                                activity.getString(R.string.generic_temporary_error_retry),
                                                R.string.generic_close,
                                                null,
                                                null,
                                                null,
                                                null),
                                        null);

                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactionArrayList, throwable.getMessage()));
                            }
                        }));

            } else if (transactionArrayList.size() > 0) {
                final String wallet_brand = walletRealmEntity.getWalletBrand();
                walletRealmEntity.getWalletCredit();
                walletRealmEntity.getWalletCurrencyCode();
                walletRealmEntity.getWalletDecimalPlaces();

                SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);

                disposables.add(SmartVendingClient.INSTANCE.sendRecoveryTransactions(activity, UserDAO.getLoggedUserId(), transactionArrayList)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            ViewUtil.enableDisableTouchInView(activity, false);

                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(true);
                        })
                        .doOnTerminate(() -> {
                            ViewUtil.enableDisableTouchInView(activity, true);

                            SyncCreditWithServerNew.INSTANCE.setRecoveryRunning(false);
                        })
                        .doOnError(throwable -> {
                            ViewUtil.enableDisableTouchInView(activity, true);

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactionArrayList, throwable.getMessage()));
                        })
                        .subscribe(result -> {
                            ViewUtil.enableDisableTouchInView(activity, true);

                            saveTransaction();

                            List<UserWallet> wallets = result.getUserWallets();

                            for (UserWallet w : wallets) {
                                if (w.getWalletBrand().equals(wallet_brand))
                                    break;
                            }

                            RecoveryManager.INSTANCE.updateWalletAfterRecovery(wallets);

                            callback.onRecoverySuccess(activity);

                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_SUCCESS, new RecoverySuccessData(transactionArrayList));
                        }, throwable -> {
                            ViewUtil.enableDisableTouchInView(activity, true);

                            if (throwable instanceof CompositeException) {
                                CompositeException e = (CompositeException) throwable;

                                if (e.getExceptions().get(0) instanceof HttpException) {
                                    if (((HttpException) e.getExceptions().get(0)).code() == 507) {
                                        callback.onRecoverySuccess(activity);
                                        return;
                                    }

                                }
                            }
                            if (!HttpErrorManager.INSTANCE.handleHttpError(throwable, activity)) {
                                AlertDialogManager.INSTANCE.showNewAlertDialog(activity, new Alert.FullscreenWithMessage(
                                                R.string.notice_dialog_title,
                                                activity.getString(R.string.generic_temporary_error_retry),
                                                R.string.generic_close,
                                                null,
                                                null,
                                                null,
                                                null),
                                        null);

                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RECOVERY_ERROR, new RecoveryErrorData(transactionArrayList, throwable.getMessage()));
                            }
                        }));
            } else {
                // Nothing was uploaded, so touch is re-enabled here, since no doOnTerminate will
                // run.
                ViewUtil.enableDisableTouchInView(activity, true);

                callback.successWithNoNfcOrTransaction(activity);
            }
        }
    }

    /**
     * Callback methods are invoked on the main thread from the Rx handlers, or directly from
     * makeRecoveryCall when nothing is sent.
     */
    public interface RecoveryTransactionCallback {
        void onRecoverySuccess(Activity activity);

        void successWithNoNfcOrTransaction(Activity activity);

        void onMoveToHome();
    }
}
