/*
 * Starts an RBK Money top-up: initClientToken stores the amount and calls initRBKMoneyPayment,
 * which asks the backend for a payment session. An "ok" reply posts an OpenRBKClientEvent so the
 * UI can open the RBK client with the result, and a "ko" reply shows a dialog that finishes the
 * activity. A request error shows the generic recharge error and logs an RBK_MONEY_END entry. Each
 * request removes itself from the disposables container when it ends, so the container holds only
 * requests still in flight.
 */
package com.renrafen.vending.manager.payments;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.GenericRechargeErrorEvent;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.eventbus.event.OpenRBKClientEvent;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.RBKMoneyEndData;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.math.BigDecimal;

import kotlin.Unit;

public class RBKMoneyManager {

    private static final String TAG = "RBKMoneyManager";
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile RBKMoneyManager instance;
    /**
     * Amount of the latest request, read by the error log; no method clears it.
     */
    private BigDecimal mCreditSelected;

    /**
     * Holds only in-flight requests, because doFinally and the check after subscribe remove
     * finished ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private RBKMoneyManager() {
        // register a listener (this) to catch the Otto posted event
        BusManager.getInstance().register(this);
    }

    // singleton pattern with double-checked locking
    public static RBKMoneyManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (RBKMoneyManager.class) {
            if (instance == null) {
                // Created under the lock after a second null check, so racing threads share one
                // instance.
                instance = new RBKMoneyManager();
            }
        }
        return instance;
    }

    /**
     * Initiate RBK Money payment.
     */
    public void initClientToken(BigDecimal creditSelected,
                                String currencyCode,
                                Activity activity) {
        // Stored before the request so the error handler can log the requested credit.
        this.mCreditSelected = creditSelected;
        initRBKMoneyPayment(activity, creditSelected, currencyCode);
    }

    /**
     * Initialising RBK payment.
     */
    private void initRBKMoneyPayment(Activity activity,
                                     BigDecimal creditSelected,
                                     String currencyCode) {

        // When offline, no request is made; the loading animation is hidden and the generic error
        // shown on the main thread.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                BusManager.getInstance().post(new LoadingAnimation(false));
                BusManager.getInstance().post(new GenericRechargeErrorEvent());
            });
            return;
        }

        // A one-element array lets the doFinally lambda read the Disposable that is assigned only
        // after subscribe returns. If the request ends before that assignment, request[0] is still
        // null inside doFinally, hence the null check there.
        final Disposable[] request = new Disposable[1];
        request[0] =
                SmartVendingClient.INSTANCE.initRbk(
                        activity,
                        Double.toString(creditSelected.doubleValue()),
                        currencyCode)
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
                        .doFinally(() -> {
                            // Removes the finished request so completed requests do not accumulate
                            // in the container.
                            if (request[0] != null) {
                                disposables.delete(request[0]);
                            }
                        })
                        .subscribe(
                                result -> {
                                    // The result is matched case-insensitively; a value other than
                                    // "ok" or "ko" posts nothing.
                                    if (result.getResult().equalsIgnoreCase("ok")) {
                                        new Handler(Looper.getMainLooper()).post(
                                                () -> BusManager.getInstance().post(new OpenRBKClientEvent(result)));
                                    } else if (result.getResult().equalsIgnoreCase("ko")) {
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
                                    // A request error shows the generic recharge error and is
                                    // logged with the current wallet and the requested credit.
                                    // The loading animation is hidden by the doOnError hook.
                                    BusManager.getInstance().post(new GenericRechargeErrorEvent());
                                    try (Realm realm = Realm.getDefaultInstance()) {
                                        WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                                        // The log entry records the wallet brand and credit, the
                                        // requested amount and a 0 final field.
                                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.RBK_MONEY_END,
                                                new RBKMoneyEndData(
                                                        currentWallet.getWalletBrand(),
                                                        currentWallet.getWalletCredit().floatValue(),
                                                        mCreditSelected.floatValue(),
                                                        0));
                                    }
                                });
        disposables.add(request[0]);
        // Covers a request that ended before request[0] was assigned: its doFinally found null, so
        // it is removed here after being added.
        if (request[0].isDisposed()) {
            disposables.delete(request[0]);
        }


    }
}
