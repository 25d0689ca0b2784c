package com.renrafen.vending.manager.payments;

import android.app.Activity;
import android.content.Context;

import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.eventbus.event.OpenBrainTreePaymentEvent;
import com.renrafen.vending.manager.eventbus.event.ShowAnimationRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowBraintreeErrorInClientTokenRechargeFragment;
import com.renrafen.vending.manager.eventbus.event.ShowBraintreeErrorInCreditRechargeFragment;
import com.renrafen.vending.model.type.TypePayment;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.util.network.SmartVendingClient;

import java.math.BigDecimal;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

/**
 * Braintree recharges: the client token the drop-in needs, fetched from the server, and the
 * payment nonce the drop-in returns, sent to the server, which charges it and credits the wallet.
 */
public class BraintreeManager {

    private static BraintreeManager instance;
    private final Context mContext;
    private String mBraintreeClientToken;

    private BraintreeManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BraintreeManager getInstance(Context context) {
        if (instance == null) instance = new BraintreeManager(context);
        return instance;
    }

    public String getmBraintreeClientToken() {
        return mBraintreeClientToken;
    }

    /** Fetches the client token ahead of the payment. */
    public void startDropInRequest(Activity activity) {
        SmartVendingClient.INSTANCE.getBraintreeClientToken(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> mBraintreeClientToken = response.getClientToken(), CrashlyticsManager.INSTANCE::reportException);
    }

    /** With the client token in hand the payment of this credit opens; without, the error is shown. */
    public void initClientToken(BigDecimal credit, Activity activity) {
        SmartVendingClient.INSTANCE.getBraintreeClientToken(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    mBraintreeClientToken = response.getClientToken();
                    BusManager.getInstance().post(mBraintreeClientToken != null
                            ? new OpenBrainTreePaymentEvent(credit) : new ShowBraintreeErrorInClientTokenRechargeFragment());
                }, error -> BusManager.getInstance().post(new ShowBraintreeErrorInClientTokenRechargeFragment()));
    }

    /** The server charges the nonce; the wallet takes the credit it reports. */
    public void sendNonceToServer(int amount, String nonce, String paymentMethodType, Activity activity) {
        SmartVendingClient.INSTANCE.sendBraintreeNonceToServer(activity, amount, nonce, paymentMethodType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> BusManager.getInstance().post(new LoadingAnimation(true)))
                .doFinally(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                .subscribe(response -> {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        RealmManager.INSTANCE.updateLocalCredit(response.getWalletCredit(), System.currentTimeMillis(), realm);
                    }
                    BusManager.getInstance().post(new ShowAnimationRechargeFragment());
                }, error -> BusManager.getInstance().post(new ShowBraintreeErrorInCreditRechargeFragment()));
    }

    /**
     * The payment method as the server names it (TypePayment): PayPal and Google Pay by name, any
     * card brand as CREDIT_CARD. Null stays null.
     */
    public static String convertToServerTransactionType(String paymentMethodType) {
        if (paymentMethodType == null) {
            return null;
        }
        String type = paymentMethodType.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        if (type.equals("PAYPAL")) {
            return TypePayment.PAYPAL.name();
        } else if (type.equals("GOOGLEPAY")) {
            return TypePayment.GOOGLE_PAY.name();
        }
        return TypePayment.CREDIT_CARD.name();
    }
}
