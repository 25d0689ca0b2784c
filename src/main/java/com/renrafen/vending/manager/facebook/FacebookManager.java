/*
 * Connects the app's user data to the Facebook SDK, through one shared instance that with() must
 * create before getInstance() is used. Profile fields from the Graph "me" request are copied into
 * the app's user profile and saved through UserDAO, either at registration or for an existing
 * user, and the second case also posts a bus event so the UI refreshes. Loading the friend list
 * goes from the backend's Facebook status check, through checks of the SDK's current access token
 * against the stored Facebook id, to a "me/friends" request whose entries become ContactInfo
 * objects for a listener. The SDK's current access token and UserDAO's stored Facebook id are the
 * shared state that every check reads.
 */
package com.renrafen.vending.manager.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.UpdateUIAfterFBSync;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.model.dto.ContactInfo;
import com.renrafen.vending.model.dto.LoginFacebookRequest;
import com.renrafen.vending.model.dto.LoginWithOAuth2Response;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.model.dto.UserProfile;
import com.renrafen.vending.model.dto.UserProfileExtendedForEditProfile;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.ui.utils.CircleTransformation;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

    public static final String ID_STRING_CONSTANT = "id";
    public static final String DATA = "data";
    public static final String URL = "url";
    public static final String NAME = "name";
    public static final String PICTURE = "picture";
    /**
     * Error codes passed to onFacebookFriendListError. FB_NOT_CONNECTED means the local user has
     * no Facebook account, and FB_USER_ERROR means the session or the backend check failed.
     */
    public static final String FB_ID_ERROR = "FB_ID_ERROR";
    public static final String FB_USER_ERROR = "FB_USER_ERROR";
    public static final String FB_NOT_CONNECTED = "FB_NOT_CONNECTED";

    private static final String MY_FRIENDS = "me/friends";
    private static final String TAG = "FacebookManager";
    /**
     * Asks for a normal-size picture with redirect(false), aliased as "picture", so each friend
     * entry holds a JSON object picture.data.url rather than an image redirect, which is the shape
     * fbFriendsId reads.
     */
    private static final String meFriendsFields = new String("name,first_name,last_name,picture.type(normal).redirect(false).as("+PICTURE+")");

    /**
     * Holds the single shared instance. Only the first with() call creates it, and later calls
     * keep the first Context.
     */
    private static FacebookManager instance;
    /**
     * Used only as the Context for CircleTransformation when a profile picture is drawn.
     */
    private Context mContext;

    /**
     * Read permissions requested by login(). The "user_friends" permission lets the me/friends
     * request return friends.
     */
    private final String[] readPermissions = {
            "email",
            "public_profile",
            "user_friends"
    };

    private FacebookManager(Context context) {
        mContext = context;

    }

    /**
     * Only the first call has an effect. Later calls with a different Context are ignored, so pass
     * a long-lived Context.
     */
    public static void with(Context context) {
        if (instance == null) {
            instance = new FacebookManager(context);
        }
    }

    /**
     * Throws ExceptionInInitializerError when with() has not been called yet.
     */
    public static FacebookManager getInstance() {
        if (instance == null) {
            throw new ExceptionInInitializerError("Facebook Manager should be initialized first.");
        }

        return instance;
    }

    /**
     * Precondition: the SDK must have a current access token, as isLoggedIn() reports, because the
     * token object is dereferenced directly.
     */
    public static String getCurrentAccessToken(){
        return AccessToken.getCurrentAccessToken().getToken();
    }

    /**
     * Runs an asynchronous Graph "me" request. The callback receives the JSON object that the two
     * sync methods and the birthday helpers below take as input.
     */
    public void getProfileInfo(GraphRequest.GraphJSONObjectCallback callback) {
        /*make the API call*/
        Bundle parameters = new Bundle();
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                callback
        );
        // redirect(false) makes "picture" a JSON object with data.url, which is the path the sync
        // methods read for profileImgLink.
        parameters.putString("fields", "first_name,last_name,gender,birthday,email,hometown,picture.type(large).redirect(false).as(picture)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Checks only that the "email" key is present and does not look at its value. A null object
     * gives false.
     */
    public boolean checkEmailFromFB (JSONObject object) {
        if (object != null && object.has("email")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Converts Facebook's month-first birthday to day-first text, so "08/25/1990" becomes
     * "25/08/1990". A missing key or an unparseable value gives an empty string.
     */
    public String getBirthDayFromFBObject(JSONObject object) {
        SimpleDateFormat standardFormat = new SimpleDateFormat("MM/dd/yyyy");
        String result = "";

        if (object != null && object.has("birthday")) {
            Date birthday = null;
            try {
                birthday = standardFormat.parse(object.getString("birthday"));
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (birthday != null) {
                result = new SimpleDateFormat("dd/MM/yyyy").format(birthday);
            }
        }

        return result;
    }

    /**
     * Tries month-first parsing, and only if that throws does it try day-first, so "12/25/1990"
     * parses on the first attempt. Returns null when the object or key is absent or neither format
     * parses.
     */
    public Date getBirthDayDateFromFBObject(JSONObject object) {
        SimpleDateFormat standardFormat = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date result = null;

        if (object != null && object.has("birthday")) {
            try {
                result = standardFormat.parse(object.getString("birthday"));
                return result;
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
                try{
                    result = dateFormat.parse(object.getString("birthday"));
                    return result;
                } catch (ParseException | JSONException p){
                    e.printStackTrace();
                }

            }
        }

        return result;
    }

    /**
     * Fills the user profile carried by the registration response from the Facebook JSON and then
     * persists it, along with the response's tokens, through UserDAO.saveUserFBFirstLoginData.
     * loginRequestResponse and its profile must be non-null. A JSONException stops the method
     * before the save, but setters already called keep their values.
     */
    public void syncProfileInfoOnDBfromRegistration(JSONObject object, LoginWithOAuth2Response loginRequestResponse, String fbID, String countryCode, UserPrivacyAndTermsModel userPrivacyAndTermsModel, String deviceID) {

        String hometownName = "";
        String firstName = "";
        String surname = "";
        String email = "";
        String gender = "";
        String profileImgLink = "";

        try {
            if (object != null && object.has("first_name")) {
                firstName = object.getString("first_name");
            }
            if (object != null && object.has("last_name")) {
                surname = object.getString("last_name");
            }
            if (object != null && object.has("email")) {
                email = object.getString("email");
            }
            if (object != null && object.has("gender")) {
                gender = object.getString("gender");
            }

            if (object != null && object.has("hometown")) {
                JSONObject ht = object.getJSONObject("hometown");
                if (ht != null && ht.has("name")) {
                    hometownName = ht.getString("name");

                }
            }

            // Each level is checked before descending. If "picture" or "data" is present but is
            // not an object, getJSONObject throws, and the whole sync goes to the catch.
            if (object != null && object.has("picture") && object.getJSONObject("picture") != null && object.getJSONObject("picture").has("data") && object.getJSONObject("picture").getJSONObject("data").has("url")) {
                profileImgLink = object.getJSONObject("picture").getJSONObject("data").getString("url");
            }

            loginRequestResponse.getUserProfile().setFirstName(firstName);
            loginRequestResponse.getUserProfile().setSurname(surname);
            // An empty Facebook email does not overwrite an email the backend profile already
            // holds.
            if(!email.isEmpty()){
                loginRequestResponse.getUserProfile().setEmail(email);
            }
            loginRequestResponse.getUserProfile().setFirstName(firstName);
            loginRequestResponse.getUserProfile().setSurname(surname);
            loginRequestResponse.getUserProfile().setProfileImgLink(profileImgLink);
            loginRequestResponse.getUserProfile().setHasFbAccount(true);
            loginRequestResponse.getUserProfile().setFbId(fbID);
            loginRequestResponse.getUserProfile().setUserPrivacy(userPrivacyAndTermsModel);

            // The sync date is stamped day-first, for example "05/03/2024" for 5 March 2024.
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String lastDateFBSync = sdf.format(date);
            loginRequestResponse.getUserProfile().setLastDateFBSync(lastDateFBSync);
            UserDAO.saveUserFBFirstLoginData(loginRequestResponse.getUserProfile(),
                    countryCode, loginRequestResponse.getAccessToken(), loginRequestResponse.getRefreshToken(),
                    loginRequestResponse.getExpiresIn(), loginRequestResponse.getQrCodeEnabled(), true,
                    loginRequestResponse.getBlacklistVMScan(), deviceID,
                    loginRequestResponse.getAccountDeletionThreshold());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds a fresh profile for an existing user, saves it through UserDAO.updateUserFBData with
     * the entity's stored tokens, and posts UpdateUIAfterFBSync. The profile is returned even when
     * a step fails, and in that case it holds only the fields set before the failure.
     */
    public UserProfile syncProfileInfoOnDB(JSONObject object, UserRealmEntity userEntity, String fbID, String countryCode) {

        UserProfileExtendedForEditProfile profile = new UserProfileExtendedForEditProfile();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

        String hometownName = "";
        String firstName = "";
        String surname = "";
        String email = "";
        String gender = "";
        String profileImgLink = "";
        try {

            if (object != null && object.has("first_name")) {
                firstName = object.getString("first_name");
            }
            if (object != null && object.has("last_name")) {
                surname = object.getString("last_name");
            }
            if (object != null && object.has("email")) {
                email = object.getString("email");
            }
            if (object != null && object.has("gender")) {
                gender = object.getString("gender");
            }
            if (object != null && object.has("hometown")) {
                JSONObject ht = object.getJSONObject("hometown");
                if (ht != null && ht.has("name")) {
                    hometownName = ht.getString("name");
                }
            }

            if (object != null && object.has("picture") && object.getJSONObject("picture") != null && object.getJSONObject("picture").has("data") && object.getJSONObject("picture").getJSONObject("data").has("url")) {
                profileImgLink = object.getJSONObject("picture").getJSONObject("data").getString("url");
            }

            // The entity's user id is parsed as an integer. A non-numeric id throws
            // NumberFormatException, which the Throwable catch absorbs, so neither the save nor
            // the event happens.
            profile.setUserId(Integer.valueOf(userEntity.getUserId()));
            profile.setFirstName(firstName);
            profile.setSurname(surname);
            if (!email.isEmpty()) {
                // The email is not put on the profile. It is kept in shared preferences under
                // "EMAIL_FROM_FB" for later use.
                SharedPreferenceManager.get().save("EMAIL_FROM_FB", email);
            }
            profile.setProfileImgLink(profileImgLink);
            profile.setHasFbAccount(true);
            profile.setFbId(fbID);

            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String lastDateFBSync = sdf.format(date);
            profile.setLastDateFBSync(lastDateFBSync);
            profile.setGiftSettings(userEntity.getHasMicroCreditFunc());

            UserDAO.updateUserFBData(profile, countryCode, userEntity.getAccessToken(), userEntity.getRefreshToken(),
                    userEntity.getExpiresIn(), userEntity.getQrCodeEnabled(),
                    userEntity.getAccountDeletionThreshold());
            // Posted only after the DB update returns, so subscribers see data that is already
            // saved.
            BusManager.getInstance().post(new UpdateUIAfterFBSync(profile));
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Throwable throwable) {

        }

        return profile;
    }

    /**
     * Asynchronous. The Graph callback loads the large picture URL into the given view, and when
     * no URL is found the view is left unchanged.
     */
    public void getProfilePicture(ImageView profilePicture) {
        /*make the API call*/
        Bundle parameters = new Bundle();
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        updateProfilePicture(profilePicture, object);
                    }
                });
        parameters.putString("fields", "picture.type(large).redirect(false).as(picture)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void updateProfilePicture(ImageView profilePicture, JSONObject object){

        try {
            if (object != null) {
                // All three levels must be present, otherwise nothing is loaded. A level that is
                // not an object throws and is reported.
                if (object.has(PICTURE) && object.getJSONObject(PICTURE).has(DATA) && object.getJSONObject(PICTURE).getJSONObject(DATA).has(URL)){
                    String imageUrl = object.getJSONObject(PICTURE).getJSONObject(DATA).getString(URL);

                    // The same placeholder is shown while loading and on failure. The image is
                    // scaled to a 64dp square, center-cropped and made circular.
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(R.drawable.mp_profile_placeholder_img)
                            .error(R.drawable.mp_profile_placeholder_img)
                            .transform(new CircleTransformation(mContext,false))
                            .resizeDimen(R.dimen.sixty_four_dp,R.dimen.sixty_four_dp)
                            .centerCrop()
                            .into(profilePicture);
                }
            }
        } catch (JSONException e) {
            CrashlyticsManager.INSTANCE.reportException(e);
        }
    }

    /**
     * Same test as userIsLoggedWithFacebook(): a current SDK token exists. Its validity and owner
     * are not checked.
     */
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Variant used for contact sync. A non-"ok" backend status, a failed check or a missing local
     * token all fall back to syncOnlyPhoneNumbers(). A token owned by another Facebook user logs
     * out and reports FB_USER_ERROR. With no Facebook account, FB_NOT_CONNECTED is reported
     * without any network call.
     */
    public void getFriendListFromContactsThread(FacebookManagerUserFriendsListener facebookManagerLoginListener, Activity activity) {
        /**
            CARICO LA LISTA DI AMICI DA FB
         **/

        if (UserDAO.getHasFBAccount()) {
            try {
                // The check runs on the IO scheduler, and results come back on the main thread so
                // listener callbacks can touch views. The surrounding catch only covers exceptions
                // thrown while building the subscription.
                SmartVendingClient.INSTANCE.checkFbStatus(activity, UserDAO.getFBId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                result -> {
                                    // The backend must answer "ok" before the SDK token is
                                    // trusted.
                                    if (result.getResult().equals("ok")) {
                                        if(userIsLoggedWithFacebook()) {
                                            if(userLoggedIsCorrect()) {
                                                executeFriendListRequest(facebookManagerLoginListener);
                                            } else {
                                                // Logging out clears the token that belongs to
                                                // another Facebook user, so a later attempt can log
                                                // in with the right account.
                                                LoginManager.getInstance().logOut();
                                                facebookManagerLoginListener.onFacebookFriendListError(FB_USER_ERROR);
                                            }
                                        } else {
                                            facebookManagerLoginListener.syncOnlyPhoneNumbers();
                                        }
                                    } else {
                                        facebookManagerLoginListener.syncOnlyPhoneNumbers();
                                    }

                                }, error -> {
                                    facebookManagerLoginListener.syncOnlyPhoneNumbers();
                                });
            }catch (Exception ex){
                ex.printStackTrace();
            }
        } else {
            facebookManagerLoginListener.onFacebookFriendListError(FB_NOT_CONNECTED);
        }
    }

    /**
     * Variant that prompts for login. A missing local token calls doFacebookLogin() instead of
     * falling back, and a non-"ok" status or a failed check reports FB_USER_ERROR.
     */
    public void getFriendList(FacebookManagerUserFriendsListener facebookManagerLoginListener, Activity activity) {
        /**
            CARICO LA LISTA DI AMICI DA FB
         **/

            if (UserDAO.getHasFBAccount()) {
                try {
                    SmartVendingClient.INSTANCE.checkFbStatus(activity, UserDAO.getFBId())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    result -> {
                                        if (result.getResult().equals("ok")) {
                                            if(userIsLoggedWithFacebook()) {
                                                if(userLoggedIsCorrect()) {
                                                    executeFriendListRequest(facebookManagerLoginListener);
                                                } else {
                                                    LoginManager.getInstance().logOut();
                                                    facebookManagerLoginListener.onFacebookFriendListError(FB_USER_ERROR);
                                                }
                                            } else {
                                                // No SDK session exists yet, so the listener is
                                                // asked to start one, for example through login().
                                                facebookManagerLoginListener.doFacebookLogin();
                                            }
                                        } else {
                                            facebookManagerLoginListener.onFacebookFriendListError(FB_USER_ERROR);
                                        }

                                    }, error -> {
                                        // A failed check is reported as a status other than "ok".
                                        facebookManagerLoginListener.onFacebookFriendListError(FB_USER_ERROR);
                                    });
                }catch (Exception ex){
                    ex.printStackTrace();
                }
        } else {
                facebookManagerLoginListener.onFacebookFriendListError(FB_NOT_CONNECTED);
            }
    }

    /**
     * Starts the SDK login flow with the permissions above. The result comes back through the SDK,
     * not from this method.
     */
    public void login(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(readPermissions));
    }

    /**
     * Chains the friends request and fbFriendsId. A response with no data array gives an empty
     * list, and it is passed to onFacebookFriendListSuccess all the same.
     */
    private void executeFriendListRequest(FacebookManagerUserFriendsListener fManagerLoginListener){
        FacebookManager.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray objects, GraphResponse response) {
                        ArrayList<ContactInfo> idList = FacebookManager.fbFriendsId(objects);
                        fManagerLoginListener.onFacebookFriendListSuccess(idList);
                    }
                }
        ).executeAsync();
    }

    /**
     * Builds, but does not run, a request for the token owner's friends. Callers must call
     * executeAsync().
     */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphRequest.GraphJSONArrayCallback callback) {

        GraphRequest.Callback graphCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    // On an error response the JSON object can be null. The callback then receives
                    // a null array, which fbFriendsId turns into an empty list.
                    JSONObject result = response.getJSONObject();
                    JSONArray data = result != null ? result.optJSONArray(DATA) : null;
                    callback.onCompleted(data, response);
                }
            }
        };

        Bundle parameters = new Bundle();
        parameters.putString("fields", meFriendsFields);

        // The null HTTP method argument leaves the SDK's default method in place.
        return new GraphRequest(accessToken, MY_FRIENDS, parameters, null, graphCallback);

    }

    /**
     * Keeps only the Facebook id of each friend. Entries missing "id", "name" or picture.data.url
     * are reported and skipped. For example [{id:"1",name:"A",picture:{data:{url:"u"}}},{id:"2"}]
     * gives one contact with fbId "1".
     */
    public static ArrayList<ContactInfo> fbFriendsId(JSONArray objects) {
        ArrayList<ContactInfo> friendList = new ArrayList<>();

        if (objects != null) {
            String idString = null;
            for (int i = 0; i < objects.length(); ++i) {
                try {
                    JSONObject jsonObject = objects.getJSONObject(i);
                    idString = jsonObject.getString(ID_STRING_CONSTANT);
                    // The value is discarded, but the call throws when "name" is absent, which
                    // makes a name required for an entry to be kept.
                    jsonObject.getString(NAME);
                    String pictureURL = jsonObject.getJSONObject(PICTURE)
                            .getJSONObject(DATA)
                            .getString(URL);
                    ContactInfo localFriend = new ContactInfo();
                    localFriend.setFbId(idString);
                    friendList.add(localFriend);
                } catch (JSONException e) {
                    // Reporting per entry lets the loop continue with the remaining friends.
                    CrashlyticsManager.INSTANCE.reportException(e);
                }
            }
        }

        return friendList;
    }

    public boolean userIsLoggedWithFacebook(){
        return (AccessToken.getCurrentAccessToken() != null);
    }

    /**
     * True only when the SDK session belongs to the Facebook id stored for the app user. Any other
     * id, or no token, gives false.
     */
    public boolean userLoggedIsCorrect(){
        if(AccessToken.getCurrentAccessToken() != null &&
                AccessToken.getCurrentAccessToken().getUserId().equals(UserDAO.getFBId())) {
            return true;
        }
        return false;
    }

    /**
     * Receives the outcome of getFriendList and getFriendListFromContactsThread. Exactly one
     * method is called per request, and calls from the status check arrive on the main thread.
     */
    public interface FacebookManagerUserFriendsListener {
        void onFacebookFriendListSuccess(ArrayList<ContactInfo> friendsList);
        void onFacebookFriendListError(String errorMsg);
        void doFacebookLogin();
        void syncOnlyPhoneNumbers();
    }

    /**
     * Callbacks for a Facebook login attempt: success with the request model to send, an error
     * message, or cancellation by the user.
     */
    public interface FacebookManagerLoginListener {
        void onFacebookLoginSuccess(LoginFacebookRequest loginFacebookModel);
        void onFacebookLoginError(String errorMsg);

        void onFacebookLoginCanceled();
    }

}
