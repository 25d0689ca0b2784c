/*
 * Braintree calls getClientToken when it needs a token to start a payment. The provider then asks
 * the server for one, using the stored user id, the current wallet brand and the stored OAuth
 * access token, and answers Braintree's callback on the main thread. The activity given to the
 * constructor goes with every server call.
 */
package com.renrafen.vending.manager.payments;

import android.app.Activity;

import com.braintreepayments.api.ClientTokenCallback;
import com.braintreepayments.api.ClientTokenProvider;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Hands the Braintree drop-in the client token the server issues for the current wallet. */
public class BrainTreeClientTokenProvider implements ClientTokenProvider {

    private final Activity activity;

    public BrainTreeClientTokenProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void getClientToken(ClientTokenCallback callback) {
        // Each call starts a fresh request, since nothing is cached here. The request runs on the
        // io scheduler and the callback is answered on the main thread.
        SmartVendingClient.INSTANCE.getBtClientToken(activity, UserDAO.getUserId(), UserWalletDAO.getCurrentWalletBrand(),
                        UserDAO.getOAuthTokens().get("accessToken"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A response that carries a null token still fails the callback, so Braintree
                    // is never handed a null token.
                    if (response.getClientToken() != null) callback.onSuccess(response.getClientToken());
                    else callback.onFailure(new IllegalStateException("no client token"));
                }, error -> {
                    CrashlyticsManager.INSTANCE.reportException(error);
                    // onFailure takes an Exception, so a Throwable that is not one, such as an
                    // Error, is wrapped first. It has already been reported to Crashlytics on the
                    // line above.
                    callback.onFailure(error instanceof Exception ? (Exception) error : new Exception(error));
                });
    }
}
