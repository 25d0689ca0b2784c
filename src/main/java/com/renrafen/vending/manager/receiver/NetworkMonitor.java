/*
 * Starts an automatic login whenever a connectivity broadcast does not report lost connectivity,
 * using the stored user and current wallet. A user whose fb pin code is "fb" and who has a
 * Facebook access token logs in through Facebook OAuth2; every other user logs in with mobile and
 * pin. The returned request ids are kept in fields, and the Otto bus handlers act only on success
 * or failure events that carry one of those ids. On success the profile is saved, the privacy
 * terms are checked, and the listener is told to unregister the receiver, so the listener must be
 * set before any login completes.
 */
package com.renrafen.vending.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.network.http.messages.LoginRequestFailed;
import com.renrafen.vending.manager.network.http.messages.LoginRequestSuccess;
import com.renrafen.vending.manager.thread.asynctask.HandleOldTransactionAsyncTask;
import com.renrafen.vending.model.dto.KeystoreValue;
import com.renrafen.vending.model.dto.LoginWithOAuth2Response;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

public class NetworkMonitor extends BroadcastReceiver {

    private final static String TAG = "NetworkMonitor";

    private ReceiverNetworkMonitorListener broadcastReceiverListener;

    private Context mContext;

    /**
     * Holds the request id of the most recent mobile and pin login; the Facebook id below keeps
     * its earlier value when this path runs.
     */
    private int mAutomaticLoginRequestId;
    private int mFbAutomaticLoginRequestId;
    private AsyncTask<Void, Void, Void> handleOldTransactions = new HandleOldTransactionAsyncTask();

    private KeystoreValue mInfo;
    private KeystoreValue mAESKey;

    /**
     * Taken from the successful login's user profile and read right after by
     * checkPrivacyAndTermsUpdate.
     */
    private UserPrivacyAndTermsModel mUserPrivacyAndTermsModel;

    public NetworkMonitor() {
        // Bus registration happens at construction, so the @Subscribe handlers receive events
        // before any broadcast arrives.
        super();
        // register me to the bus
        BusManager.getInstance().register(this);
        // register me to the http manager
        HttpManager.getInstance().registerHttpManager(null);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Kept for the error handler's Toast, which only answers the logins started below.
        mContext = context;
        getPrivacyTermsVersion(intent);
    }

    /**
     * Starts a login rather than reading a version: nothing is fetched here except the user, the
     * wallet and the unsent credit delta, which are passed to the login request.
     */
    private void getPrivacyTermsVersion(final Intent intent) {
        Boolean doAutoLogin = true;
        Boolean loginResponseReceived = false;

        // A missing extra defaults to false, so a broadcast without EXTRA_NO_CONNECTIVITY counts
        // as connected and triggers a login.
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                UserRealmEntity user = UserDAO.getUser(realm);
                WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
                // With no stored user or no current wallet, no request is sent and both id fields
                // keep their old values.
                if (user != null && wallet != null) {
                    Double deltaCreditNotSent = UserDAO.getDeltaCreditNotSent();
                    // The "fb" marker is compared case-insensitively, and the token must be
                    // non-null and non-empty, so an empty token falls through to the mobile and
                    // pin login.
                    if ("fb".equalsIgnoreCase(user.getFbPinCode()) && user.getFbAccessToken() != null && !user.getFbAccessToken().isEmpty()) {
                        mFbAutomaticLoginRequestId = HttpManager.getInstance().doRequest().loginFBWithOAuth2(user.getFbAccessToken(), loginResponseReceived, doAutoLogin, wallet, deltaCreditNotSent);
                    } else {
                        mAutomaticLoginRequestId = HttpManager.getInstance().doRequest().loginWithOAuth2(user.getMobile(), user.getPinCode(), loginResponseReceived, doAutoLogin, wallet, deltaCreditNotSent, user.getIsoCode());
                    }
                }
            } catch (UserNotFoundException e) {
                // The exception is printed and swallowed, so this broadcast ends without a login
                // and without a retry.
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------------------------------------
    // AUTOMATIC LOGIN RESULT
    //--------------------------------------------------------------------------

    @Subscribe
    public void onHttpLoginResponseReceived(final LoginRequestSuccess<?> loginRequestSuccess) {
        // Events for other requests on the shared bus are ignored because their ids match neither
        // stored field.
        if (loginRequestSuccess.requestId == mAutomaticLoginRequestId ||
                loginRequestSuccess.requestId == mFbAutomaticLoginRequestId) {
            // The cast assumes that both login requests deliver a LoginWithOAuth2Response.
            LoginWithOAuth2Response loginWithOAuth2Response = (LoginWithOAuth2Response) loginRequestSuccess.response;
            mUserPrivacyAndTermsModel = loginWithOAuth2Response.getUserProfile().getUserPrivacy();
            // finish to insert user data to db
            UserDAO.updateUserDataAfterAutoLogin(loginWithOAuth2Response);

            // check the terms and conditions and update
            checkPrivacyAndTermsUpdate();

            // The listener is dereferenced without a check, so it must have been set through
            // setReceiverNetworkMonitorListener.
            broadcastReceiverListener.unregisterBroadcastFromTheContext();
        }
    }

    /**
     * A failed login that this instance started and that carries the misaligned-credit code shows
     * the message and logs out.
     */
    @Subscribe
    public void onHttpLoginResponseError(LoginRequestFailed loginRequestFailed) {
        if ((loginRequestFailed.requestId == mAutomaticLoginRequestId ||
                loginRequestFailed.requestId == mFbAutomaticLoginRequestId) && isMisalignedCredit(loginRequestFailed)) {
            // Uses the context saved by the last onReceive, which is the broadcast that started
            // this login.
            Toast.makeText(mContext, R.string.disalignement_credit_message, Toast.LENGTH_LONG).show();
            HttpManager.getInstance().doRequest().doLogout(false);
        }
    }

    private boolean isMisalignedCredit(final LoginRequestFailed loginRequestFailed) {
        // A failure with no error body is never treated as misaligned credit; otherwise the
        // description must equal the enum constant's string form exactly.
        return loginRequestFailed.errorResponse != null
                && ErrorCodes.MISALIGNED_CREDIT.toString().equals(loginRequestFailed.errorResponse.getError_description());
    }

    //--------------------------------------------------------------------------

    private void checkPrivacyAndTermsUpdate() {
        // The listener is notified only when legal content is not yet accepted; an accepted state
        // produces no callback.
        if (!mUserPrivacyAndTermsModel.isLegalContentAccepted()) {
            broadcastReceiverListener.notifyPrivacyTermsChange(mUserPrivacyAndTermsModel);
        }
    }

    /**
     * The success handler calls both methods: unregistering after every matching login, and
     * reporting terms changes only when acceptance is missing.
     */
    public interface ReceiverNetworkMonitorListener {
        void unregisterBroadcastFromTheContext();

        void notifyPrivacyTermsChange(UserPrivacyAndTermsModel mUserPrivacyAndTermsModel);
    }

    public void setReceiverNetworkMonitorListener(ReceiverNetworkMonitorListener broadcastReceiverListener) {
        this.broadcastReceiverListener = broadcastReceiverListener;
    }

}
