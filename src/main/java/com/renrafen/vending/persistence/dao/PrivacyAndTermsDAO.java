/*
 * Keeps privacy and terms consents in Realm as one row per wallet brand, plus an app-level row
 * stored under brand "99", which getAppPrivacyAndTerms reads back. saveUserPrivacy rebuilds the
 * table from scratch, while the update methods change an existing row in place. The counter
 * methods combine the current wallet's consent row with a per-brand counter held by
 * MultiWalletManager to decide when a consent message is due.
 */
package com.renrafen.vending.persistence.dao;

import android.content.Context;

import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.model.dto.UserWallet;
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.util.exceptions.UserNotFoundException;

import io.realm.Realm;

import java.util.List;

public class PrivacyAndTermsDAO {

        /**
         * Replaces all stored consents. The table is cleared first, then the app row and each
         * wallet row are saved in separate RealmManager calls, so an exception partway through
         * leaves the table partly filled.
         */
        public static void saveUserPrivacy(UserPrivacyAndTermsModel userPrivacyAndTermsModel, String userID, List<UserWallet> walletBrandPrivacy){

            /* remove all the previous entries before saving */
            clearTable();

            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = new PrivacyAndTermsRealmEntity();
            privacyAndTermsRealmEntity.setUserId(userID);
            privacyAndTermsRealmEntity.setWalletBrand("99");
            privacyAndTermsRealmEntity.setLegalContentAccepted(userPrivacyAndTermsModel.isLegalContentAccepted());
            privacyAndTermsRealmEntity.setPersonalDataElaboration(userPrivacyAndTermsModel.isPersonalDataElaboration());
            privacyAndTermsRealmEntity.setPersonalDataTransfer(userPrivacyAndTermsModel.isPersonalDataTransfer());
            privacyAndTermsRealmEntity.setPromotionalCommunication(userPrivacyAndTermsModel.isPromotionalCommunication());
            privacyAndTermsRealmEntity.setPromotionalNoProfilingCommunication(userPrivacyAndTermsModel.isPromotionalNoProfilingCommunication());

            RealmManager.INSTANCE.savePrivacyAndTerms(privacyAndTermsRealmEntity);
            saveWalletPrivacy(walletBrandPrivacy, userID);
        }

        public static void saveWalletPrivacy(List<UserWallet> walletBrandPrivacy, String userID){

            for (UserWallet wallet : walletBrandPrivacy) {
                // Wallets with a null privacy object are skipped, so no row is written for their
                // brand.
                if(wallet.getWalletPrivacy()!=null) {
                    PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = new PrivacyAndTermsRealmEntity();

                    privacyAndTermsRealmEntity.setUserId(userID);
                    privacyAndTermsRealmEntity.setWalletBrand(wallet.getWalletBrand());
                    privacyAndTermsRealmEntity.setLegalContentAccepted(wallet.getWalletPrivacy().isLegalContentAccepted());
                    privacyAndTermsRealmEntity.setPersonalDataElaboration(wallet.getWalletPrivacy().isPersonalDataElaboration());
                    privacyAndTermsRealmEntity.setPersonalDataTransfer(wallet.getWalletPrivacy().isPersonalDataTransfer());
                    privacyAndTermsRealmEntity.setPromotionalCommunication(wallet.getWalletPrivacy().isPromotionalCommunication());
                    privacyAndTermsRealmEntity.setPromotionalNoProfilingCommunication(wallet.getWalletPrivacy().isPromotionalNoProfilingCommunication());

                    RealmManager.INSTANCE.savePrivacyAndTerms(privacyAndTermsRealmEntity);
                }
            }
        }


        public static void updateUserPrivacy(UserPrivacyAndTermsModel userPrivacyAndTermsModel, Context context){

            try(Realm realm = Realm.getDefaultInstance()){

                // The result is discarded. The call is made so that a missing user raises
                // UserNotFoundException and the update is skipped.
                UserDAO.getUser(realm);

                // The app row is fetched as a managed object, so the setters in the transaction
                // below write straight to the stored row.
                PrivacyAndTermsRealmEntity tempPrivacy = getAppPrivacyAndTerms(realm);

                realm.executeTransaction(bgRealm -> {

                    tempPrivacy.setLegalContentAccepted(userPrivacyAndTermsModel.isLegalContentAccepted());
                    tempPrivacy.setPersonalDataElaboration(userPrivacyAndTermsModel.isPersonalDataElaboration());
                    tempPrivacy.setPersonalDataTransfer(userPrivacyAndTermsModel.isPersonalDataTransfer());
                    tempPrivacy.setPromotionalCommunication(userPrivacyAndTermsModel.isPromotionalCommunication());
                    tempPrivacy.setPromotionalNoProfilingCommunication(userPrivacyAndTermsModel.isPromotionalNoProfilingCommunication());


                });

            } catch (UserNotFoundException e) {
                e.printStackTrace();
            }

        }


        public static void updateWalletPrivacyByBrand(WalletPrivacyAndTermsModel walletPrivacyAndTermsModel, String walletBrand){

            try (Realm realm = Realm.getDefaultInstance()) {

                PrivacyAndTermsRealmEntity tempPrivacy = getPrivacyAndTermsByBrand(walletBrand, realm);

                // A null or empty brand makes the lookup return null, and then nothing is changed.
                if(tempPrivacy != null) {
                    realm.executeTransaction(bgRealm -> {

                        tempPrivacy.setLegalContentAccepted(walletPrivacyAndTermsModel.isLegalContentAccepted());
                        tempPrivacy.setPersonalDataTransfer(walletPrivacyAndTermsModel.isPersonalDataTransfer());
                        tempPrivacy.setPromotionalCommunication(walletPrivacyAndTermsModel.isPromotionalCommunication());
                        tempPrivacy.setPromotionalNoProfilingCommunication(walletPrivacyAndTermsModel.isPromotionalNoProfilingCommunication());
                        tempPrivacy.setPersonalDataElaboration(walletPrivacyAndTermsModel.isPersonalDataElaboration());
                    });
                }
            }

        }



        /**
         * Deletes the rows of every user and brand, including the app row, synchronously on the
         * calling thread.
         */
        public static void clearTable(){
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.beginTransaction();
                realm.where(PrivacyAndTermsRealmEntity.class).findAll().deleteAllFromRealm();
                realm.commitTransaction();
            }
        }


        public static PrivacyAndTermsRealmEntity getAppPrivacyAndTerms(Realm realm){
            return RealmManager.INSTANCE.getPrivacyAndTerms(realm,"99");
        }

        public static PrivacyAndTermsRealmEntity getPrivacyAndTermsByBrand(String walletBrand, Realm realm){

            if(walletBrand!=null && !walletBrand.isEmpty())
                return  RealmManager.INSTANCE.getPrivacyAndTerms(realm,walletBrand);
            else
                return null;

        }

        /**
         * Bumps MultiWalletManager's counter for the current wallet's brand only while that
         * wallet's promotional communication consent is off. The app brand "99" and wallets
         * without a consent row are never counted.
         */
        public static void increasePrivacyAndTermsCounter(){

            try (Realm realm = Realm.getDefaultInstance()) {

                WalletRealmEntity walletRealmEntity = UserWalletDAO.getCurrentWallet(realm);


                if (walletRealmEntity!=null && !walletRealmEntity.getWalletBrand().equals("99")) {
                    PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = getPrivacyAndTermsByBrand(walletRealmEntity.getWalletBrand(),realm);

                    if(privacyAndTermsRealmEntity != null && !privacyAndTermsRealmEntity.getPromotionalCommunication())
                        MultiWalletManager.saveWalletsPrivacyAndTermsCounterOnShared(walletRealmEntity.getWalletBrand());

                }
            }
        }

        /**
         * Returns true at most once per threshold cycle. With a threshold of 3, counts 0 to 2
         * return false, and a count of 3 or more returns true and resets the brand's counter to 0.
         * A threshold of 0 means the message is never shown.
         */
        public static boolean showPrivacyAndTermsMsg(){

            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity wallet= UserWalletDAO.getCurrentWallet(realm);

                // multiWalletConditions requires a brand other than "99" whose consent row exists
                // with legal content accepted.
                if (wallet!=null &&  multiWalletConditions(wallet) && wallet.getWalletPrivacyConsentThreshold()!=0){

                    Integer walletPrivacyAndTermsCounter;
                    if ((walletPrivacyAndTermsCounter=MultiWalletManager.getWalletPrivacyAndTermsCounterByBrand(wallet.getWalletBrand())) <
                            wallet.getWalletPrivacyConsentThreshold()) {
                        return false;
                    }
                    //reset counter of threshold reached
                    MultiWalletManager.resetWalletsPrivacyAndTermsCounterOnShared(wallet.getWalletBrand(), 0);

                    return true;

                } else {
                    return false;
                }
            }
        }

        /**
         * Opens its own Realm instance. Realm reference-counts instances per thread, so closing
         * this one does not close the caller's.
         */
        private static boolean multiWalletConditions(WalletRealmEntity wallet){

            try (Realm realm = Realm.getDefaultInstance()) {

                PrivacyAndTermsRealmEntity appPrivacyAndTermsRealmEntity = getPrivacyAndTermsByBrand(wallet.getWalletBrand(),realm);

                return !wallet.getWalletBrand().equals("99") && appPrivacyAndTermsRealmEntity!=null
                        && appPrivacyAndTermsRealmEntity.getLegalContentAccepted();
            }

        }
    }
