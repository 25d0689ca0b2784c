/*
 * Drives online wallet top-ups through a card payment gateway, Google Pay and Satispay: it fetches
 * the saved payment methods, asks the server to open a payment, tells the server to finalize it,
 * and reports each step to the UI as event-bus posts. Each network call is an Rx chain that runs
 * on the IO scheduler, returns to the main thread and toggles a loading animation. Card-gateway
 * finalization is tracked in a FIFO queue of pending transactions: each finalize entry point
 * appends one item, and each finalize outcome removes the head, so the order of calls matters. The
 * wallet notification flag written during payment init decides whether the app finalizes at all.
 * Amounts move between cent values and whole units with integer division.
 */
package com.renrafen.vending.manager.payments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.CreateXpayOneClickPaymentsEvent;
import com.renrafen.vending.manager.eventbus.event.GenericRechargeErrorEvent;
import com.renrafen.vending.manager.eventbus.event.GetXPayMethod;
import com.renrafen.vending.manager.eventbus.event.HandleProgressBarInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.eventbus.event.OpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.OpenXpayOneClickClientEvent;
import com.renrafen.vending.manager.eventbus.event.PenPaymentErrorAlert;
import com.renrafen.vending.manager.eventbus.event.SetTextMessageInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowAnimationRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowPaymentErrorRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowXPayErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowXPayHTTPErrorInCreditRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.StartGpayPaymentProcessEvent;
import com.renrafen.vending.manager.eventbus.event.StartSatispayPaymentProcessEvent;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestSuccess;
import com.renrafen.vending.model.XPayTransactionModel;
import com.renrafen.vending.model.dto.PaymentMethodXpay;
import com.renrafen.vending.model.dto.XPayInitResponse;
import com.renrafen.vending.model.type.ServiceListType;
import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentBeginData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentEndData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeErrorData;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentFinalizeSuccessData;
import com.renrafen.vending.util.logger.logdatamodel.PaypalFee;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import it.evroza.xpay.Models.WebApi.Requests.FrontOffice.ApiFrontOfficeQPRequest;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Utils.Exceptions.MacException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.LinkedList;

import kotlin.Unit;

/**
 * A single shared instance keeps the selected credit, the pending-transaction queue and the retry
 * state, so every screen that starts or finalizes a payment must go through getInstance to see the
 * same queue and counter.
 */
public class XPayManager {

    /**
     * Gateway error codes; checkXPayError matches a finalize error code against every constant
     * here, and any match sends the outcome down the connection-error path instead of the generic
     * error path.
     */
    public static final String ALIAS_ERROR = "50";
    public static final String AMOUNT_CODE_ERROR = "1000";
    public static final String INTERNAL_ERROR = "100";
    public static final String GENERIC_ERROR = "97";
    /**
     * JSON Wrong field error
     */
    public static final String JSON_FIELD_ERROR = "1";
    /**
     * JSON mac field error
     */
    public static final String MAC_ERROR = "3";
    /**
     * JSON without mac
     */
    public static final String JSON_WITHOUT_MAC_ERROR = "4";
    /**
     * Time out error
     */
    public static final String TIMEOUT_ERROR = "5";

    /**
     * Static, so the value set by the last getXpayOneClickPayments response is shared by every
     * caller until the next response; getHasGpay only returns it when the current wallet uses the
     * card gateway service.
     */
    public static boolean hasGooglePay = false;

    /**
     * Set only when the current wallet and its priority list are both present; otherwise the value
     * from an earlier response stays as it was.
     */
    public static boolean hasSatispay = false;

    private static final String TAG = "XPayManager";

    /**
     * Volatile so that the unsynchronized first read in getInstance never sees a partly built
     * object under double-checked locking.
     */
    private static volatile XPayManager instance;
    /**
     * Context of the first getInstance caller; later callers' contexts are ignored, and
     * handleApprovedXPayPayment and deleteOneClickPayment use this one.
     */
    private final Context mContext;

    /**
     * Public and not final, so any holder of the instance can change them; PAYPAL is matched
     * against the card brand, CONFIRM and CANCEL label the fee log, and SATISPAY is sent as the
     * method name to the server and in logs.
     */
    public String PAYPAL = "PAYPAL";
    public String CONFIRM = "CONFIRM";
    public String CANCEL = "CANCEL";
    public String SATISPAY = "SATISPAY";

    /**
     * Compared case-sensitively with the finalize result, unlike the init results, which are
     * checked against lowercase "ok".
     */
    private static final String OK = "OK";

    /**
     * Set by getPaymentsMethod, initClientToken or the setter, and read when logging payment begin
     * and when asking the recharge screen to reload methods; it must be set before callXpayInit or
     * callSatispayInit logs, or floatValue throws on null.
     */
    private BigDecimal mCreditSelected;
    /**
     * 0 means the next finalize network failure may still be retried once; 1 means the retry is
     * already in flight and a second failure ends the flow.
     */
    private int mFinalizePaymentRetryCounter = 0;
    /**
     * FIFO queue of transactions waiting for a finalize answer: finalizePayment adds at the tail,
     * and each finalize outcome (success, error, offline) polls the head, so answers are assumed
     * to arrive in the order requests were queued.
     */
    private final LinkedList<XPayTransactionModel> mClosedTransactionAmount = new LinkedList<>();
    /* Used to retry the finalize payment request */
    private FinalizeDataModel lastXPayFinalizeData = new FinalizeDataModel();
    /**
     * Collects the subscriptions of this manager's network calls; the fee-log uploads and the
     * one-click delete use their own subscriptions instead.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    // constructor
    private XPayManager(Context context) {
        // Keeping the context in the singleton ties its lifetime to the first caller's context.
        this.mContext = context;
        // Registering here means the @Subscribe methods below receive every posted Volley success
        // and failure event for the life of the process.
        BusManager.getInstance().register(this);
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second null check inside the lock stops two threads from each building one.
     */
    public static XPayManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            synchronized (XPayManager.class) {
                if (instance == null) {
                    instance = new XPayManager(context);
                }
            }
            return instance;
        }
    }

    /**
     * Entry point for the payment-method list: remembers the credit chosen on the recharge screen,
     * then fetches methods, whose response is posted as CreateXpayOneClickPaymentsEvent.
     */
    public void getPaymentsMethod(BigDecimal selectedCredit, Activity activity){
        this.mCreditSelected = selectedCredit;
        getXpayOneClickPayments(activity);
    }

    /**
     * Fetches the saved one-click methods, updates the static Google Pay and Satispay flags, then
     * hands the response to the UI; failures post ShowPaymentErrorRechargeFragment.
     */
    private void getXpayOneClickPayments(Activity activity){
        // When offline no request is made; the full-screen dialog's retry button re-runs this same
        // method, so the check repeats until a network is present or the user leaves.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    activity,
                    R.string.generic_something_went_wrong_error,
                    activity.getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        // The dialog callback is a Kotlin function type, so the Java lambda must
                        // return Unit.INSTANCE.
                        getXpayOneClickPayments(activity);
                        return Unit.INSTANCE;
                    },
                    null, null, null, null);
            return;
        }
        // subscribeOn(io) runs the request off the main thread and observeOn(mainThread) delivers
        // the result on it; doOnTerminate hides the loading animation after both success and
        // error.
        disposables.add(
                SmartVendingClient.INSTANCE.getXpayOneClickPayments(activity)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> BusManager.getInstance().post(new LoadingAnimation(true)))
                        .doOnTerminate(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .doOnError(throwable -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .subscribe(
                                xpayPaymentsMethodResponse -> {
                                    // The enabled flag is a nullable Boolean; null is treated as
                                    // false so the static flag is never left unboxed from null.
                                    if (xpayPaymentsMethodResponse.getHasGpayEnabled() != null) hasGooglePay = xpayPaymentsMethodResponse.getHasGpayEnabled();
                                    else hasGooglePay = false;
                                    // try-with-resources closes this Realm before the event is
                                    // posted, so the wallet object read here must not be handed
                                    // on.
                                    try (Realm realmInstance = Realm.getDefaultInstance()) {
                                        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
                                        // Satispay is available when any service in the wallet's
                                        // priority list has the type name of
                                        // ServiceListType.SATISPAY; an empty list gives false.
                                        if (currentWallet != null && currentWallet.getWalletServicePriorityItems() != null)
                                            hasSatispay = currentWallet.getWalletServicePriorityItems().stream().anyMatch(itemsRealmEntity -> itemsRealmEntity.getServiceType().equals(ServiceListType.SATISPAY.name()));
                                    }
                                    // Although the subscriber already runs on the main thread,
                                    // posting through a Handler defers the bus post to the next
                                    // message loop turn, after the Realm block has closed.
                                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new CreateXpayOneClickPaymentsEvent(xpayPaymentsMethodResponse)));
                                }
                                ,
                                throwable -> {
                                    // Any failure, whether network or parsing, ends as the same
                                    // generic recharge error event; the throwable is not
                                    // inspected.
                                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowPaymentErrorRechargeFragment()));
                                }
                        )
        );
    }

    /**
     * Reads the current wallet each call; for example, a wallet whose online recharge service is
     * "XPAY" with hasGooglePay true returns true, and any other service, a null service or no
     * wallet returns false.
     */
    public static boolean getHasGpay() {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
            if (currentWallet != null
                    && currentWallet.getWalletOnlineRechargeService() != null
                    && currentWallet.getWalletOnlineRechargeService().equals("XPAY")
            ) {
                return hasGooglePay;
            } else return false;
        }
    }

    /**
     * Stores the chosen credit before the init call because the success path logs
     * mCreditSelected.floatValue().
     */
    public void initClientToken(BigDecimal selectedCredit, String cardId, Activity activity, String cardBrand){
        this.mCreditSelected = selectedCredit;
        callXpayInit(cardId, activity, cardBrand);
    }

    /**
     * Asks the server to open a card payment for cardId, then either opens the one-click client
     * (all gateway keys present) or the first-payment flow, optionally after a fee notice the user
     * must confirm; a "ko" result shows the server message and closes the activity.
     */
    private void callXpayInit(String cardId, Activity activity, String cardBrand) {
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    activity,
                    R.string.generic_something_went_wrong_error,
                    activity.getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        callXpayInit(cardId, activity, cardBrand);
                        return Unit.INSTANCE;
                    },
                    null, null, null, null);
            return;
        }
        // The third argument to initXpayPayment is always null in this call.
        disposables.add(
                SmartVendingClient.INSTANCE.initXpayPayment(activity, cardId, null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> BusManager.getInstance().post(new LoadingAnimation(true)))
                        .doOnTerminate(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .doOnError(throwable -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .subscribe(
                                xPayInitResponse -> {
                                    // Result is matched case-insensitively; a result that is
                                    // neither "ok" nor "ko" only stops the loading animation and
                                    // shows nothing.
                                    if (xPayInitResponse.getResult().equalsIgnoreCase("ok")) {
                                        // The wallet read here is dereferenced for the begin log
                                        // without a null check, so a current wallet must exist
                                        // when init succeeds.
                                        try (Realm realmInstance = Realm.getDefaultInstance()) {
                                            // The notification flag update that follows opens its
                                            // own Realm; finalizePayment later reads that flag and
                                            // skips client-side finalization when it is true.
                                            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
                                            /* fill wallet field Xpay notification avaiable */
                                            updateCurrentWalletXpayNotificationFlag(xPayInitResponse.isxPayWorksWithNotification());
                                            //log
                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN, new OnlinePaymentBeginData(
                                                    UserWalletDAO.getCurrentWalletBrand(),
                                                    currentWallet.getWalletCredit().floatValue(),
                                                    mCreditSelected.floatValue(),
                                                    xPayInitResponse.getOrderNumber(),
                                                    "XPAY"
                                            ));

                                            // A non-null message is shown as a notice with confirm
                                            // and cancel before any payment screen opens; with no
                                            // message the payment screen opens straight away.
                                            if (xPayInitResponse.getMessage() != null) {
                                                new Handler(Looper.getMainLooper()).post(() -> {
                                                    AlertDialogManager.INSTANCE.showNewAlertDialog(
                                                            activity,
                                                            new Alert.AnimatedWithMessage(
                                                                    R.string.notice_dialog_title,
                                                                    xPayInitResponse.getMessage(),
                                                                    R.raw.alert_dark,
                                                                    R.string.generic_confirm_button,
                                                                    () -> {
                                                                        // The fee choice is first queued in the session
                                                                        // events so it can be sent as a batch with whatever
                                                                        // else the session has collected.
                                                                        EventsLog.INSTANCE.getSessionEvents().add(EventsLog.INSTANCE.eventModelSessionAdapter(
                                                                                LoggableEvents.Events.PAYPAL_FEE.toString(),
                                                                                new PaypalFee(CONFIRM, cardBrand, UserWalletDAO.getCurrentWalletBrand())
                                                                        ));
                                                                        // A local disposable is used, so this upload is not
                                                                        // tied to the manager's disposables and runs
                                                                        // independently of the navigation below.
                                                                        CompositeDisposable disposableLog = new CompositeDisposable();
                                                                        // Offline, or when the upload fails, the choice is
                                                                        // stored through logEvent instead, so it is kept one
                                                                        // way or the other.
                                                                        if (NetworkConnectionMonitor.Network.isConnected()) {
                                                                            disposableLog.add(
                                                                                    SmartVendingClient.INSTANCE.sendLogEvents(SmartVendingApplication.appContext, EventsLog.INSTANCE.getSessionEvents(), false)
                                                                                            .observeOn(AndroidSchedulers.mainThread())
                                                                                            .subscribeOn(Schedulers.io())
                                                                                            .doOnSubscribe(disposable -> {
                                                                                            })
                                                                                            .subscribe(
                                                                                                    () -> {
                                                                                                        // The session list is cleared only after the server
                                                                                                        // accepted the batch, so a failed upload keeps the
                                                                                                        // queued events.
                                                                                                        EventsLog.INSTANCE.getSessionEvents().clear();
                                                                                                    },
                                                                                                    throwableLog -> {
                                                                                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.PAYPAL_FEE, new PaypalFee(CONFIRM, cardBrand, UserWalletDAO.getCurrentWalletBrand()));
                                                                                                    })
                                                                            );
                                                                        } else {
                                                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.PAYPAL_FEE, new PaypalFee(CONFIRM, cardBrand, UserWalletDAO.getCurrentWalletBrand()));
                                                                        }
                                                                        // Navigation happens right after the upload is
                                                                        // started, without waiting for it; one-click needs
                                                                        // contract number, API key, secret key and order
                                                                        // number all non-empty, otherwise the first-payment
                                                                        // flow collects card data.
                                                                        if (checkXpayParams(xPayInitResponse)) {
                                                                            BusManager.getInstance().post(new OpenXpayOneClickClientEvent(xPayInitResponse));
                                                                        } else {
                                                                            BusManager.getInstance().post(new OpenXpayFirstPaymentEvent(xPayInitResponse));
                                                                        }
                                                                        return Unit.INSTANCE;
                                                                    },
                                                                    R.string.generic_cancel,
                                                                    () -> {
                                                                        // Cancel records the same fee event with CANCEL,
                                                                        // using the same upload-or-store logic as confirm.
                                                                        EventsLog.INSTANCE.getSessionEvents().add(EventsLog.INSTANCE.eventModelSessionAdapter(
                                                                                LoggableEvents.Events.PAYPAL_FEE.toString(),
                                                                                new PaypalFee(CANCEL, cardBrand, UserWalletDAO.getCurrentWalletBrand())
                                                                        ));
                                                                        CompositeDisposable disposableLog = new CompositeDisposable();
                                                                        if (NetworkConnectionMonitor.Network.isConnected()) {
                                                                            disposableLog.add(
                                                                                    SmartVendingClient.INSTANCE.sendLogEvents(SmartVendingApplication.appContext, EventsLog.INSTANCE.getSessionEvents(), false)
                                                                                            .observeOn(AndroidSchedulers.mainThread())
                                                                                            .subscribeOn(Schedulers.io())
                                                                                            .doOnSubscribe(disposable -> {
                                                                                            })
                                                                                            .subscribe(
                                                                                                    () -> {
                                                                                                        EventsLog.INSTANCE.getSessionEvents().clear();
                                                                                                    },
                                                                                                    throwableLog -> {
                                                                                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.PAYPAL_FEE, new PaypalFee(CANCEL, cardBrand, UserWalletDAO.getCurrentWalletBrand()));
                                                                                                    })
                                                                            );
                                                                        } else {
                                                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.PAYPAL_FEE, new PaypalFee(CANCEL, cardBrand, UserWalletDAO.getCurrentWalletBrand()));
                                                                        }
                                                                        // Result code 2 is handed back to the calling
                                                                        // activity before this one finishes, the same code
                                                                        // used when init returns "ko".
                                                                        activity.setResult(2);
                                                                        activity.finish();
                                                                        return Unit.INSTANCE;
                                                                    },
                                                                    null, xPayInitResponse.getTitle()),
                                                            null);
                                                });
                                            } else {
                                                // Same one-click versus first-payment choice as the
                                                // confirm path, made when there is no fee notice to
                                                // show.
                                                new Handler(Looper.getMainLooper()).post(() -> {
                                                    if (checkXpayParams(xPayInitResponse)) {
                                                        BusManager.getInstance().post(new OpenXpayOneClickClientEvent(xPayInitResponse));
                                                    } else {
                                                        BusManager.getInstance().post(new OpenXpayFirstPaymentEvent(xPayInitResponse));
                                                    }
                                                });
                                            }
                                        }
                                    } else if (xPayInitResponse.getResult().equalsIgnoreCase("ko")) {
                                        // The server's error code is passed to the dialog with the
                                        // message; closing it returns result code 2 and finishes
                                        // the activity.
                                        new Handler(Looper.getMainLooper()).post(() ->
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(
                                                        activity,
                                                        new Alert.SimpleWithMessage(
                                                                R.string.notice_dialog_title,
                                                                xPayInitResponse.getMessage(),
                                                                R.string.generic_close,
                                                                () -> {
                                                                    activity.setResult(2);
                                                                    activity.finish();
                                                                    return Unit.INSTANCE;
                                                                },
                                                                null, null, xPayInitResponse.getTitle()),
                                                        xPayInitResponse.getErrorCode())
                                        );
                                    }
                                },
                                throwable -> {
                                    // Transport or parsing failures of init show the generic
                                    // recharge error rather than a dialog.
                                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowPaymentErrorRechargeFragment()));
                                }
                        )
        );
    }

    /**
     * Sends one finalize request and settles the head of the pending queue by the outcome;
     * paymentAmount here is already the divided value, while lastXPayFinalizeData keeps the
     * undivided one so the retry divides it again.
     */
    private void callFinalizePayment(long paymentAmount, String orderNum, String paymentType, String contractNumber, String paymentMethodName, String paymentMethodIdentifier){
        // Offline, the head transaction is dropped and the retry counter reset, so a later
        // finalize starts clean; the UI gets a generic recharge error.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            mFinalizePaymentRetryCounter = 0;
            // poll on an empty queue returns null instead of throwing, so this is harmless when
            // nothing is pending.
            mClosedTransactionAmount.poll();
            new Handler(Looper.getMainLooper()).post(() -> {
                BusManager.getInstance().post(new LoadingAnimation(false));
                BusManager.getInstance().post(new GenericRechargeErrorEvent());
            });
            return;
        }
        // The success handler always runs on the main thread, so the queue and counter are touched
        // from that thread for network outcomes.
        disposables.add(
                SmartVendingClient.INSTANCE.finalizeXpayPayments(SmartVendingApplication.appContext, paymentAmount, orderNum, paymentType, contractNumber, paymentMethodName, paymentMethodIdentifier)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> BusManager.getInstance().post(new LoadingAnimation(true)))
                        .doOnTerminate(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .doOnError(throwable -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .subscribe(
                                xPayFinalizePaymentResponse -> {
                                    // On "OK" the head transaction supplies the amount and type
                                    // stored by finalizePayment; the response supplies the payment
                                    // id and the new wallet credit.
                                    if (xPayFinalizePaymentResponse.getResult().equals(OK)) {
                                        // An empty queue means nothing is waiting for this answer,
                                        // so the success is ignored without logging or animation.
                                        if (!mClosedTransactionAmount.isEmpty()) {
                                            XPayTransactionModel xPayTransactionModel = mClosedTransactionAmount.poll();
                                            long amount = xPayTransactionModel.getAmount();
                                            String type = xPayTransactionModel.getTransactionType();
                                            // The stored amount is a whole-unit long, e.g. 12 for
                                            // a 1250 request, and becomes BigDecimal 12 here.
                                            handleApprovedXPayPayment(xPayFinalizePaymentResponse.getPaymentId(), new BigDecimal(amount), type, xPayFinalizePaymentResponse.getWalletCredit());
                                            handleXpayLogAndAnimationEnd(xPayTransactionModel, amount);
                                        }
                                    } else if (checkXPayError(xPayFinalizePaymentResponse.getError().getCode())) {
                                        // The listed gateway codes are handled like a lost
                                        // connection: the head transaction is logged as failed
                                        // with code "NA" and the UI is given its amount and order
                                        // number.
                                        handleXpayConnectionError();
                                    } else if (xPayFinalizePaymentResponse.getError().getCode().equalsIgnoreCase("1010") && xPayFinalizePaymentResponse.getError().getMessage() != null){
                                        // Polled without checking emptiness, which is fine because
                                        // poll returns null on an empty queue.
                                        mClosedTransactionAmount.poll();
                                        new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new PenPaymentErrorAlert(xPayFinalizePaymentResponse.getError().getMessage())));
                                    } else {
                                        // Any other error code logs the gateway's own code against
                                        // the head order number before showing the generic
                                        // card-gateway error.
                                        if (!mClosedTransactionAmount.isEmpty()) {
                                            XPayTransactionModel xPayTransactionModel = mClosedTransactionAmount.poll();
                                            try (Realm realmInstance = Realm.getDefaultInstance()) {
                                                // The Realm opened here is not read; the log and
                                                // post run inside its try block only.
                                                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_ERROR, new OnlinePaymentFinalizeErrorData(xPayTransactionModel.getOrderNum(), "XPAY", xPayFinalizePaymentResponse.getError().getCode()));
                                                new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowXPayErrorInCreditRechargeFragment()));
                                            }
                                        }
                                    }
                                },
                                throwable -> {
                                    // Network or parsing failure: the first failure logs another
                                    // finalize attempt and resends the stored request once; the
                                    // second failure settles the head transaction as a connection
                                    // error.
                                    if (mFinalizePaymentRetryCounter == 0) {
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(lastXPayFinalizeData.orderNum, "XPAY"));
                                        // repeat finalizePayment request 1 time
                                        callFinalizePayment(
                                                lastXPayFinalizeData.getAmount()/100,
                                                lastXPayFinalizeData.getOrderNum(),
                                                lastXPayFinalizeData.getMethodType(),
                                                lastXPayFinalizeData.getPaymentMethodContractNum(),
                                                lastXPayFinalizeData.getPaymentMethodName(),
                                                lastXPayFinalizeData.getPaymentMethodIdentifier()
                                        );
                                        // Incremented after the retry is started; because the
                                        // request is asynchronous, the retry's failure arrives
                                        // later with the counter at 1 and takes the else branch.
                                        mFinalizePaymentRetryCounter++;
                                    }
                                    else {
                                        // Reset so the next transaction gets its own single retry.
                                        mFinalizePaymentRetryCounter = 0;
                                        handleXpayConnectionError();
                                    }
                                }
                        )
        );
    }

    /**
     * Card finalize with a saved method: queues the pending transaction, remembers every argument
     * for one retry, logs the attempt and sends the request, but only when the current wallet's
     * service does not finalize through server notification.
     */
    public void finalizePayment(long paymentAmount, String orderNum, String paymentType, String contractNumber,
                                String paymentMethodName, String paymentMethodIdentifier, Activity activity) {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
            // Integer division keeps whole units and drops the remainder: paymentAmount 1250 gives
            // 12, and 1299 also gives 12.
            XPayTransactionModel pendingTransactionCache = new XPayTransactionModel((paymentAmount / 100), paymentType, orderNum);

            // No current wallet, or a wallet whose service works with notification, makes this
            // call a no-op: nothing is queued, logged or sent.
            if (currentWallet != null && !currentWallet.getWalletRechargeServiceWorksWithNotification()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    BusManager.getInstance().post(new HandleProgressBarInCreditRechargeFragment(true));
                    BusManager.getInstance().post(new LoadingAnimation(true));
                    BusManager.getInstance().post(new SetTextMessageInCreditRechargeFragment());
                });
                // Queued before the request is sent because every outcome handler polls this
                // queue.
                mClosedTransactionAmount.add(pendingTransactionCache);
                // Starting each finalize at 0 gives it a fresh retry allowance, even if an earlier
                // transaction used its retry.
                mFinalizePaymentRetryCounter = 0;
                // Stores the undivided amount; the retry path divides by 100 itself, so it sends
                // the same value as the first attempt.
                lastXPayFinalizeData = new FinalizeDataModel(paymentAmount, orderNum, paymentType, contractNumber, paymentMethodName, paymentMethodIdentifier);
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(orderNum, "XPAY"));
                // Contract number, method name and identifier go to the server unchanged.
                callFinalizePayment(paymentAmount/100, orderNum, paymentType, contractNumber, paymentMethodName, paymentMethodIdentifier);
            }
        }
    }

    /**
     * Same flow as the seven-argument overload, without contract number, method name or
     * identifier; they are stored and sent as null.
     */
    public void finalizePayment(long paymentAmount, String orderNum, String paymentType) {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
            XPayTransactionModel pendingTransactionCache = new XPayTransactionModel((paymentAmount / 100), paymentType, orderNum);

            if (currentWallet !=null && !currentWallet.getWalletRechargeServiceWorksWithNotification()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    BusManager.getInstance().post(new HandleProgressBarInCreditRechargeFragment(true));
                    BusManager.getInstance().post(new LoadingAnimation(true));
                    BusManager.getInstance().post(new SetTextMessageInCreditRechargeFragment());
                });
                mClosedTransactionAmount.add(pendingTransactionCache);
                mFinalizePaymentRetryCounter = 0;
                lastXPayFinalizeData = new FinalizeDataModel(paymentAmount, orderNum, paymentType, null, null, null);
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(orderNum, "XPAY"));
                callFinalizePayment(paymentAmount/100, orderNum, paymentType, null, null, null);
            }
        }
    }

    /**
     * Satispay variant of the same queued finalize flow, gated by the same wallet notification
     * flag.
     */
    public void finalizePaymentForSatispay(long paymentAmount, String orderNum, String paymentType) {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
            XPayTransactionModel pendingTransactionCache = new XPayTransactionModel((paymentAmount / 100), paymentType, orderNum);

            if (currentWallet !=null && !currentWallet.getWalletRechargeServiceWorksWithNotification()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    BusManager.getInstance().post(new HandleProgressBarInCreditRechargeFragment(true));
                    BusManager.getInstance().post(new LoadingAnimation(true));
                    BusManager.getInstance().post(new SetTextMessageInCreditRechargeFragment());
                });
                // Logs and sends SATISPAY as the method name on the first attempt.
                // lastXPayFinalizeData is stored with SATISPAY as the method name too.
                mClosedTransactionAmount.add(pendingTransactionCache);
                mFinalizePaymentRetryCounter = 0;
                lastXPayFinalizeData = new FinalizeDataModel(paymentAmount, orderNum, paymentType, null, SATISPAY, null);
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(orderNum, SATISPAY));
                callFinalizePayment(paymentAmount/100, orderNum, paymentType, null, SATISPAY, null);
            }
        }
    }

    /**
     * Persists the init response's notification capability on the current wallet, only when that
     * wallet's online recharge service is "XPAY"; the value decides whether the finalizePayment
     * methods run.
     */
    private void updateCurrentWalletXpayNotificationFlag(boolean xpayNotification) {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
            // equals is called on the service value, so a wallet with a null service would throw
            // here rather than skip.
            if (currentWallet != null && currentWallet.getWalletOnlineRechargeService().equals("XPAY")) {
                realmInstance.executeTransaction(realm -> currentWallet.setWalletRechargeServiceWorksWithNotification(xpayNotification));
            }
        }
    }

    /**
     * Called after a successful finalize to log success and payment end, then trigger the recharge
     * success animation.
     */
    private void handleXpayLogAndAnimationEnd(XPayTransactionModel xPayTransactionModel, Long amount) {
        try (Realm realmInstance = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_SUCCESS, new OnlinePaymentFinalizeSuccessData(xPayTransactionModel.getOrderNum(), "XPAY"));
            // Logs the wallet credit stored at this moment next to the transaction amount; this
            // success path passes -1 and an empty string where the error paths pass 0 and "NA".
            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(currentWallet.getWalletBrand(), currentWallet.getWalletCredit().floatValue(), (float) (amount), xPayTransactionModel.getOrderNum(), -1, "", "XPAY"));
        }
        BusManager.getInstance().post(new ShowAnimationRechargeFragment());
    }

    /**
     * True only when all four values are non-null and non-empty; e.g. a response with an empty
     * secret key returns false and goes to the first-payment flow.
     */
    private boolean checkXpayParams(XPayInitResponse xPayInitResponse) {
        return xPayInitResponse.getContractNumber() != null && !xPayInitResponse.getContractNumber().isEmpty() &&
                xPayInitResponse.getApiKey() != null && !xPayInitResponse.getApiKey().isEmpty() &&
                xPayInitResponse.getSecretKey() != null && !xPayInitResponse.getSecretKey().isEmpty() &&
                xPayInitResponse.getOrderNumber() != null && !xPayInitResponse.getOrderNumber().isEmpty();
    }

    /**
     * Membership test over the eight code constants; a null code would throw, so callers rely on
     * the server always filling the error code on a non-OK result.
     */
    private boolean checkXPayError(String code) {
        return code.equals(AMOUNT_CODE_ERROR) ||
                code.equals(JSON_FIELD_ERROR) ||
                code.equals(MAC_ERROR) ||
                code.equals(JSON_WITHOUT_MAC_ERROR) ||
                code.equals(TIMEOUT_ERROR) ||
                code.equals(ALIAS_ERROR) ||
                code.equals(GENERIC_ERROR) ||
                code.equals(INTERNAL_ERROR);
    }

    /**
     * Settles the head pending transaction as failed: logs finalize error and payment end, then
     * hands amount and order number to the recharge screen so it can show a payment HTTP error.
     */
    private void handleXpayConnectionError() {
        if (!mClosedTransactionAmount.isEmpty()) {
            // Only the head is removed; other queued transactions keep waiting for their own
            // answers.
            XPayTransactionModel xPayTransactionModel = mClosedTransactionAmount.poll();
            Long amount = xPayTransactionModel.getAmount();
            String orderNum = xPayTransactionModel.getOrderNum();
            try (Realm realmInstance = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_ERROR, new OnlinePaymentFinalizeErrorData(xPayTransactionModel.getOrderNum(), "XPAY", "NA"));
                // The current wallet is dereferenced here, so it must exist while a transaction is
                // pending.
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(currentWallet.getWalletBrand(), currentWallet.getWalletCredit().floatValue(), (float) (amount), xPayTransactionModel.getOrderNum(), 0, "NA", "XPAY"));

                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The amount passed is the whole-unit value stored at queue time.
                mainHandler.post(() -> BusManager.getInstance().post(new ShowXPayHTTPErrorInCreditRechargeFragment(amount, orderNum)));
            }
        }
    }

    /**
     * Maps a gateway card type to the local transaction type: "paypal" in any letter case gives
     * the PayPal recharge type, and every other non-null value, including an empty string, gives
     * the credit-card type.
     */
    public static TypeTransaction convertToLocalTransactionType(String cardType){
        if (cardType.equalsIgnoreCase("paypal")){
            return TypeTransaction.XPAY_PAYPAL_RECHARGE;
        }else{
            return TypeTransaction.XPAY_CREDIT_CARD_RECHARGE;
        }
    }

    public BigDecimal getmCreditSelected() {
        return mCreditSelected;
    }

    public void setmCreditSelected(BigDecimal mCreditSelected) {
        this.mCreditSelected = mCreditSelected;
    }

    /**
     * Stores the approved top-up through UserDAO with the server payment id, the amount, the card
     * type and the new wallet credit returned by finalize.
     */
    private void handleApprovedXPayPayment(String paymentId, BigDecimal amount, String cardType, Double newCredit) {
        UserDAO.insertNexiTransaction(mContext, amount, paymentId, cardType, newCredit);
    }

    /**
     * Picks the identifier shown for a saved method from the gateway response: the "mail" extra
     * for PayPal brands, the "pan" extra otherwise, and null when no brand is given.
     */
    public String getPaymentMethodsIdentifierFromXpay(ApiFrontOfficeQPResponse model) {
        if (model.getBrand() != null) {
            // Brand is compared case-insensitively with the PAYPAL field, so changing that field
            // changes the match.
            if (model.getBrand().equalsIgnoreCase(PAYPAL)) {
                return (String)model.getExtraParameters().get("mail");
            }
            return (String)model.getExtraParameters().get("pan");
        } else
            return null;
    }

    /**
     * Builds the gateway front-office request; the extra keys set below depend on whether a
     * contract number is present, whether this is a wallet recharge, and which optional values are
     * non-null.
     */
    public ApiFrontOfficeQPRequest createApiFrontOfficeQPRequest(
            String orderNumber, String xPayAlias, String contractNumber, BigDecimal amount,
            boolean walletRecharge, String serviceName, boolean urlPost, String selectedCard, String timeout
    ) throws UnsupportedEncodingException, MacException {

        // The amount goes to the gateway in cents with EUR fixed. 12.50 becomes 1250, and any
        // fraction of a cent is cut off by longValue.
        ApiFrontOfficeQPRequest apiFrontOfficeQPRequest =
                new ApiFrontOfficeQPRequest(orderNumber, xPayAlias, "EUR", amount.movePointRight(2).longValue());

        // Without a contract number no request type, service type or contract key is added.
        if (contractNumber != null) {
            // Wallet recharges and other payments differ only in the request-type value, "PP"
            // against "PR"; service type and contract number are the same in both.
            if (walletRecharge) {
                apiFrontOfficeQPRequest.addExtraKey("tipo_richiesta", "PP");
                apiFrontOfficeQPRequest.addExtraKey("tipo_servizio", "paga_oc3d");
                apiFrontOfficeQPRequest.addExtraKey("num_contratto", contractNumber);
            } else {
                apiFrontOfficeQPRequest.addExtraKey("tipo_richiesta", "PR");
                apiFrontOfficeQPRequest.addExtraKey("tipo_servizio", "paga_oc3d");
                apiFrontOfficeQPRequest.addExtraKey("num_contratto", contractNumber);
            }
        }

        // Added on every request, whatever the other arguments.
        apiFrontOfficeQPRequest.addExtraKey("TCONTAB","C");

        // The server base comes from the "vending.server" system property, with a built-in default
        // when it is unset, followed by a slash and the service name.
        String urlPostToPass = System.getProperty("vending.server", "https://vendingapp.vendor.example:443") + "/" + serviceName;
        // The URL string is always built, but it is only attached when a service name is given and
        // urlPost is true.
        if (serviceName!=null && urlPost) {
            apiFrontOfficeQPRequest.addExtraKey("urlpost", urlPostToPass);
        }

        // Selected card and timeout are optional; null leaves the key out of the request entirely.
        if (selectedCard != null){
            apiFrontOfficeQPRequest.addExtraKey("selectedcard", selectedCard);
        }

        if (timeout != null){
            apiFrontOfficeQPRequest.addExtraKey("xpayTimeout", timeout);
        }
        return apiFrontOfficeQPRequest;
    }

    /**
     * Deletes a saved one-click method on the server by its contract number, for the current user
     * and the wallet brand of the logged user.
     */
    public void deleteOneClickPayment(PaymentMethodXpay selectedItem) {
        SmartVendingClient.INSTANCE.deleteXpayOneClick(mContext,
                        UserDAO.getUserId(),
                        MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId()),
                        selectedItem.getContractNumber()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                  ()     -> {
                      // the recharge screen asks for the list again, without the deleted card
                      BusManager.getInstance().post(new GetXPayMethod(mCreditSelected));
                  },
                  (error) -> {
                      // The request is not added to disposables.
                      HttpErrorManager.INSTANCE.handleHttpError(error, mContext);
                  }
                );
    }

    /**
     * Called by the event bus for every Volley failure posted while this instance is registered;
     * no state changes.
     */
    @Subscribe
    public void onHttpErrorResponse(VolleyRequestFailed failed) {
        // do nothing
    }

    /**
     * Same for Volley success events; nothing is done with them.
     */
    @Subscribe
    public void onHttpSuccessResponse(VolleyRequestSuccess success) {
        // do nothing
    }

/* GPAY payment services */
    public void callXpayInitForGpay(String cardId, Activity activity, String cardBrand){
        // Google Pay variant of the init call: on "ok" with complete gateway keys it starts the
        // Google Pay flow, and on any other result it shows the server message and finishes the
        // activity.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    activity,
                    R.string.generic_something_went_wrong_error,
                    activity.getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        callXpayInitForGpay(cardId, activity, cardBrand);
                        return Unit.INSTANCE;
                    },
                    null, null, null, null);
            return;
        }
        // Uses the same init endpoint and null third argument as the card flow.
        disposables.add(
                SmartVendingClient.INSTANCE.initXpayPayment(activity, cardId, null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> BusManager.getInstance().post(new LoadingAnimation(true)))
                        .doOnTerminate(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .doOnError(throwable -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .subscribe(
                                xPayInitResponse -> {
                                    // Here the result is matched case-sensitively, so "OK" in
                                    // capitals takes the error branch.
                                    if (xPayInitResponse.getResult().equals("ok")) {
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            // When any gateway key is missing nothing is posted,
                                            // and the user stays on the current screen with no
                                            // message.
                                            if (checkXpayParams(xPayInitResponse)) {
                                                BusManager.getInstance().post(new StartGpayPaymentProcessEvent(xPayInitResponse));
                                            }
                                        });
                                    } else {
                                        // Any result other than "ok", including "ko", lands here;
                                        // the error code is shown with the message.
                                        new Handler(Looper.getMainLooper()).post(() ->
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(
                                                        activity,
                                                        new Alert.SimpleWithMessage(
                                                                R.string.notice_dialog_title,
                                                                xPayInitResponse.getMessage(),
                                                                R.string.generic_close,
                                                                () -> {
                                                                    // Unlike the card flow, no result code is set before
                                                                    // finishing.
                                                                    activity.finish();
                                                                    return Unit.INSTANCE;
                                                                },
                                                                null, null, xPayInitResponse.getTitle()),
                                                        xPayInitResponse.getErrorCode())
                                        );
                                    }
                                },
                                throwable -> {
                                    // Transport failures show the generic recharge error.
                                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowPaymentErrorRechargeFragment()));
                                }
                        )
        );
    }

/* SATISPAY payment services */

    public void callSatispayInit(Integer amount, Activity activity){
        // Opens a Satispay payment for the given amount, logs the payment begin under the returned
        // payment id, then starts the Satispay flow; other results show the server message and
        // finish the activity.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    activity,
                    R.string.generic_something_went_wrong_error,
                    activity.getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        callSatispayInit(amount, activity);
                        return Unit.INSTANCE;
                    },
                    null, null, null, null);
            return;
        }
        // The SATISPAY field is sent as the method name with the amount.
        disposables.add(
                SmartVendingClient.INSTANCE.satispayInit(activity, amount, SATISPAY)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> BusManager.getInstance().post(new LoadingAnimation(true)))
                        .doOnTerminate(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .doOnError(throwable -> BusManager.getInstance().post(new LoadingAnimation(false)))
                        .subscribe(
                                satispayInitResponse -> {
                                    // Case-sensitive match, as in the Google Pay flow.
                                    if (satispayInitResponse.getResult().equals("ok")) {
                                        try (Realm realmInstance = Realm.getDefaultInstance()) {
                                            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
                                            // Needs a current wallet and mCreditSelected set
                                            // earlier, since both are dereferenced for the log.
                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_BEGIN, new OnlinePaymentBeginData(UserWalletDAO.getCurrentWalletBrand(), currentWallet.getWalletCredit().floatValue(), mCreditSelected.floatValue(), satispayInitResponse.getPaymentId(), SATISPAY));
                                        }
                                        // The payment id returned here is the value
                                        // callSatispayFinalize later expects.
                                        new Handler(Looper.getMainLooper()).post(() -> {
                                            BusManager.getInstance().post(new StartSatispayPaymentProcessEvent(satispayInitResponse));
                                        });
                                    } else {
                                        // The dialog's close action finishes the activity without
                                        // a result code.
                                        new Handler(Looper.getMainLooper()).post(() ->
                                                AlertDialogManager.INSTANCE.showNewAlertDialog(
                                                        activity,
                                                        new Alert.SimpleWithMessage(
                                                                R.string.notice_dialog_title,
                                                                satispayInitResponse.getMessage(),
                                                                R.string.generic_close,
                                                                () -> {
                                                                    activity.finish();
                                                                    return Unit.INSTANCE;
                                                                },
                                                                null, null, satispayInitResponse.getTitle()),
                                                        satispayInitResponse.getErrorCode())
                                        );
                                    }
                                },
                                throwable -> {
                                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowPaymentErrorRechargeFragment()));
                                }
                        )
        );
    }

    /**
     * Confirms a Satispay payment with the server by payment id; on success it updates the cached
     * wallet credit and plays the success animation, otherwise it logs the failure and shows an
     * error.
     */
    public void callSatispayFinalize(Activity activity, Context context, String paymentId, Float amount){
        // Logged before the connectivity check, so each retry from the offline dialog logs another
        // finalize attempt.
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE, new OnlinePaymentFinalizeData(paymentId, SATISPAY));
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    activity,
                    R.string.generic_something_went_wrong_error,
                    activity.getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        callSatispayFinalize(activity, context, paymentId, amount);
                        return Unit.INSTANCE;
                    },
                    null, null, null, null);
            return;
        }
        disposables.add(
                SmartVendingClient.INSTANCE.satispayFinalize(context, paymentId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> BusManager.getInstance().post(new LoadingAnimation(true)))
                    .doOnTerminate(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                    .doOnError(throwable -> BusManager.getInstance().post(new LoadingAnimation(false)))
                    .subscribe(
                            satispayFinalizeResponse -> {
                                // Success is "ok" in lowercase, case-sensitive.
                                if (satispayFinalizeResponse.getResult().equals("ok")) {
                                    try (Realm realmInstance = Realm.getDefaultInstance()) {
                                        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
                                        // Without a current wallet or a returned credit, nothing
                                        // is logged and the local credit is left unchanged, but
                                        // the success animation still plays.
                                        if (currentWallet != null && satispayFinalizeResponse.getWalletCredit() != null) {
                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_SUCCESS, new OnlinePaymentFinalizeSuccessData(paymentId, SATISPAY));
                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(currentWallet.getWalletBrand(), currentWallet.getWalletCredit().floatValue(), amount, paymentId, -1, "", SATISPAY));
                                            /* update local cache with positive credit value */
                                            RealmManager.INSTANCE.updateLocalCredit(satispayFinalizeResponse.getWalletCredit(), System.currentTimeMillis(), realmInstance);
                                        }
                                    }
                                    // Posted directly rather than through a Handler, since the
                                    // subscriber already runs on the main thread.
                                    BusManager.getInstance().post(new ShowAnimationRechargeFragment());
                                } else {
                                    // The failure is logged with the server's error code and end
                                    // state 0 only when a wallet exists; the UI feedback below
                                    // runs either way.
                                    try (Realm realmInstance = Realm.getDefaultInstance()) {
                                        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
                                        if (currentWallet != null)
                                        {
                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_ERROR,
                                                    new OnlinePaymentFinalizeErrorData(paymentId, SATISPAY, satispayFinalizeResponse.getErrorCode()));
                                            EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END,
                                                    new OnlinePaymentEndData(currentWallet.getWalletBrand(), currentWallet.getWalletCredit().floatValue(), amount, paymentId, 0, "", SATISPAY));
                                        }
                                        // A non-empty server message is shown in a full-screen
                                        // dialog with its title and error code; a null or empty
                                        // message falls back to the generic recharge error.
                                        String message = satispayFinalizeResponse.getMessage();
                                        // The dialog close callback does nothing, so the user
                                        // stays on the current screen.
                                        if (message != null && !message.isEmpty())
                                        {
                                            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                                    activity,
                                                    R.string.generic_something_went_wrong_error,
                                                    satispayFinalizeResponse.getMessage(),
                                                    R.string.generic_close,
                                                    () -> Unit.INSTANCE,
                                                    null, null,
                                                    satispayFinalizeResponse.getErrorCode(),
                                                    satispayFinalizeResponse.getTitle());
                                        }
                                        else
                                        {
                                            // Generic error event used when the server gave no
                                            // message to show.
                                            new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowPaymentErrorRechargeFragment()));
                                        }
                                    }
                                }
                            },
                            throwable -> {
                                // Transport failure is logged with code "NA" when a wallet exists,
                                // then shown as the generic recharge error.
                                try (Realm realmInstance = Realm.getDefaultInstance()) {
                                    WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realmInstance);
                                    if (currentWallet != null)
                                    {
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_FINALIZE_ERROR, new OnlinePaymentFinalizeErrorData(paymentId, SATISPAY, "NA"));
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_END, new OnlinePaymentEndData(currentWallet.getWalletBrand(), currentWallet.getWalletCredit().floatValue(), amount, paymentId, 0, "", SATISPAY));
                                    }
                                    new Handler(Looper.getMainLooper()).post(() -> BusManager.getInstance().post(new ShowPaymentErrorRechargeFragment()));
                                }
                            }
                    )
        );
    }
}
