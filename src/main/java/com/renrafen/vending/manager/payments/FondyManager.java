/*
 * Runs a wallet top-up through the Fondy payment SDK in two phases that share state in one
 * singleton. initClientToken clears the previous amount and order, stores the amount and currency,
 * and asks the backend to open a payment; an "ok" reply stores the order number and finalize flag,
 * logs the start and posts a bus event so the UI opens either the payment screen or a bottom sheet
 * of methods. After the user pays, finalizePayment queues a FondyTransactionModel and
 * finalizeFondyPayment asks the backend to close the order. The reply handlers take the queued
 * model to save the transaction and log the outcome. finalizePayment must follow a successful
 * init, since it calls intValue() on mCreditSelected, which reset sets to null.
 */
package com.renrafen.vending.manager.payments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cloudipsp.android.Currency;
import com.cloudipsp.android.Order;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.GenericRechargeErrorEvent;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.eventbus.event.OpenFondyBottomSheetPaymentMethods;
import com.renrafen.vending.manager.eventbus.event.OpenFondyPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.SetTextMessageInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowAnimationRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowPaymentErrorRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowXPayHTTPErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestSuccess;
import com.renrafen.vending.model.FondyTransactionModel;
import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.service.CoreService;
import com.renrafen.vending.service.ServiceIndentificator;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.utils.SupportedPaymentListToStringConverter;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentBeginData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentEndData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeErrorData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeSuccessData;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;

/**
 * Holds one payment flow at a time, so a new initClientToken replaces the amount and order of any
 * earlier flow.
 */
public class FondyManager {

    private static final String TAG = "FondyManager";
    /**
     * volatile lets a thread that skips the lock in getInstance see a fully built instance, as
     * double-checked locking requires.
     */
    private static volatile FondyManager instance;
    /**
     * Server names for the transaction type, returned by getServerTransactionType.
     */
    private static final String CREDIT_CARD = "CREDIT_CARD";
    private static final String ANDROID_PAY = "ANDROID_PAY";
    /**
     * Compared with case-sensitive equals in the finalize reply, while the init reply is checked
     * with equalsIgnoreCase.
     */
    private static final String OK = "OK";

    /**
     * Set by initClientToken and cleared by reset; finalize sends intValue(), which drops the
     * fraction, e.g. 25.90 becomes 25.
     */
    private BigDecimal mCreditSelected;
    private String mCurrency;
    /**
     * Order number from the init reply; finalizePayment, the retry and the final error event all
     * reuse it.
     */
    private String mOrderNumber;
    /**
     * 0 means this finalization has not been retried yet; finalizePayment sets it back to 0 each
     * time.
     */
    private int mFinalizePaymentRetryCounter = 0;
    /**
     * Context from the first getInstance call; the contexts passed to later calls are ignored
     * because the instance already exists.
     */
    private Context mContext;
    private boolean mToFinalizePayment;
    /**
     * Payment system from the last finalizePayment call, kept so the retry can work out the same
     * transaction type again.
     */
    String mPaymentSystem = "";
    /**
     * FIFO of finalizations awaiting a server reply: finalizePayment appends at the tail, reply
     * handlers take from the head with poll, and the offline path removes from the tail.
     */
    private LinkedList<FondyTransactionModel> mClosedTransactionAmount = new LinkedList<>();

    /**
     * Holds the subscriptions of the init and finalize requests.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private FondyManager(Context context) {
        this.mContext = context;

        // register a listener (this) to catch the Otto posted event
        BusManager.getInstance().register(this);
    }

    // singleton pattern with double-checked locking
    public static FondyManager getInstance(Context context) {
        // Fast path without locking once the instance exists.
        if (instance != null) {
            return instance;
        }
        synchronized (FondyManager.class) {
            // Checked again inside the lock so two threads that both passed the first check create
            // only one instance.
            if (instance == null) {
                instance = new FondyManager(context);
            }
        }
        return instance;
    }

    public void initClientToken(BigDecimal creditSelected, String currency, Activity activity) {
        // Clears the previous amount and order number before the new request, so a failed init
        // cannot leave the old order to be finalized.
        reset();
        this.mCreditSelected = creditSelected;
        this.mCurrency = currency;

        initFondyPayment(activity);
    }

    private void initFondyPayment(Activity activity) {
        // When offline, no request is made; the full-screen dialog's retry button calls this
        // method again with the same activity.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    activity,
                    R.string.generic_something_went_wrong_error,
                    activity.getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        initFondyPayment(activity);
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null
            );
            return;
        }

        disposables.add(
                SmartVendingClient.INSTANCE.initFondyPayment(activity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            BusManager.getInstance().post(new LoadingAnimation(true));
                        })
                        .doOnTerminate(() -> {
                            BusManager.getInstance().post(new LoadingAnimation(false));
                        })
                        .doOnError(throwable -> {
                            BusManager.getInstance().post(new LoadingAnimation(false));
                        })
                        .subscribe(
                                result -> {
                                    // The result is matched case-insensitively against "ok" and
                                    // "ko"; any other value triggers neither branch, so nothing is
                                    // shown.
                                    if (result.getResult().equalsIgnoreCase("ok")) {
                                        // try-with-resources closes the Realm after the wallet has
                                        // been read for the log entry.
                                        try (Realm realm = Realm.getDefaultInstance()) {
                                            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);

                                            // Stored here because finalizePayment later builds its
                                            // request and queued model from this order number.
                                            mOrderNumber = result.getOrderNumber();
                                            mToFinalizePayment = result.isToFinalizePayment();

                                            OnlinePaymentBeginData onlinePaymentBeginData = new OnlinePaymentBeginData(
                                                    UserWalletDAO.getCurrentWalletBrand(),
                                                    currentWallet.getWalletCredit().floatValue(),
                                                    mCreditSelected.floatValue(),
                                                    result.getOrderNumber(),
                                                    "FONDY");
                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN, onlinePaymentBeginData);

                                            List<String> supportedPayments = result.getSupportedPaymentMethodTypes();
                                            // With "GPAY" offered, the choice depends on the
                                            // installed service: HMS opens the payment screen
                                            // directly, and any other service gets a bottom sheet
                                            // of the supported methods converted to enums. When
                                            // checkInstalledService returns null, no event is
                                            // posted.
                                            if (supportedPayments.contains("GPAY")) {
                                                CoreService coreService = ServiceIndentificator.INSTANCE.checkInstalledService(mContext);
                                                if (coreService != null) {
                                                    if (coreService.equals(CoreService.HMS)) {
                                                        // Posting through a main-looper Handler defers the
                                                        // bus event to a later main-thread message.
                                                        new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new OpenFondyPaymentEvent(result)));
                                                    } else {
                                                        List<String> stringPaymentList = result.getSupportedPaymentMethodTypes();
                                                        new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(
                                                                new OpenFondyBottomSheetPaymentMethods(SupportedPaymentListToStringConverter.INSTANCE.fromStringToEnum(stringPaymentList), result)
                                                        ));
                                                    }
                                                }
                                            } else {
                                                // Without "GPAY", the payment screen is opened
                                                // directly with the server result.
                                                new Handler(Looper.getMainLooper()).post(() ->
                                                        BusManager.getInstance().post(new OpenFondyPaymentEvent(result)));
                                            }
                                        }
                                    } else if (result.getResult().equalsIgnoreCase("ko")) {
                                        // A "ko" reply shows a dialog with the server's message,
                                        // title and error code; its close button finishes the
                                        // activity.
                                        new Handler(Looper.getMainLooper()).post(() ->
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(activity, new Alert.AnimatedWithMessage(
                                                        R.string.notice_dialog_title,
                                                        result.getMessage(),
                                                        R.raw.alert_dark,
                                                        R.string.generic_close,
                                                        () -> {
                                                            activity.finish();
                                                            return Unit.INSTANCE;
                                                        },
                                                        null,
                                                        null,
                                                        null,
                                                        result.getTitle()
                                                ), result.getErrorCode()));
                                    }
                                },
                                error -> {
                                    // A failed init request logs an end event carrying the error
                                    // message, then asks the recharge screen to show a payment
                                    // error.
                                    logEndError(error.getMessage());
                                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowPaymentErrorRechargeFragment()));
                                }
                        )
        );
    }

    /**
     * Called after the user pays, with the SDK's payment system name, e.g. "card"; it needs
     * mCreditSelected and mOrderNumber set by a successful init.
     */
    public void finalizePayment(String paymentSystem) {
        // The model captures the truncated amount, payment system and current order number, so the
        // reply handler can report the order even if the fields change later.
        FondyTransactionModel fondyTransactionModel = new FondyTransactionModel(mCreditSelected.intValue(), paymentSystem, mOrderNumber);
        new Handler(Looper.getMainLooper()).post(() -> {
            // Shows the progress bar, loading animation and waiting message on the recharge screen
            // before the request starts.
            BusManager.getInstance().post(new HandleProgressBarInCreditRechargeFragment(true));
            BusManager.getInstance().post(new LoadingAnimation(true));
            BusManager.getInstance().post(new SetTextMessageInCreditRechargeFragment());
        });

        // Queued before the request is sent so the reply handler finds it at the head of the
        // queue.
        mClosedTransactionAmount.add(fondyTransactionModel);
        // Each new finalization is allowed one automatic retry.
        mFinalizePaymentRetryCounter = 0;
        mPaymentSystem = paymentSystem;

        OnlinePaymentFinalizeData onlinePaymentFinalizeData = new OnlinePaymentFinalizeData(mOrderNumber, "FONDY");
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, onlinePaymentFinalizeData);

        // The payment system is mapped to the server name, e.g. "card" becomes "CREDIT_CARD".
        finalizeFondyPayment(
                mCreditSelected.intValue(),
                mOrderNumber,
                getServerTransactionType(paymentSystem));
    }

    private void finalizeFondyPayment(int creditSelected, String orderNumber, String transactionType) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            // Offline: the retry counter is cleared, the pending entry is dropped and a generic
            // error is shown without calling the server.
            mFinalizePaymentRetryCounter = 0;
            // pollLast removes the newest entry, the one finalizePayment just added, and leaves
            // any older entries in the queue.
            mClosedTransactionAmount.pollLast();
            new Handler(Looper.getMainLooper()).post(() -> {
                BusManager.getInstance().post(new LoadingAnimation(false));
                BusManager.getInstance().post(new GenericRechargeErrorEvent());
            });
            return;
        }

        disposables.add(
                SmartVendingClient.INSTANCE.finalizeFondyPayment(mContext, creditSelected, orderNumber, transactionType)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            BusManager.getInstance().post(new LoadingAnimation(true));
                        })
                        .doOnTerminate(() -> {
                            BusManager.getInstance().post(new LoadingAnimation(false));
                        })
                        .doOnError(throwable -> {
                            BusManager.getInstance().post(new LoadingAnimation(false));
                        })
                        .subscribe(
                                result -> {
                                    try (Realm realm = Realm.getDefaultInstance()) {
                                        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);

                                        // Both branches take the oldest queued model; with one
                                        // finalization in flight, that is the one added by
                                        // finalizePayment.
                                        if (result.getResult().equals(OK)) {
                                            if (!mClosedTransactionAmount.isEmpty()) {
                                                FondyTransactionModel fondyTransactionModel = mClosedTransactionAmount.poll();
                                                // The logged and saved amount comes from the queued
                                                // model, not from mCreditSelected.
                                                long amount = fondyTransactionModel.getAmount();
                                                String modelTransactionType = fondyTransactionModel.getTransactionType();

                                                // Saved with the order number stored in the queued
                                                // model and the wallet credit returned by the
                                                // server, as the logs below also use.
                                                handleApprovedFondyPayment(
                                                        fondyTransactionModel.getOrderNum(),
                                                        new BigDecimal(amount),
                                                        modelTransactionType,
                                                        result.getWalletCredit());

                                                // Success is logged with the order number of the
                                                // queued model.
                                                OnlinePaymentFinalizeSuccessData onlinePaymentFinalizeSuccessData = new OnlinePaymentFinalizeSuccessData(fondyTransactionModel.getOrderNum(), "FONDY");
                                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_SUCCESS, onlinePaymentFinalizeSuccessData);

                                                // The end entry uses the wallet read before the
                                                // transaction was saved; -1 and "" are the fields
                                                // this success path passes.
                                                OnlinePaymentEndData onlinePaymentEndData = new OnlinePaymentEndData(
                                                        currentWallet.getWalletBrand(),
                                                        currentWallet.getWalletCredit().floatValue(),
                                                        (float) amount,
                                                        fondyTransactionModel.getOrderNum(),
                                                        -1,
                                                        "",
                                                        "FONDY");
                                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, onlinePaymentEndData);
                                                // Posted straight to the bus because observeOn
                                                // already runs this callback on the main thread.
                                                BusManager.getInstance().post(new ShowAnimationRechargeFragment());
                                            }
                                        } else {
                                            // A reply other than OK logs the server's result
                                            // string and shows the HTTP error with the amount and
                                            // order of the queued model.
                                            if (!mClosedTransactionAmount.isEmpty()) {
                                                FondyTransactionModel fondyTransactionModel = mClosedTransactionAmount.poll();
                                                Long amount = fondyTransactionModel.getAmount();
                                                String orderNum = fondyTransactionModel.getOrderNum();

                                                OnlinePaymentFinalizeErrorData onlinePaymentFinalizeErrorData = new OnlinePaymentFinalizeErrorData(fondyTransactionModel.getOrderNum(), "FONDY", result.getResult());
                                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_ERROR, onlinePaymentFinalizeErrorData);
                                                new Handler(Looper.getMainLooper()).post(() ->
                                                        BusManager.getInstance().post(new ShowXPayHTTPErrorInCreditRechargeFragment(amount, orderNum)));
                                            }
                                        }
                                    }
                                },
                                error -> {
                                    // On the first request error, the finalize log is written
                                    // again and the same request is sent once more, and the
                                    // counter is raised to 1 after that call is made. Trace: first
                                    // failure, counter 0, retry, counter 1; second failure,
                                    // counter back to 0, error logged and shown.
                                    if (mFinalizePaymentRetryCounter == 0) {
                                        OnlinePaymentFinalizeData onlinePaymentFinalizeData = new OnlinePaymentFinalizeData(mOrderNumber, "FONDY");
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, onlinePaymentFinalizeData);

                                        // The retry rebuilds its arguments from the fields rather
                                        // than from this call's parameters.
                                        finalizeFondyPayment(mCreditSelected.intValue(), mOrderNumber, getServerTransactionType(mPaymentSystem));
                                        mFinalizePaymentRetryCounter++;
                                    } else {
                                        mFinalizePaymentRetryCounter = 0;
                                        logFinalizeError();
                                        // The error event uses mCreditSelected and mOrderNumber,
                                        // not the queued model, which logFinalizeError has just
                                        // consumed.
                                        BusManager.getInstance().post(new ShowXPayHTTPErrorInCreditRechargeFragment(mCreditSelected.longValue(), mOrderNumber));
                                    }
                                }
                        )
        );
    }

    /**
     * Maps the stored currency code to the SDK enum by exact constant name; any exception,
     * including the NullPointerException Enum.valueOf throws for a null code, yields null.
     */
    public Currency getFondyCurrency() {
        try {
            return Currency.valueOf(mCurrency);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A language name with no matching SDK constant is logged as a warning and falls back to
     * English.
     */
    public Order.Lang getFondyLanguage(String languageSelected) {
        try {
            return Order.Lang.valueOf(languageSelected);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
            return Order.Lang.en;
        }
    }

    /**
     * Saves the approved top-up through UserDAO, together with the wallet credit returned by the
     * server.
     */
    private void handleApprovedFondyPayment(
            String orderId,
            BigDecimal creditSelected,
            String transactionType,
            Double mWalletCredit) {
        UserDAO.insertFondyTransaction(mContext, creditSelected, orderId, transactionType, mWalletCredit);
    }

    @Subscribe
    public void onHttpSuccessResponse(VolleyRequestSuccess event) {
    }

    @Subscribe
    public void onHttpErrorResponse(VolleyRequestFailed messageEvent) {
    }

    /**
     * "card" in any letter case maps to CREDIT_CARD, and "android_pay" in any case maps to
     * ANDROID_PAY; null, empty or any other value yields null.
     */
    public String getServerTransactionType(String paymentSystem) {
        if (paymentSystem != null && !paymentSystem.isEmpty() && paymentSystem.equalsIgnoreCase("card")) {
            return CREDIT_CARD;
        }

        if (paymentSystem != null && !paymentSystem.isEmpty() && paymentSystem.equalsIgnoreCase(ANDROID_PAY)) {
            return ANDROID_PAY;
        }

        return null;
    }

    /**
     * Flag from the last "ok" init reply; reset does not clear it, so it keeps its previous value
     * until the next successful init.
     */
    public boolean isToFinalizePayment() {
        return mToFinalizePayment;
    }

    /**
     * Clears only the amount and order number; the currency, finalize flag, payment system and
     * queue are left as they are.
     */
    private void reset() {
        mCreditSelected = null;
        mOrderNumber = null;
    }

    /**
     * Takes no input and always gives the Fondy card recharge type.
     */
    public static TypeTransaction convertToLocalTransactionType() {
        return TypeTransaction.FONDY_CREDIT_CARD_RECHARGE;
    }

    /**
     * Plain int product, e.g. option 5 with multiplier 100 gives 500; int arithmetic wraps when
     * the product exceeds the int range.
     */
    public int getFondyAmount(int optionSelected, int transactionMultiplier) {
        return optionSelected * transactionMultiplier;
    }

    /**
     * Takes the oldest queued finalization and logs a finalize error with "NA" plus an end entry
     * with status 0; with an empty queue nothing is logged.
     */
    private void logFinalizeError() {
        if (!mClosedTransactionAmount.isEmpty()) {
            FondyTransactionModel fondyTransactionModel = mClosedTransactionAmount.poll();
            long amount = fondyTransactionModel.getAmount();
            String orderNum = fondyTransactionModel.getOrderNum();
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_ERROR,
                        new OnlinePaymentFinalizeErrorData(fondyTransactionModel.getOrderNum(), "FONDY", "NA"));

                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END,
                        new OnlinePaymentEndData(
                                currentWallet.getWalletBrand(),
                                currentWallet.getWalletCredit().floatValue(),
                                (float) amount,
                                orderNum,
                                0,
                                "NA",
                                "FONDY"));
            }
        }
    }

    /**
     * Logs an end entry with no amount or order, used when the init request itself fails.
     */
    private void logEndError(String desc) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
            OnlinePaymentEndData onlinePaymentEndData = new OnlinePaymentEndData(
                    currentWallet.getWalletBrand(),
                    currentWallet.getWalletCredit().floatValue(),
                    null,
                    null,
                    0,
                    desc,
                    "FONDY");
            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, onlinePaymentEndData);
        }
    }
}
