package com.renrafen.vending.manager.network.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renrafen.vending.R;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.NfcManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.network.http.core.OnRefreshTokenListener;
import com.renrafen.vending.manager.network.http.core.OttoErrorListener;
import com.renrafen.vending.manager.network.http.core.OttoLoginErrorListener;
import com.renrafen.vending.manager.network.http.core.OttoLoginSuccessListener;
import com.renrafen.vending.manager.network.http.core.OttoRefreshErrorListener;
import com.renrafen.vending.manager.network.http.core.OttoRefreshSuccessListener;
import com.renrafen.vending.manager.network.http.core.OttoSuccessListener;
import com.renrafen.vending.manager.network.http.messages.OAuthRequestFailed;
import com.renrafen.vending.manager.network.http.messages.OAuthRequestSuccess;
import com.renrafen.vending.model.dto.CatalogProductsResponse;
import com.renrafen.vending.model.dto.EcommDetailResponse;
import com.renrafen.vending.model.dto.LoginWithOAuth2Response;
import com.renrafen.vending.model.dto.RefreshOAuth2Response;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.dao.NotificationsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.network.RequestHelper;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.network.SmartVendingService;
import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import login_activity.LoginActivity;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Volley side of the server access: the automatic login with OAuth2 (the password grant on the
 * same route OAuthApi uses), the token refresh the error listeners ask for, the logout variants, the
 * shop's catalogue and product pages, and the request queue. Answers reach the subscribers as bus events posted by the Otto listeners,
 * tagged with the id each request method returns.
 */
public class HttpManager {

    private static final String BASE_URL = System.getProperty("vending.server", "https://api.service.example:443");
    private static final String CLIENT = "restapp";
    private static final String APP_SERVICE = "/smart-vending-webapp/rest/oauth2/app-service/";
    /** The extras the login screen reads. */
    private static final String SERVICE_UNAVAILABLE_EXTRA = "SERVICE_UNAVAILABLE_EXTRA";
    private static final String SSL_CERTIFICATE_ERROR = "SSL_CERTIFICATE_ERROR";

    private static HttpManager instance;

    private final AtomicInteger requestIds = new AtomicInteger();
    private final RequestManager requestManager = new RequestManager();
    private RequestQueue requestQueue;
    /** The context registered last (an activity), else the application's. */
    private Context context;

    private HttpManager() {
        BusManager.getInstance().register(this);
    }

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /** The same instance: it works with the registered context, else the application's. */
    public static HttpManager getInstance(Context context) {
        return getInstance();
    }

    /** The given context is used for toasts and the login screen until it is unregistered. */
    public void registerHttpManager(Context context) {
        this.context = context;
    }

    public void unregisterHttpManager(Context context) {
        if (this.context == context) {
            this.context = null;
        }
    }

    public RequestManager doRequest() {
        return requestManager;
    }

    private Context context() {
        return context != null ? context : SmartVendingApplication.appContext;
    }

    private synchronized RequestQueue queue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(SmartVendingApplication.appContext);
        }
        return requestQueue;
    }

    private Uri.Builder tokenUrl() {
        return Uri.parse(BASE_URL + "/oauth/token").buildUpon()
                .appendQueryParameter("client_id", CLIENT)
                .appendQueryParameter("client_secret", CLIENT)
                .appendQueryParameter("scope", SmartVendingService.AUTH_SCOPE);
    }

    @Subscribe
    public void onRefreshTokenResponse(OAuthRequestSuccess<?> success) {
        if (success.response instanceof RefreshOAuth2Response) {
            RefreshOAuth2Response response = (RefreshOAuth2Response) success.response;
            UserDAO.updateOAuthAccessTokens(response.getAccessToken(), response.getExpiresIn());
        }
    }

    /** A refresh token the server no longer accepts ends the session. */
    @Subscribe
    public void onRefreshTokenError(OAuthRequestFailed failed) {
        if (failed.error.networkResponse != null
                && failed.error.networkResponse.statusCode == OttoRefreshErrorListener.ERROR_CODE_REFRESH_EXPIRED) {
            requestManager.doLogoutWithToast(R.string.refresh_expired);
        }
    }

    public class RequestManager implements OnRefreshTokenListener {

        /** Password grant with the stored phone number and PIN; returns the request id. */
        public int loginWithOAuth2(String mobile, String pin, Boolean firstLogin, Boolean autoLogin,
                                   WalletRealmEntity wallet, Double deltaCreditNotSent, String isoCode) {
            return login(mobile, pin, firstLogin, autoLogin, wallet, deltaCreditNotSent, isoCode);
        }

        /** Password grant with the Facebook token in place of the phone number. */
        public int loginFBWithOAuth2(String fbAccessToken, Boolean firstLogin, Boolean autoLogin,
                                     WalletRealmEntity wallet, Double deltaCreditNotSent) {
            return login(fbAccessToken, SmartVendingService.FB_PSW, firstLogin, autoLogin, wallet, deltaCreditNotSent, null);
        }

        private int login(String username, String password, Boolean firstLogin, Boolean autoLogin,
                          WalletRealmEntity wallet, Double deltaCreditNotSent, String isoCode) {
            Uri.Builder url = tokenUrl();
            for (Map.Entry<String, String> param : new RequestHelper(context()).composeBaseQueryParam().entrySet()) {
                url.appendQueryParameter(param.getKey(), param.getValue());
            }
            url.appendQueryParameter("username", username)
                    .appendQueryParameter("password", password)
                    .appendQueryParameter("grant_type", SmartVendingService.LOGIN_GRANT)
                    .appendQueryParameter("deviceBrand", Build.BRAND)
                    .appendQueryParameter("deviceModel", Build.MODEL)
                    .appendQueryParameter("clientOsVersion", Build.VERSION.RELEASE)
                    .appendQueryParameter("hasNfc", String.valueOf(new NfcManager(context()).getNfcStatus() != 0))
                    .appendQueryParameter("firstLogin", String.valueOf(firstLogin))
                    .appendQueryParameter("autoLogin", String.valueOf(autoLogin))
                    .appendQueryParameter("skipCheckDeviceId", "false")
                    .appendQueryParameter("walletBrandCode", wallet.getWalletBrand())
                    .appendQueryParameter("walletCredit", String.valueOf(wallet.getWalletCredit()))
                    .appendQueryParameter("deltaCreditNotSent", String.valueOf(deltaCreditNotSent));
            if (isoCode != null) {
                url.appendQueryParameter("countryIsoCode", isoCode);
            }
            int id = requestIds.incrementAndGet();
            queue().add(new GsonRequest<>(Request.Method.POST, url.toString(), LoginWithOAuth2Response.class, null,
                    new OttoLoginSuccessListener<>(BusManager.getInstance(), id),
                    new OttoLoginErrorListener(BusManager.getInstance(), id)));
            return id;
        }

        /** The shop's catalogue for the current wallet (CatalogProductsResponse); returns the request id. */
        public int getCatalogProducts() {
            return getFromAppService("getCatalogProducts", CatalogProductsResponse.class);
        }

        /** The page of a product of the shop's catalogue (EcommDetailResponse); returns the request id. */
        public int getEcommDetail(String productCode) {
            return getFromAppService("getEcommDetail", EcommDetailResponse.class, "productCode", productCode);
        }

        /** A GET on the app service for the logged user's current wallet; the answer comes back on the bus. */
        private <T> int getFromAppService(String method, Class<T> type, String... params) {
            Uri.Builder url = Uri.parse(BASE_URL + APP_SERVICE + method).buildUpon();
            for (Map.Entry<String, String> param : new RequestHelper(context()).composeBaseQueryParamWithUser().entrySet()) {
                url.appendQueryParameter(param.getKey(), param.getValue());
            }
            url.appendQueryParameter("walletBrand", UserWalletDAO.getCurrentWalletBrand())
                    .appendQueryParameter("access_token", UserDAO.getOAuthTokens().get("accessToken"));
            for (int i = 0; i < params.length; i += 2) {
                url.appendQueryParameter(params[i], params[i + 1]);
            }
            int id = requestIds.incrementAndGet();
            queue().add(new GsonRequest<>(url.toString(), type, null,
                    new OttoSuccessListener<>(BusManager.getInstance(), id),
                    new OttoErrorListener(BusManager.getInstance(), id)));
            return id;
        }

        /** A 401: a new access token with the stored refresh token; the answer comes back on the bus. */
        @Override
        public void onRefreshTokenRequest(int requestId) {
            String refreshToken = UserDAO.getOAuthTokens().get("refreshToken");
            if (refreshToken == null) {
                doLogoutWithToast(R.string.refresh_expired);
                return;
            }
            String url = tokenUrl()
                    .appendQueryParameter("refresh_token", refreshToken)
                    .appendQueryParameter("grant_type", SmartVendingService.REFRESH_TOKEN_GRANT)
                    .appendQueryParameter("language", Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT))
                    .toString();
            queue().add(new GsonRequest<>(Request.Method.POST, url, RefreshOAuth2Response.class, null,
                    new OttoRefreshSuccessListener<>(BusManager.getInstance(), requestId),
                    new OttoRefreshErrorListener(BusManager.getInstance(), requestId)));
        }

        @Override
        public void onServiceTemporaryUnavailable() {
            doLogoutForServiceUnavailable();
        }

        /** Ends the session: the user is logged out locally and the login screen opens. */
        public void doLogout(boolean userBanned) {
            logoutUser();
            startLogin("USER_BANNED", userBanned);
        }

        public void doLogoutWithToast(int messageRes) {
            Toast.makeText(context(), messageRes, Toast.LENGTH_LONG).show();
            doLogout(false);
        }

        /** The stored data is from a newer version: the session ends, the caller tells the user. */
        public void doLogoutOnDbDowngrade() {
            logoutUser();
        }

        /** The login screen, which explains the certificate error; the stored user stays. */
        public void doLogoutForCertificateError() {
            startLogin(SSL_CERTIFICATE_ERROR, true);
        }

        /** The login screen with the courtesy message; the stored user stays. */
        public void doLogoutForServiceUnavailable() {
            startLogin(SERVICE_UNAVAILABLE_EXTRA, true);
        }

        /** Sends the events logged before login (no access token needed); sent ones are deleted. */
        public void sendNoAuthenticatedEvent() {
            List<EventModel> events;
            try (Realm realm = Realm.getDefaultInstance()) {
                List<LogRealmEntity> entries = LogDAO.getLogEntries(realm);
                events = EventsLog.INSTANCE.eventModelAdapter(entries);
            }
            if (events.isEmpty()) {
                return;
            }
            SmartVendingClient.INSTANCE.sendLogEvents(context(), events, new NfcManager(context()).getNfcStatus() != 0)
                    .subscribeOn(Schedulers.io())
                    .subscribe(LogDAO::clearTable, error -> LogDAO.retainLast100Logs());
        }

        public void clearQueueCache() {
            queue().getCache().clear();
        }

        private void logoutUser() {
            UserDAO.logoutAllUser();
            NotificationsDAO.clearNotificationsTable();
            queue().cancelAll(request -> true);
        }

        private void startLogin(String extra, boolean value) {
            Intent intent = new Intent(context(), LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(extra, value);
            context().startActivity(intent);
        }
    }
}
