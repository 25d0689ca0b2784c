/*
 * Static helpers that tie scanned device names to the user's wallets and record which wallet is
 * current. Name checks strip every "*" from a name, then match it against "^" + a wallet's stored
 * local-name prefix + at least seven trailing digits, using the wallets read from Realm. The two
 * saveCurrentWalletWithUserId overloads switch the current wallet: they may open a
 * privacy-and-terms or onboarding screen, may call the switch-wallet API and log a switch event,
 * and save the choice through KMultiWalletManager and stamp the wallet's last-update time in
 * Realm. A per-wallet counter for privacy-and-terms is kept as a JSON map under the
 * shared-preferences key "PRIVACY_WALLETS_BY_BRAND".
 */
package com.renrafen.vending.manager.multiwallet;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renrafen.vending.SmartVendingApplication;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.PrivacyAndTermsActivity;
import com.renrafen.vending.ui.onboarding.OnboardingActivity;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletData;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MultiWalletManager {

    public static final String GETTING_WALLET = "GETTING WALLET";
    /**
     * Appended after a wallet prefix, so a name must end in seven or more digits: with prefix
     * "ABC", "ABC1234567" matches but "ABC123456" (six digits) does not. The prefix is spliced in
     * as regex text, so any metacharacters in it act as pattern syntax.
     */
    public static final String WALLET_SUFFIX = "\\d{7,}$";
    /**
     * One Gson instance serves every read and write of the privacy-and-terms counter map.
     */
    private static final Gson gson = new Gson();

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private MultiWalletManager() {
    }

    /**
     * Returns true on the first wallet whose prefix pattern matches the cleaned name. Wallets with
     * a null prefix are skipped, and a null name yields false.
     */
    public static boolean checkDeviceNameInMultiWallet(String deviceName) {
        deviceName = cleanOnlineChar(deviceName);
        try (Realm realm = Realm.getDefaultInstance()) {
            List<WalletRealmEntity> walletList = UserWalletDAO.getAllUserWallet(realm);
            for (WalletRealmEntity wallet : walletList) {
                if (wallet.getWalletLocalNamePrefix() != null && deviceName != null && deviceName.matches("^" + wallet.getWalletLocalNamePrefix() + WALLET_SUFFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With a cleaned name of exactly ten characters, the first three are tested against regex and
     * the last seven must all be digits, as in "ABC1234567" giving "ABC" and "1234567". Only names
     * of any other length fall back to matching scanResultName as a whole. A ten-character name
     * that fails does not try scanResultName. A null regex always gives false.
     */
    public static boolean checkDeviceNameWithRegex(String deviceName, String scanResultName, String regex) {
        if (deviceName == null && scanResultName == null) {
            return false;
        }

        String cleanedDeviceName = MultiWalletManager.cleanOnlineChar(deviceName);
        if (cleanedDeviceName != null && cleanedDeviceName.length() == 10) {
            String prefix = cleanedDeviceName.substring(0, 3);
            String suffix = cleanedDeviceName.substring(3);
            return regex != null && suffix.matches("^\\d{7,}$") && prefix.matches(regex);
        } else if (scanResultName != null) {
            return regex != null && scanResultName.matches(regex);
        }
        return false;
    }

    /**
     * Removes every "*", for example "AB*C*123" becomes "ABC123". Null is returned unchanged, so
     * callers must still null-check.
     */
    public static String cleanOnlineChar(String deviceName) {
        return deviceName != null && deviceName.contains("*") ? deviceName.replace("*", "") : deviceName;
    }

    /**
     * Same prefix-plus-digits test as checkDeviceNameInMultiWallet, but only against the wallet
     * UserWalletDAO reports as current.
     */
    public static boolean checkDeviceNameInCurrentWallet(String deviceName) {
        deviceName = cleanOnlineChar(deviceName);
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = UserWalletDAO.getCurrentWallet(realm);
            return wallet != null && wallet.getWalletLocalNamePrefix() != null && deviceName != null && deviceName.matches("^" + wallet.getWalletLocalNamePrefix() + WALLET_SUFFIX);
        }
    }

    /**
     * Synchronized on the class, so it cannot interleave with the other synchronized wallet
     * helpers. With a switch type, the current brand is read first. When the terms screen must be
     * shown, only that screen is launched and nothing is saved or stamped here. Otherwise the
     * wallet is saved and stamped even when it is already current. Without a switch type, the
     * wallet is saved and its time is stamped only if isAlreadyWallet is true. Any exception,
     * including from a null walletBrand, is sent to Crashlytics and not rethrown.
     */
    public synchronized static void saveCurrentWalletWithUserId(String walletBrand, String userId, boolean isAlreadyWallet, SwitchWalletType switchWalletType, Context context, boolean fromOnBoarding) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (switchWalletType != null) {
                final String currentWalletBrand = getCurrentWalletBrandByUserId(userId);
                if (shouldShowPrivacyAndTerms(walletBrand, switchWalletType, realm, fromOnBoarding)) {
                    launchPrivacyAndTermsActivity(context, walletBrand, currentWalletBrand, switchWalletType, realm);
                } else {
                    // update switch wallet
                    if (!walletBrand.equals(currentWalletBrand)) {
                        // API CALL
                        CompositeDisposable disposable = new CompositeDisposable();
                        // The API call is skipped when offline, but the switch event below is
                        // still logged and the wallet still saved locally.
                        if (NetworkConnectionMonitor.Network.isConnected()) {
                            // The request runs on the io scheduler and its callbacks on the main
                            // thread. The loading animation is turned on at subscribe and off on
                            // completion or error. Errors are swallowed by the empty handler.
                            disposable.add(SmartVendingClient.INSTANCE.switchWallet(SmartVendingApplication.appContext, walletBrand)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .doOnSubscribe(__ -> BusManager.getInstance().post(new LoadingAnimation(true)))
                                    .doOnTerminate(() -> BusManager.getInstance().post(new LoadingAnimation(false)))
                                    .doOnError(__ -> BusManager.getInstance().post(new LoadingAnimation(false)))
                                    .subscribe(response -> response.getResult().equals("ok"), e -> {
                                    }));
                        }

                        // log - event
                        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.SWITCH_WALLET, new SwitchWalletData(currentWalletBrand, walletBrand, switchWalletType.toString()));
                    }

                    // Runs whether or not the brand changed, so re-selecting the current wallet
                    // still refreshes its last-update time.
                    saveWalletsOnShared(walletBrand, userId);
                    updateWalletLastUpdateTime(walletBrand, realm);
                }
            } else {
                saveWalletsOnShared(walletBrand, userId);
                WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletBrand, realm);
                if (walletRealmEntity != null && isAlreadyWallet) {
                    realm.executeTransaction(realmInstance -> walletRealmEntity.setWalletLastUpdate(System.currentTimeMillis()));
                }
            }
        } catch (Exception e) {
            final FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
            instance.recordException(e);
        }
    }

    /**
     * All five conditions must hold: a terms record exists for the brand, it is not yet accepted,
     * the switch did not come from a promo push, the brand is not "99", and the call came from
     * onboarding. A record with a null brand throws here, and the caller's catch records it.
     */
    private static boolean shouldShowPrivacyAndTerms(String walletBrand, SwitchWalletType switchWalletType, Realm realm, boolean fromOnBoarding) {
        PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand, realm);
        return privacyAndTermsRealmEntity != null
                && !privacyAndTermsRealmEntity.getLegalContentAccepted()
                && switchWalletType != SwitchWalletType.PROMO_PUSH_NOTIFICATION
                && !Objects.requireNonNull(privacyAndTermsRealmEntity.getWalletBrand()).equals("99")
                && fromOnBoarding;
    }

    /**
     * Starts whichever screen createPrivacyAndTermsIntent picks, using the given context.
     */
    private static void launchPrivacyAndTermsActivity(Context context, String walletBrand, String currentWalletBrand, SwitchWalletType switchWalletType, Realm realm) {
        context.startActivity(createPrivacyAndTermsIntent(context, walletBrand, currentWalletBrand, switchWalletType, realm));
    }

    /**
     * Does nothing if no Realm wallet has this brand. Otherwise it writes the current epoch millis
     * inside its own transaction.
     */
    private static void updateWalletLastUpdateTime(String walletBrand, Realm realm) {
        WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletBrand, realm);
        if (walletRealmEntity != null) {
            realm.executeTransaction(realmInstance -> walletRealmEntity.setWalletLastUpdate(System.currentTimeMillis()));
        }
    }

    /**
     * Picks onboarding only when the target differs from the current brand and UserWalletDAO calls
     * it new. That branch needs a Realm wallet for the brand, or reading its brand and name
     * throws. In all other cases it opens the terms screen, which needs a non-null
     * switchWalletType for its extra.
     */
    public static Intent createPrivacyAndTermsIntent(Context context, String walletBrand, String currentWalletBrand, SwitchWalletType switchWalletType, Realm realm) {
        Intent intent;
        WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletBrand, realm);
        boolean isNewWallet = UserWalletDAO.isNewWallet(walletBrand);

        if (!walletBrand.equals(currentWalletBrand) && isNewWallet) {
            intent = new Intent(context, OnboardingActivity.class);
            intent.putExtra("WALLET_ID", walletRealmEntity.getWalletBrand());
            intent.putExtra("WALLET_BRAND", walletRealmEntity.getWalletName());
            intent.putExtra("FROM_CALLFRIEND", false);
            intent.putExtra("NOT_FROM_ONBOARDING", true);
        } else {
            intent = new Intent(context, PrivacyAndTermsActivity.class);
            intent.putExtra("WALLET_BRAND", walletBrand);
            intent.putExtra("SWITCH_WALLET_TYPE", switchWalletType.toString());
        }
        return intent;
    }

    /**
     * Lighter switch with no terms check, no API call and no exception handling, so errors reach
     * the caller. Switching to the already-current wallet returns early without logging or
     * stamping. Otherwise it logs, saves and stamps the time when the Realm wallet exists.
     */
    public synchronized static void saveCurrentWalletWithUserId(String walletId, String userId, SwitchWalletType switchWalletType) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (switchWalletType != null) {

                // IF CURRENT WALLET IS THE INPUT WALLET - STOP
                final String currentWalletBrand = getCurrentWalletBrandByUserId(userId);
                if (walletId.equals(currentWalletBrand)) {
                    return;
                }

                // SET NEW WALLET
                EventsLog.INSTANCE.logEvent(LoggableEvents.Events.SWITCH_WALLET, new SwitchWalletData(getCurrentWalletBrandByUserId(userId), walletId, switchWalletType.toString()));
                saveWalletsOnShared(walletId, userId);
                WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletId, realm);
                if (walletRealmEntity != null) {
                    realm.executeTransaction(realmInstance -> walletRealmEntity.setWalletLastUpdate(System.currentTimeMillis()));
                }
            } else {
                saveWalletsOnShared(walletId, userId);
                WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(walletId, realm);
                if (walletRealmEntity != null) {
                    realm.executeTransaction(realmInstance -> walletRealmEntity.setWalletLastUpdate(System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * Delegates to KMultiWalletManager under the class lock.
     */
    private synchronized static void saveWalletsOnShared(String walletId, String userId) {
        KMultiWalletManager.INSTANCE.saveWalletOnShared(walletId, userId);
    }

    /**
     * Always returns an empty set.
     */
    public synchronized static Set<String> getWalletLocalSettings() {
        return Collections.emptySet();
    }

    /**
     * Delegates to KMultiWalletManager under the class lock.
     */
    public synchronized static String getCurrentWalletBrandByUserId(String userId) {
        return KMultiWalletManager.INSTANCE.getCurrentWalletByUserId(userId);
    }

    /**
     * Increments the stored count for walletId, starting at "1" when the map or entry is missing
     * or empty. For example, stored {"7":"2"} becomes {"7":"3"}. A non-numeric stored value makes
     * parseInt throw.
     */
    public static void saveWalletsPrivacyAndTermsCounterOnShared(String walletId) {
        Map<String, String> wallets = getWalletPrivacyAndTermsCounter();
        if (wallets == null) {
            wallets = new HashMap<>();
            wallets.put(walletId, "1");
        } else {
            String counter = wallets.get(walletId);
            if (counter != null && !counter.isEmpty()) {
                int correctedCounter = Integer.parseInt(counter) + 1;
                wallets.put(walletId, String.valueOf(correctedCounter));
            } else {
                wallets.put(walletId, "1");
            }
        }
        String locationSettingsJson = gson.toJson(wallets);
        SharedPreferenceManager.get().save("PRIVACY_WALLETS_BY_BRAND", locationSettingsJson);
    }

    /**
     * Overwrites the count for walletId with the given value and leaves other entries intact. A
     * null counter throws on toString.
     */
    public static void resetWalletsPrivacyAndTermsCounterOnShared(String walletId, Integer counter) {
        Map<String, String> wallets = getWalletPrivacyAndTermsCounter();
        if (wallets == null) {
            wallets = new HashMap<>();
        }
        wallets.put(walletId, counter.toString());
        String locationSettingsJson = gson.toJson(wallets);
        SharedPreferenceManager.get().save("PRIVACY_WALLETS_BY_BRAND", locationSettingsJson);
    }

    /**
     * When nothing is stored, the default "" makes Gson return null, which is why callers check
     * for a null map.
     */
    public static Map<String, String> getWalletPrivacyAndTermsCounter() {
        String locationSettingsJson = SharedPreferenceManager.get().getString("PRIVACY_WALLETS_BY_BRAND", "");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        return gson.fromJson(locationSettingsJson, type);
    }

    /**
     * Returns 0 when nothing is stored or walletId has no entry. A stored value that is not an
     * integer makes Integer.valueOf throw.
     */
    public static Integer getWalletPrivacyAndTermsCounterByBrand(String walletId) {
        String locationSettingsJson = SharedPreferenceManager.get().getString("PRIVACY_WALLETS_BY_BRAND", "");
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        HashMap<String, String> wallets = gson.fromJson(locationSettingsJson, type);
        if (wallets == null) {
            return 0;
        } else if (wallets.get(walletId) == null) {
            return 0;
        } else {
            return Integer.valueOf(wallets.get(walletId));
        }
    }

    /**
     * Returns the brand of the first wallet, in DAO list order, whose pattern matches the cleaned
     * name. Returns "" when none match or the name is null.
     */
    public static String getWalletBrandByDeviceName(String name) {
        String scannedName = cleanOnlineChar(name);
        try (Realm realm = Realm.getDefaultInstance()) {
            List<WalletRealmEntity> walletList = UserWalletDAO.getAllUserWallet(realm);
            for (WalletRealmEntity wallet : walletList) {
                if (scannedName != null && scannedName.matches("^" + wallet.getWalletLocalNamePrefix() + WALLET_SUFFIX)) {
                    return wallet.getWalletBrand();
                }
            }
        }
        return "";
    }

    /**
     * Same matching as getWalletBrandByDeviceName, but returns the wallet's display name, or ""
     * when none match.
     */
    public static String getWalletBrandNameByDeviceName(String name) {
        String scannedName = cleanOnlineChar(name);
        try (Realm realm = Realm.getDefaultInstance()) {
            List<WalletRealmEntity> walletList = UserWalletDAO.getAllUserWallet(realm);
            for (WalletRealmEntity wallet : walletList) {
                if (scannedName != null && scannedName.matches("^" + wallet.getWalletLocalNamePrefix() + WALLET_SUFFIX)) {
                    return wallet.getWalletName();
                }
            }
        }
        return "";
    }

}
