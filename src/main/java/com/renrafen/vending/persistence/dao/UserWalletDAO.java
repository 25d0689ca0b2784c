/*
 * Reads and writes the logged user's wallet records in Realm. The current wallet is found by
 * asking KMultiWalletManager for the brand it holds for the logged user id, then looking that
 * brand up through RealmManager. The active and other-wallet lists are built from the user's full
 * wallet list by filtering in memory. Methods without a Realm parameter open the default instance
 * in try-with-resources and return only plain values, which stay usable after it closes. Methods
 * taking a Realm return managed objects that the caller may use only while that instance is open,
 * and both write paths store through saveWallet inside a transaction.
 */
package com.renrafen.vending.persistence.dao;

import com.renrafen.vending.manager.multiwallet.KMultiWalletManager;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.model.dto.WalletServicesListResponse;
import com.renrafen.vending.persistence.entity.ClubRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.entity.WalletServicePriorityItemRealmEntity;
import com.renrafen.vending.persistence.entity.WalletServiceRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The wallets of the logged user. The current wallet is the one whose brand MultiWalletManager
 * keeps for the user; brand "99" is the app's own and never counts as an active wallet. A wallet
 * is active once it has been used (walletLastUpdate set); one only fetched by brand is new.
 */
public class UserWalletDAO {

    /**
     * Matched by equals on the stored brand string. Only getAllActiveUserWallet filters it out, so
     * getAllUserWallet and walletsSize still include a wallet of this brand, while
     * activatedWalletsSize does not.
     */
    private static final String APP_BRAND = "99";

    public static WalletRealmEntity getCurrentWallet(Realm realm) {
        String userId = UserDAO.getLoggedUserId();
        // Returns null when no user is logged in, before the multi-wallet manager is asked;
        // otherwise the brand it holds for that user id goes straight to getWalletByBrand.
        if (userId == null) return null;
        return getWalletByBrand(KMultiWalletManager.INSTANCE.getCurrentWalletByUserId(userId), realm);
    }

    public static String getCurrentWalletBrand() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only the brand string leaves the try block, so the caller never holds the managed
            // entity after the instance closes. Null means no logged user or no current wallet.
            WalletRealmEntity wallet = getCurrentWallet(realm);
            return wallet != null ? wallet.getWalletBrand() : null;
        }
    }

    public static String getWalletNameOfCurrentWallet() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = getCurrentWallet(realm);
            return wallet != null ? wallet.getWalletName() : null;
        }
    }

    /** The surveys of the current wallet shown from the account page. */
    public static Integer getSurveyNumber() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = getCurrentWallet(realm);
            // A null result means either no current wallet or a wallet whose survey count is
            // unset; the caller cannot tell these apart.
            return wallet != null ? wallet.getWalletSurveyFromAccountNumber() : null;
        }
    }

    public static boolean hasAutomaticReports() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = getCurrentWallet(realm);
            // Boolean.TRUE.equals treats an unset flag as false instead of failing when unboxing
            // null, so the result is true only for a current wallet whose flag is explicitly true.
            return wallet != null && Boolean.TRUE.equals(wallet.getWalletTicketAutomationEnabled());
        }
    }

    public static WalletRealmEntity getWalletByBrand(String walletBrand, Realm realm) {
        return RealmManager.INSTANCE.getUserWallet(realm, walletBrand);
    }

    public static List<WalletRealmEntity> getAllUserWallet(Realm realm) {
        // Takes every stored wallet of the logged user, including the app brand and wallets never
        // used; the active filters below work on this list.
        return RealmManager.INSTANCE.getWalletListByUser(realm, UserDAO.getLoggedUserId());
    }

    public static List<WalletRealmEntity> getAllActiveUserWallet(Realm realm) {
        List<WalletRealmEntity> active = new ArrayList<>();
        // Keeps wallets that are not the app brand and have a last-use time. For example, stored
        // brands 99 (used), 12 (used) and 34 (no walletLastUpdate) give a list holding only 12.
        // The result is a new ArrayList, so callers may reorder it.
        for (WalletRealmEntity wallet : getAllUserWallet(realm))
            if (!APP_BRAND.equals(wallet.getWalletBrand()) && wallet.getWalletLastUpdate() != null) active.add(wallet);
        return active;
    }

    /** The active wallets other than the current one, as stored. */
    public static List<WalletRealmEntity> getOtherActiveWalletsNoLastUpdate(Realm realm) {
        // Resolved once before the loop; when there is no current wallet, every active wallet is
        // kept.
        WalletRealmEntity current = getCurrentWallet(realm);
        List<WalletRealmEntity> others = new ArrayList<>();
        for (WalletRealmEntity wallet : getAllActiveUserWallet(realm))
            if (current == null || !wallet.getWalletBrand().equals(current.getWalletBrand())) others.add(wallet);
        return others;
    }

    /** The active wallets other than the current one, the last used first. */
    public static List<WalletRealmEntity> getOtherActiveWallets(Realm realm) {
        List<WalletRealmEntity> others = getOtherActiveWalletsNoLastUpdate(realm);
        // Puts the largest walletLastUpdate first, so times 100, 300 and 200 come out as 300, 200,
        // 100. Comparing the boxed values never meets null here, because getAllActiveUserWallet
        // already dropped wallets without a last-use time.
        others.sort(Comparator.comparing(WalletRealmEntity::getWalletLastUpdate).reversed());
        return others;
    }

    public static int walletsSize() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Counts every stored wallet of the user, including the app brand and unused ones,
            // unlike activatedWalletsSize.
            return getAllUserWallet(realm).size();
        }
    }

    public static int activatedWalletsSize() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return getAllActiveUserWallet(realm).size();
        }
    }

    /** True when the logged user has no wallet of this brand or has never used it. */
    public static boolean isNewWallet(String walletBrand) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = getWalletByBrand(walletBrand, realm);
            // A wallet first stored by saveUserWalletAfterGetWallet has no walletLastUpdate. It
            // therefore counts as new until a last-use time is set, as
            // updateUserWalletsOnAutologin does.
            return wallet == null || wallet.getWalletLastUpdate() == null;
        }
    }

    /** Stores the wallet fetched by brand for the user, or updates the stored one. */
    public static void saveUserWalletAfterGetWallet(UserWallet userWallet, String userId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Passes updateCredit as true, so a non-null credit in the fetched answer replaces the
            // stored one; no last-use time is set here.
            realm.executeTransaction(r -> saveWallet(r, userWallet, userId, true));
        }
    }

    /**
     * Stores the logged user's wallets as the server returned them; the local credit is replaced
     * only with updateCredit. Wallets the server returns are the user's own, so they are active.
     */
    public static void updateUserWalletsOnAutologin(List<UserWallet> wallets, boolean updateCredit) {
        // A null list returns before Realm is opened; an empty list runs a transaction that writes
        // nothing.
        if (wallets == null) return;
        // Read once outside the transaction, so every wallet in the batch is stored under the same
        // user id.
        String userId = UserDAO.getLoggedUserId();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (UserWallet userWallet : wallets) {
                    WalletRealmEntity wallet = saveWallet(r, userWallet, userId, updateCredit);
                    // Only fills a missing time, so a wallet that already had one keeps it and its
                    // place in the getOtherActiveWallets order. Newly seen wallets get the current
                    // epoch milliseconds.
                    if (wallet.getWalletLastUpdate() == null) wallet.setWalletLastUpdate(System.currentTimeMillis());
                }
            });
        }
    }

    /**
     * Must run inside a write transaction, because it calls copyToRealm and sets fields on managed
     * objects. It returns the managed wallet so the caller can keep editing it in the same
     * transaction.
     */
    private static WalletRealmEntity saveWallet(Realm realm, UserWallet userWallet, String userId, boolean updateCredit) {
        WalletRealmEntity wallet = null;
        for (WalletRealmEntity stored : RealmManager.INSTANCE.getWalletListByUser(realm, userId))
            if (stored.getWalletBrand().equals(userWallet.getWalletBrand())) wallet = stored;
        if (wallet == null) {
            WalletRealmEntity newWallet = new WalletRealmEntity();
            newWallet.setUserId(userId);
            newWallet.setWalletBrand(userWallet.getWalletBrand());
            // A new wallet always takes the incoming credit, whatever updateCredit says.
            newWallet.setWalletCredit(userWallet.getWalletCredit());
            wallet = realm.copyToRealm(newWallet);
        } else if (updateCredit && userWallet.getWalletCredit() != null) {
            wallet.setWalletCredit(userWallet.getWalletCredit());
        }
        // From here on, every field is overwritten as received, so a field missing from the answer
        // becomes null in the store.
        wallet.setWalletName(userWallet.getWalletName());
        wallet.setWalletLocalNamePrefix(userWallet.getWalletLocalNamePrefix());
        wallet.setWalletPrefixesRegex(userWallet.getWalletPrefixesRegex());
        wallet.setWalletCurrencyCode(userWallet.getWalletCurrencyCode());
        wallet.setWalletDecimalPlaces(userWallet.getWalletDecimalPlaces());
        wallet.setWalletCountryCode(userWallet.getWalletCountryCode());
        wallet.setWalletHasCardNfc(userWallet.getWalletHasCardNfc());
        wallet.setWalletOnlineRechargeService(userWallet.getWalletOnlineRechargeService());
        wallet.setWalletRechargeServiceWorksWithNotification(userWallet.getWalletRechargeServiceWorksWithNotification());
        wallet.setWalletPrivacyConsentThreshold(userWallet.getWalletPrivacyConsentThreshold());
        wallet.setWalletFreeVend(userWallet.getWalletFreeVend());
        wallet.setWalletFreeVendCold(userWallet.getWalletFreeVendCold());
        wallet.setWalletFreeVendSnack(userWallet.getWalletFreeVendSnack());
        wallet.setWalletFreeVendMixed(userWallet.getWalletFreeVendMixed());
        wallet.setWalletFreeVendNonFood(userWallet.getWalletFreeVendNonFood());
        wallet.setWalletFreeRecycle(userWallet.getWalletFreeRecycle());
        wallet.setWalletBrandLogoUrl(userWallet.getWalletBrandLogoUrl());
        wallet.setWalletOnlineRechargeStep(toDouble(userWallet.getWalletOnlineRechargeStep()));
        wallet.setWalletDefaultOnlineRechargeStep(toDouble(userWallet.getWalletDefaultOnlineRechargeStep()));
        wallet.setWalletOnlineRechargeMaxStepNum(userWallet.getWalletOnlineRechargeMaxStepNum());
        wallet.setWalletMicroCreditStep(toDouble(userWallet.getWalletMicroCreditStep()));
        wallet.setWalletMaxVmCredit(userWallet.getWalletMaxVmCredit());
        wallet.setWalletMaxVmCreditPagoPa(userWallet.getWalletMaxVmCreditPagoPa());
        wallet.setWalletCurrentFridgeReservationId(userWallet.getWalletCurrentFridgeReservationId());
        wallet.setWalletFridgeReservationMode(userWallet.getWalletFridgeReservationMode());
        wallet.setWalletPromoCounter(userWallet.getWalletPromoCounter());
        wallet.setWalletMainOfficeCod(userWallet.getWalletMainOfficeCod());
        wallet.setWalletSurveyFromAccountNumber(userWallet.getWalletSurveyFromAccountNumber());
        wallet.setWalletTicketAutomationEnabled(userWallet.getWalletTicketAutomationEnabled());
        // A null support flag is stored as false rather than null.
        wallet.setWalletHasCreditFridgeSupport(Boolean.TRUE.equals(userWallet.getWalletHasCreditFridgeSupport()));
        // The services list is always cleared and rebuilt. An answer without it therefore leaves
        // the wallet with no services, unlike the priority items below.
        wallet.getWalletServicesList().clear();
        if (userWallet.getWalletServicesList() != null) {
            for (WalletServicesListResponse service : userWallet.getWalletServicesList()) {
                WalletServiceRealmEntity entity = new WalletServiceRealmEntity();
                // Only the enum constant's name is stored; a null type stays null.
                entity.setType(service.getType() != null ? service.getType().name() : null);
                wallet.getWalletServicesList().add(realm.copyToRealm(entity));
            }
        }
        // an answer without the list (a wallet read through getWallet) keeps the stored one
        if (userWallet.getWalletServicePriorityItems() != null) {
            // Replaces the whole stored list with the received items, in their order.
            wallet.getWalletServicePriorityItems().clear();
            for (WalletServicePriorityItemRealmEntity item : userWallet.getWalletServicePriorityItems())
                wallet.getWalletServicePriorityItems().add(realm.copyToRealm(item));
        }
        return wallet;
    }

    private static Double toDouble(Integer value) {
        // Widens a non-null value, so 50 becomes 50.0.
        return value != null ? value.doubleValue() : null;
    }

    /** A NEW CLUB_EVENT notification sets the club of the user's wallet of that brand. */
    public static void saveCurrentClubsOnActiveWallets(String walletBrand, String clubId, String clubName, Integer clubPoints,
                                                       Integer clubUserPosition, String clubLastUpdate, boolean clubParent,
                                                       Integer clubNextThreshold, String clubSessionId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Looked up before the transaction; if the user has no wallet of this brand, nothing
            // is written.
            WalletRealmEntity wallet = getWalletByBrand(walletBrand, realm);
            if (wallet == null) return;
            realm.executeTransaction(r -> {
                // Each call creates a new club object and points the wallet at it.
                ClubRealmEntity club = new ClubRealmEntity();
                club.setClubName(clubName);
                wallet.setCurrentClubEntity(r.copyToRealm(club));
            });
        }
    }

    /** No survey is left: the survey banner leaves the current wallet's services. */
    public static void deleteBannerFromList() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity wallet = getCurrentWallet(realm);
            if (wallet == null) return;
            // Removes every priority item whose service type is exactly SURVEY and keeps the
            // others in order; with no current wallet, nothing is written.
            realm.executeTransaction(r -> wallet.getWalletServicePriorityItems().removeIf(item -> "SURVEY".equals(item.getServiceType())));
        }
    }
}
