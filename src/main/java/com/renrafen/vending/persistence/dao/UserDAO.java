/*
 * Static helpers read and write, through Realm, the stored user rows, the current wallet's credit
 * and free-vend counters, and the logged user's locally stored transactions. Methods without a
 * Realm parameter that touch storage open the default instance in try-with-resources and close it
 * before returning, so they hand back plain values; getUser and getAllLastTransactions use the
 * caller's Realm instead. Writes run inside one Realm transaction each, and updateLoggedUser,
 * updateWallet and insertTransaction write nothing when there is no logged user, no wallet of the
 * brand, or no current wallet. Inserted transactions start with creditSent 0, counted by
 * getDeltaCreditNotSent until the flag becomes 1 and cleanOldTransactions drops them.
 */
package com.renrafen.vending.persistence.dao;

import android.content.Context;
import com.renrafen.vending.manager.analytics.AnalyticsManager;

import com.renrafen.vending.model.dto.LoginWithOAuth2Response;
import com.renrafen.vending.model.dto.UserProfile;
import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;
import com.renrafen.vending.persistence.entity.NotificationRealmEntity;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.entity.clone.UserClone;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.util.exceptions.UserNotFoundException;

import io.realm.Realm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The user logged in on this device (loggedIn true), its session, settings and local transactions.
 * A logout keeps the row, so the last logged user can log in again.
 */
public class UserDAO {

    // ---- the logged user ----

    public static UserRealmEntity getUser(Realm realm) throws UserNotFoundException {
        // Unlike the read helpers below, this returns the live managed row of the caller's Realm,
        // usable only while that Realm stays open; a missing logged user becomes an exception
        // rather than null.
        UserRealmEntity user = RealmManager.INSTANCE.getLoggedUser(realm);
        if (user == null) throw new UserNotFoundException();
        return user;
    }

    public static boolean isUserLoggedIn() {
        // Decided by the id alone, through a fresh Realm read on each call.
        return getLoggedUserId() != null;
    }

    /** The logged user's id, null when nobody is logged in. */
    public static String getLoggedUserId() {
        return readUser(UserRealmEntity::getUserId);
    }

    /** The logged user's id, "" when nobody is logged in. */
    public static String getUserId() {
        String userId = getLoggedUserId();
        // Maps the null of getLoggedUserId to "", so callers never receive null.
        return userId != null ? userId : "";
    }

    public static UserClone getLastLoggedUserClone() {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = RealmManager.INSTANCE.getLastLoggedUser(realm);
            // Copies id, mobile, PIN and ISO code into a UserClone while the Realm is open, so the
            // caller can use them after the try block closes it; no last user gives null.
            return user == null ? null : new UserClone(user.getUserId(), user.getMobile(), user.getPinCode(), user.getIsoCode());
        }
    }

    /** Whether this phone number is the one of the last logged user. */
    public static boolean checkLoggedWithPhoneNumb(String mobile) {
        UserClone lastLoggedUser = getLastLoggedUserClone();
        // Exact, case-sensitive string match; a null number or no last user gives false, and
        // numbers written differently, for example with and without a prefix, do not match.
        return lastLoggedUser != null && mobile != null && mobile.equals(lastLoggedUser.getMobile());
    }

    public static boolean getUserHasBiometricLoginEnabled(String userId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Looks the user up by id whether logged in or not, so the setting can be checked
            // before a login.
            UserRealmEntity user = realm.where(UserRealmEntity.class).equalTo("userId", userId).findFirst();
            // A null flag counts as disabled.
            return user != null && Boolean.TRUE.equals(user.getBiometricLoginEnabled());
        }
    }

    /** The tokens of the logged user under "accessToken" and "refreshToken"; empty when nobody is logged in. */
    public static Map<String, String> getOAuthTokens() {
        Map<String, String> tokens = new HashMap<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = RealmManager.INSTANCE.getLoggedUser(realm);
            // Nobody logged in leaves the map empty; a logged user with a null token still gets
            // the key, mapped to null.
            if (user != null) {
                tokens.put("accessToken", user.getAccessToken());
                tokens.put("refreshToken", user.getRefreshToken());
            }
        }
        return tokens;
    }

    public static Long getExpiresIn() {
        return readUser(UserRealmEntity::getExpiresIn);
    }

    public static boolean getQrCodeEnabled() {
        // Boolean.TRUE.equals turns both a missing user and an unset flag into false.
        return Boolean.TRUE.equals(readUser(UserRealmEntity::getQrCodeEnabled));
    }

    public static boolean getHasFBAccount() {
        return Boolean.TRUE.equals(readUser(UserRealmEntity::getHasFbAccount));
    }

    public static String getFBId() {
        return readUser(UserRealmEntity::getFbId);
    }

    /** The gift setting of the profile: "N" when the user does not send credit to others. */
    public static String hasMicroCreditFunctionality() {
        return readUser(UserRealmEntity::getHasMicroCreditFunc);
    }

    public static Integer getVendOffline() {
        return readUser(UserRealmEntity::getVendOffline);
    }

    /** 0 disconnect after a purchase, 1 stay connected, 2 ask every time. */
    public static Integer getConnectionSetting() {
        return readUser(UserRealmEntity::getConnectionSetting);
    }

    /** The lowest log priority reported for the user; without one, info (4). */
    public static int getMinLogPriority() {
        Integer priority = readUser(UserRealmEntity::getMinLogPriority);
        // Both a missing user and a null setting fall back to the default.
        return priority != null ? priority : android.util.Log.INFO;
    }

    /** The date (epoch milliseconds) the account is to be deleted, null when none is pending. */
    public static String getDeleteAccountDate() {
        return readUser(UserRealmEntity::getDeleteAccountDate);
    }

    /** The logged user's CREDIT notifications not yet accepted or seen. */
    public static int getNewCreditNotificationsNum() {
        try (Realm realm = Realm.getDefaultInstance()) {
            int count = 0;
            // Walks every notification of the logged user and counts those whose type is exactly
            // "CREDIT" and whose status equals NotificationsDAO.NEW; the comparisons put the
            // constant first, so rows with null fields simply do not count.
            for (NotificationRealmEntity notification : RealmManager.INSTANCE.getLoggedUserNotifications(realm))
                if ("CREDIT".equals(notification.getType()) && NotificationsDAO.NEW.equals(notification.getStatus())) count++;
            return count;
        }
    }

    /**
     * Opens and closes a Realm per call and applies the getter while it is open, so only a value
     * read from the row, never the row itself, leaves the method; each call sees its own state, so
     * two calls in a row may disagree if another thread writes between them.
     */
    private static <T> T readUser(Function<UserRealmEntity, T> field) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = RealmManager.INSTANCE.getLoggedUser(realm);
            return user != null ? field.apply(user) : null;
        }
    }

    // ---- login and session ----

    /** Stores the user who logged in with phone number and PIN as the logged user. */
    public static void saveUserFirstLoginData(UserProfile userProfile, String pinCode, String accessToken, String refreshToken,
                                              Long expiresIn, Boolean qrCodeEnabled, Integer accountDeletionThreshold) {
        // The PIN is written before the session fields, both inside the single transaction that
        // saveLoggedUser opens.
        saveLoggedUser(userProfile, user -> {
            user.setPinCode(pinCode);
            setSession(user, accessToken, refreshToken, expiresIn, qrCodeEnabled, accountDeletionThreshold);
        });
    }

    /**
     * Stores the user who logged in with Facebook as the logged user: the PIN is "fb" and the
     * Facebook token logs in again.
     */
    public static void saveUserFBFirstLoginData(UserProfile userProfile, String fbAccessToken, String accessToken, String refreshToken,
                                                Long expiresIn, Boolean qrCodeEnabled, boolean fromRegistration,
                                                Boolean blacklistVMScan, String deviceId, Integer accountDeletionThreshold) {
        saveLoggedUser(userProfile, user -> {
            // The literal "fb" goes into the Facebook PIN field, while the phone PIN field keeps
            // whatever was stored.
            user.setFbPinCode("fb");
            user.setFbAccessToken(fbAccessToken);
            setSession(user, accessToken, refreshToken, expiresIn, qrCodeEnabled, accountDeletionThreshold);
        });
    }

    private static void saveLoggedUser(UserProfile userProfile, Consumer<UserRealmEntity> session) {
        // Turns the profile's id into the String key the user rows are stored and looked up under.
        String userId = String.valueOf(userProfile.getUserId());
        try (Realm realm = Realm.getDefaultInstance()) {
            // All steps run in one synchronous transaction, so no reader sees the old user logged
            // out without the new one logged in.
            realm.executeTransaction(r -> {
                // Clears the flag on every logged row first and sets it on this user afterwards,
                // so after the commit this user is the only row with loggedIn true.
                for (UserRealmEntity other : r.where(UserRealmEntity.class).equalTo("loggedIn", true).findAll())
                    other.setLoggedIn(false);
                UserRealmEntity user = r.where(UserRealmEntity.class).equalTo("userId", userId).findFirst();
                // First login of this id on the device: a new row is created, and copyToRealm
                // returns the managed copy, which the setters below must use because changes to
                // the unmanaged newUser would not be stored.
                if (user == null) {
                    UserRealmEntity newUser = new UserRealmEntity();
                    newUser.setUserId(userId);
                    user = r.copyToRealm(newUser);
                }
                user.setLoggedIn(true);
                // Reset on every login, so it holds the latest login time, not the first.
                user.setCreationTime(System.currentTimeMillis());
                // Mobile and ISO code are overwritten only when the profile carries them, so a
                // profile without them keeps the stored values; the fields in setProfile are
                // copied even when null.
                if (userProfile.getMobile() != null) user.setMobile(userProfile.getMobile());
                if (userProfile.getIsoCode() != null) user.setIsoCode(userProfile.getIsoCode());
                setProfile(user, userProfile);
                // The session callback runs last, after the profile fields, so its login-specific
                // values are set on the same managed row.
                session.accept(user);
            });
        }
    }

    /**
     * Copies these four profile fields as they are, null included, so a profile lacking one clears
     * the stored value.
     */
    private static void setProfile(UserRealmEntity user, UserProfile userProfile) {
        user.setRegistrationStatus(userProfile.getRegistrationStatus());
        user.setHasFbAccount(userProfile.getHasFbAccount());
        user.setFbId(userProfile.getFbId());
        user.setHasMicroCreditFunc(userProfile.getGiftSettings());
    }

    /**
     * Overwrites all five session fields, null included; a call passing a null refresh token
     * clears the stored one.
     */
    private static void setSession(UserRealmEntity user, String accessToken, String refreshToken, Long expiresIn,
                                   Boolean qrCodeEnabled, Integer accountDeletionThreshold) {
        user.setAccessToken(accessToken);
        user.setRefreshToken(refreshToken);
        user.setExpiresIn(expiresIn);
        user.setQrCodeEnabled(qrCodeEnabled);
        user.setAccountDeletionThreshold(accountDeletionThreshold);
    }

    /** After an automatic login: the profile and the new session, then the callback. */
    public static void updateUserData(UserProfile userProfile, Realm.Transaction.OnSuccess onSuccess, String accessToken,
                                      String refreshToken, Long expiresIn, Integer accountDeletionThreshold, Boolean qrCodeEnabled) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Runs asynchronously and looks the logged user up in the transaction's own Realm r,
            // since objects of the outer Realm cannot be used on the background thread; onSuccess
            // is handed to Realm to run after the commit.
            realm.executeTransactionAsync(r -> {
                UserRealmEntity user = RealmManager.INSTANCE.getLoggedUser(r);
                // With nobody logged in the transaction changes nothing.
                if (user != null) {
                    setProfile(user, userProfile);
                    setSession(user, accessToken, refreshToken, expiresIn, qrCodeEnabled, accountDeletionThreshold);
                }
            }, onSuccess);
        }
    }

    /** After the automatic login on a connectivity change: the profile and the new session. */
    public static void updateUserDataAfterAutoLogin(LoginWithOAuth2Response response) {
        updateLoggedUser(user -> {
            // The profile is replaced only when the response carries one, while the session fields
            // are always taken from the response, nulls included.
            if (response.getUserProfile() != null) setProfile(user, response.getUserProfile());
            setSession(user, response.getAccessToken(), response.getRefreshToken(), response.getExpiresIn(),
                    response.getQrCodeEnabled(), response.getAccountDeletionThreshold());
        });
    }

    /** After a login with PIN or Facebook: as after an automatic login, the profile and the session. */
    public static void updateUserDataAfterLogin(LoginWithOAuth2Response response) {
        updateUserDataAfterAutoLogin(response);
    }

    /** After a Facebook profile sync. */
    public static void updateUserFBData(UserProfile userProfile, String countryCode, String accessToken, String refreshToken,
                                        Long expiresIn, Boolean qrCodeEnabled, Integer accountDeletionThreshold) {
        updateLoggedUser(user -> {
            // Updates the same fields as setProfile except the registration status, which stays as
            // stored; the ISO code changes only when countryCode is given.
            user.setHasFbAccount(userProfile.getHasFbAccount());
            user.setFbId(userProfile.getFbId());
            user.setHasMicroCreditFunc(userProfile.getGiftSettings());
            if (countryCode != null) user.setIsoCode(countryCode);
            setSession(user, accessToken, refreshToken, expiresIn, qrCodeEnabled, accountDeletionThreshold);
        });
    }

    /** A refreshed access token replaces the stored one; the refresh token stays. */
    public static void updateOAuthAccessTokens(String accessToken, Long expiresIn) {
        updateLoggedUser(user -> {
            // Like every updateLoggedUser call, nothing is stored when nobody is logged in.
            user.setAccessToken(accessToken);
            user.setExpiresIn(expiresIn);
        });
    }

    public static void logoutAllUser() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only loggedIn is cleared; tokens, PINs and settings remain on each row.
            realm.executeTransaction(r -> {
                for (UserRealmEntity user : r.where(UserRealmEntity.class).equalTo("loggedIn", true).findAll())
                    user.setLoggedIn(false);
            });
        }
    }

    public static void updateUserPin(String pinCode) {
        updateLoggedUser(user -> user.setPinCode(pinCode));
    }

    public static void updatePhoneNumber(String mobile, String pinCode) {
        // Mobile and PIN change in one transaction, so no reader sees the new number with the old
        // PIN.
        updateLoggedUser(user -> {
            user.setMobile(mobile);
            user.setPinCode(pinCode);
        });
    }

    public static void updateUserCountryIsoCode(String isoCode) {
        updateLoggedUser(user -> user.setIsoCode(isoCode));
    }

    public static void updateHasFBAccount(boolean hasFbAccount) {
        updateLoggedUser(user -> user.setHasFbAccount(hasFbAccount));
    }

    public static void updateFBId(String fbId) {
        updateLoggedUser(user -> user.setFbId(fbId));
    }

    public static void updateMicroCreditFunctionality(String giftSettings) {
        updateLoggedUser(user -> user.setHasMicroCreditFunc(giftSettings));
    }

    public static void updateConnectionSetting(int connectionSetting) {
        // Values follow the codes of getConnectionSetting; the int is stored without a range
        // check.
        updateLoggedUser(user -> user.setConnectionSetting(connectionSetting));
    }

    public static void updateFirstVMConnection(boolean firstVMConnection) {
        updateLoggedUser(user -> user.setFirstVMConnection(firstVMConnection));
    }

    public static void updateFirstVMPurchase(boolean firstVMPurchase) {
        updateLoggedUser(user -> user.setFirstVMPurchase(firstVMPurchase));
    }

    public static void saveProfileImgConsentTime(Long profileImgConsent) {
        updateLoggedUser(user -> user.setProfileImgConsent(profileImgConsent));
    }

    /** The offline vend settings a start of connection returns. */
    public static void updateUserEntityDataAfterStartConnection(Integer vendOffline, Integer offlineTimeout) {
        // Both values are stored as given, null included, replacing the previous ones.
        updateLoggedUser(user -> {
            user.setVendOffline(vendOffline);
            user.setOfflineTimeout(offlineTimeout);
        });
    }

    private static void updateLoggedUser(Consumer<UserRealmEntity> update) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Synchronous write; the logged user is looked up inside the transaction, and without
            // one the update is skipped without any error.
            realm.executeTransaction(r -> {
                UserRealmEntity user = RealmManager.INSTANCE.getLoggedUser(r);
                if (user != null) update.accept(user);
            });
        }
    }

    // ---- credit and free vends of the current wallet ----

    public static BigDecimal getCurrentLocalCredit() {
        // No current wallet and a null credit both read as BigDecimal.ZERO, so callers never get
        // null.
        BigDecimal credit = readCurrentWallet(WalletRealmEntity::getWalletCredit);
        return credit != null ? credit : BigDecimal.ZERO;
    }

    public static int getWarmFreeVendNum() {
        // Each counter getter maps a missing wallet and a null counter to 0 through count.
        return count(readCurrentWallet(WalletRealmEntity::getWalletFreeVend));
    }

    public static int getColdFreeVendNum() {
        return count(readCurrentWallet(WalletRealmEntity::getWalletFreeVendCold));
    }

    public static int getSnackFreeVendNum() {
        return count(readCurrentWallet(WalletRealmEntity::getWalletFreeVendSnack));
    }

    public static int getMixedFreeVendNum() {
        return count(readCurrentWallet(WalletRealmEntity::getWalletFreeVendMixed));
    }

    public static int getNonFoodFreeVendNum() {
        return count(readCurrentWallet(WalletRealmEntity::getWalletFreeVendNonFood));
    }

    public static int getFreeRecycleNum() {
        return count(readCurrentWallet(WalletRealmEntity::getWalletFreeRecycle));
    }

    /** Every free vend of the current wallet, recycles included; null without a current wallet. */
    public static Integer getAllFreeVendNum() {
        // Sums the six counters with null as 0, inside the open Realm: warm 2, cold null, snack 1
        // and the rest 0 give 3.
        return readCurrentWallet(wallet -> count(wallet.getWalletFreeVend()) + count(wallet.getWalletFreeVendCold())
                + count(wallet.getWalletFreeVendSnack()) + count(wallet.getWalletFreeVendMixed())
                + count(wallet.getWalletFreeVendNonFood()) + count(wallet.getWalletFreeRecycle()));
    }

    public static void handleFreeVendWarmNum(boolean increment, String walletBrand, int quantity) {
        // Acts on the wallet of the given brand, which need not be the current one; an unknown
        // brand changes nothing.
        updateWallet(walletBrand, w -> w.setWalletFreeVend(change(w.getWalletFreeVend(), increment, quantity)));
    }

    public static void handleFreeVendColdNum(boolean increment, String walletBrand, int quantity) {
        updateWallet(walletBrand, w -> w.setWalletFreeVendCold(change(w.getWalletFreeVendCold(), increment, quantity)));
    }

    public static void handleFreeVendSnackNum(boolean increment, String walletBrand, int quantity) {
        updateWallet(walletBrand, w -> w.setWalletFreeVendSnack(change(w.getWalletFreeVendSnack(), increment, quantity)));
    }

    public static void handleFreeVendMixedNum(boolean increment, String walletBrand, int quantity) {
        updateWallet(walletBrand, w -> w.setWalletFreeVendMixed(change(w.getWalletFreeVendMixed(), increment, quantity)));
    }

    public static void handleFreeVendNonFoodNum(boolean increment, String walletBrand, int quantity) {
        updateWallet(walletBrand, w -> w.setWalletFreeVendNonFood(change(w.getWalletFreeVendNonFood(), increment, quantity)));
    }

    public static void handleFreeRecycleNum(boolean increment, String walletBrand, int quantity) {
        updateWallet(walletBrand, w -> w.setWalletFreeRecycle(change(w.getWalletFreeRecycle(), increment, quantity)));
    }

    private static int count(Integer value) {
        // Treats a null counter as 0.
        return value != null ? value : 0;
    }

    private static int change(Integer value, boolean increment, int quantity) {
        // Adds or subtracts quantity from the stored value with no bounds: a counter of 1
        // decremented by 3 becomes -2, and a null counter incremented by 2 becomes 2.
        return count(value) + (increment ? quantity : -quantity);
    }

    private static <T> T readCurrentWallet(Function<WalletRealmEntity, T> field) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Which wallet is current is left to UserWalletDAO; a null result yields null here,
            // which the callers turn into 0 or ZERO, except getAllFreeVendNum.
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            return wallet != null ? field.apply(wallet) : null;
        }
    }

    private static void updateWallet(String walletBrand, Consumer<WalletRealmEntity> update) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getWalletByBrand(walletBrand, realm);
            // The wallet is found outside the transaction but changed inside it; this works
            // because both use the same Realm instance on the same thread.
            if (wallet != null) realm.executeTransaction(r -> update.accept(wallet));
        }
    }

    // ---- local transactions (sent to the server by the recovery) ----

    public static List<LastTransactionRealm> getAllLastTransactions(Realm realm) {
        // Scoped to the logged user's id through getLoggedUserId, which opens a Realm of its own.
        return RealmManager.INSTANCE.getAllLastTransactionsByUserId(realm, getLoggedUserId());
    }

    /** Reports a transaction at a vending machine to the analytics. */
    public static void sendVmAnalytics(Context context, double credit, String bleName, String bleAddress, boolean freeVend, boolean discount, TypeTransaction type) {
        // A null type is passed on as null rather than a name.
        AnalyticsManager.getInstance(context).logVmTransaction(credit, bleName, bleAddress, freeVend, discount, type != null ? type.name() : null);
    }

    /** Whether the vending machine's transaction number is already stored in this session. */
    public static boolean checkTransactionInSession(int transactionId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Matched on both the logged user's id and the number, so the same number stored for
            // another user does not count.
            return RealmManager.INSTANCE.getTransactionByTransactionId(getLoggedUserId(), transactionId, realm) != null;
        }
    }

    /** Whether the credit of this notification has already been stored. */
    public static boolean checkTransactionByNotificationId(Integer notificationId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Linear scan that compares as text: notification 42 matches a stored notificationId
            // of "42".
            for (LastTransactionRealm transaction : getAllLastTransactions(realm))
                if (String.valueOf(notificationId).equals(transaction.getNotificationId())) return true;
            return false;
        }
    }

    /** The credit change of the current wallet's transactions the server does not have yet. */
    public static Double getDeltaCreditNotSent() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            BigDecimal delta = BigDecimal.ZERO;
            // Only rows of the current wallet's brand with creditSent 0, badRequest 0 and no
            // rollback are summed; a null creditSent or badRequest leaves the row out, a null
            // rollback flag keeps it in. An unsent +2 (5 to 7) and an unsent transfer of 3 (7 to
            // 4) give -1.0.
            for (LastTransactionRealm transaction : getAllLastTransactions(realm))
                if (wallet != null && wallet.getWalletBrand().equals(transaction.getWalletBrand())
                        && Integer.valueOf(0).equals(transaction.getCreditSent()) && Integer.valueOf(0).equals(transaction.getBadRequest())
                        && !Boolean.TRUE.equals(transaction.getRollbacked()))
                    delta = delta.add(transaction.getCurrentCredit().subtract(transaction.getPreviousCredit()));
            // Summed in BigDecimal and converted only at the end, so the parts add exactly; no
            // current wallet gives 0.0.
            return delta.doubleValue();
        }
    }

    /** Drops the transactions the server already has. */
    public static void cleanOldTransactions() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // Iterates a copy of the results, so deleting rows does not disturb the loop; only
                // creditSent exactly 1 is removed, and unsent rows stay.
                for (LastTransactionRealm transaction : new ArrayList<>(getAllLastTransactions(r)))
                    if (Integer.valueOf(1).equals(transaction.getCreditSent())) transaction.deleteFromRealm();
            });
        }
    }

    /** Credit received with a CREDIT or COFFEE_FRIEND_GIFT notification. */
    public static void insertCreditTransaction(BigDecimal amount, Long transactionId, String notificationId, String fromUser) {
        insertTransaction(TypeTransaction.CREDIT, amount, null, transaction -> {
            // A null transactionId stays null instead of becoming text.
            transaction.setTransactionId(transactionId != null ? String.valueOf(transactionId) : null);
            transaction.setNotificationId(notificationId);
            transaction.setFromUser(fromUser);
        });
    }

    /** An online recharge notified by the server. */
    public static void insertOnlineRechargeTransaction(Context context, BigDecimal amount, String notificationId, String paymentMethodType) {
        insertTransaction(TypeTransaction.ONLINE_RECHARGE, amount, null, transaction -> {
            transaction.setNotificationId(notificationId);
            transaction.setPaymentMethodType(paymentMethodType);
        });
    }

    /** Credit sent to another user: it leaves the wallet. */
    public static void insertTransferCreditTransaction(BigDecimal amount, Integer transferId, String toUser) {
        // The amount is negated, so the wallet credit falls by it: 10 with a transfer of 3 becomes
        // 7.
        insertTransaction(TypeTransaction.TRANSFER_CREDIT, amount.negate(), null, transaction -> {
            transaction.setTransferId(String.valueOf(transferId));
            transaction.setToUser(toUser);
        });
    }

    /** An XPay recharge; the wallet takes the credit the server reports. */
    public static void insertNexiTransaction(Context context, BigDecimal amount, String paymentId, String cardType, Double newCredit) {
        // Any card type other than "paypal" in any letter case, null included, is recorded as a
        // credit card recharge.
        TypeTransaction type = "paypal".equalsIgnoreCase(cardType) ? TypeTransaction.XPAY_PAYPAL_RECHARGE : TypeTransaction.XPAY_CREDIT_CARD_RECHARGE;
        insertTransaction(type, amount, newCredit, transaction -> transaction.setPaymentId(paymentId));
    }

    /** A Fondy recharge; the wallet takes the credit the server reports. */
    public static void insertFondyTransaction(Context context, BigDecimal amount, String orderId, String paymentMethodType, Double walletCredit) {
        insertTransaction(TypeTransaction.FONDY_CREDIT_CARD_RECHARGE, amount, walletCredit, transaction -> {
            transaction.setPaymentId(orderId);
            transaction.setPaymentMethodType(paymentMethodType);
        });
    }

    /**
     * Stores the transaction on the current wallet, unsent, and sets the wallet's credit: the
     * server's credit when given, else the stored credit changed by the amount.
     */
    private static void insertTransaction(TypeTransaction type, BigDecimal amount, Double serverCredit, Consumer<LastTransactionRealm> details) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            // Without a current wallet nothing is stored and the credit is left untouched.
            if (wallet == null) return;
            BigDecimal previousCredit = wallet.getWalletCredit() != null ? wallet.getWalletCredit() : BigDecimal.ZERO;
            BigDecimal currentCredit = previousCredit.add(amount);
            // A server credit wins over the stored one, and previousCredit is derived back from
            // it. Stored 10, amount 5: without server credit the row reads 10 to 15; with server
            // credit 20.5 it reads 15.5 to 20.5.
            if (serverCredit != null) {
                // Going through String.valueOf keeps the short decimal form of the double, so 20.5
                // stays exactly 20.5 and 0.1 stays 0.1 instead of its long binary expansion.
                currentCredit = new BigDecimal(String.valueOf(serverCredit));
                previousCredit = currentCredit.subtract(amount);
            }
            long timestamp = System.currentTimeMillis();
            LastTransactionRealm transaction = new LastTransactionRealm();
            transaction.setId(UUID.randomUUID().toString());
            // Owner taken from getLoggedUserId, which opens its own Realm; null when nobody is
            // logged in.
            transaction.setUserId(getLoggedUserId());
            transaction.setType(type);
            transaction.setWalletBrand(wallet.getWalletBrand());
            transaction.setPreviousCredit(previousCredit);
            transaction.setCurrentCredit(currentCredit);
            transaction.setTimestamp(String.valueOf(timestamp));
            // creditSent 0 marks the row as unsent, so getDeltaCreditNotSent counts it and
            // cleanOldTransactions keeps it.
            transaction.setCreditSent(0);
            transaction.setBadRequest(0);
            transaction.setRollbacked(false);
            transaction.setRetry(false);
            // Type-specific fields are applied to the unmanaged object before copyToRealm, so they
            // are stored with it.
            details.accept(transaction);
            // currentCredit may be reassigned above, so it is not effectively final; this copy
            // lets the lambda capture it.
            BigDecimal newCredit = currentCredit;
            // Transaction row, wallet credit and last-update time are written in one transaction,
            // with the same timestamp on row and wallet.
            realm.executeTransaction(r -> {
                r.copyToRealm(transaction);
                // wallet was read outside the transaction but from this same Realm, so it can be
                // changed here.
                wallet.setWalletCredit(newCredit);
                wallet.setWalletLastUpdate(timestamp);
            });
        }
    }
}
