/*
 * Persists server notifications for the logged-in user in Realm and moves them through status
 * changes. saveListNotificationEntry stores each incoming element through saveNotificationEntry,
 * which attaches it to the user's notification list, and then routes any club data either to the
 * active wallets or to select-club rows. Reads page the user's notifications through RealmManager.
 * Status updates either delegate to RealmManager or, in updateInteractiveNotificationStatus, also
 * create the matching credit or recharge transaction once per notification.
 */
package com.renrafen.vending.persistence.dao;

import android.content.Context;

import com.renrafen.vending.model.dto.Club;
import com.renrafen.vending.model.dto.NotificationElement;
import com.renrafen.vending.persistence.entity.NotificationRealmEntity;
import com.renrafen.vending.persistence.entity.SelectClubNotificationRealmEntity;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.clone.NotificationClone;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.util.exceptions.UserNotFoundException;

import io.realm.Realm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class NotificationsDAO {


    public final static String TAG = "NotificationsDAO";

    /**
     * NOTIFICATION STATUSES
     * **/
    public final static String NEW = "NEW";
    public final static String VIEW = "VIEW";
    public final static String READ = "READ";
    public final static String ACCEPTED = "ACCEPTED";
    public final static String ACCEPTED_COFFEE = "ACCEPTED_COFFEE";
    public final static String ACCEPTED_CREDIT = "ACCEPTED_CREDIT";
    public final static String REFUSED = "REFUSED";
    public final static String READED_NOT_SEND = "READED_NOT_SEND";
    public final static String PROMO_REFUSED = "PROMO_REFUSED";
    public final static String SOCIAL_GIFT_REFUSED = "SOCIAL_GIFT_REFUSED";


    /**
     * currentUser must be a managed object of the same realm, because it is changed inside the
     * transaction. The id must be a decimal integer string, or Integer.parseInt throws
     * NumberFormatException before anything is written.
     */
    public static void saveNotificationEntry(Realm realm,UserRealmEntity currentUser,String id, String descr, Long regTime,
                                             String status, String type, String imageUrl, Double creditAmount,
                                             Long transactionId, String from, String brand, Integer giftNumber,
                                             Long rewardTimestamp, String paymentMethodType, String popUpUrl,
                                             String bleAddress, Long sessionToken){


        final NotificationRealmEntity notification = new NotificationRealmEntity();
        notification.setNotificationId(Integer.parseInt(id));
        notification.setDescription(descr);
        notification.setRegTime(regTime);
        notification.setStatus(status);
        notification.setType(type);
        // The stored icon is the image value plus a .png suffix: an image of icons/cup becomes
        // icons/cup.png, and a null image yields the text null.png.
        notification.setIcon(imageUrl+".png");
        notification.setCreditAmount(creditAmount);
        notification.setTransactionId(transactionId);
        notification.setFromUser(from);
        notification.setWalletBrand(brand);
        notification.setGiftNumber(giftNumber);
        notification.setRewardTimestamp(rewardTimestamp);
        notification.setPaymentMethodType(paymentMethodType);
        notification.setPopupUrl(popUpUrl);
        notification.setBleAddress(bleAddress);
        notification.setSessionToken(sessionToken);



        realm.executeTransaction(insideRealm -> {

            // copyToRealmOrUpdate upserts by the entity's primary key, and its return value is the
            // managed copy that can be added to the user's list.
            NotificationRealmEntity notificationEntity = realm.copyToRealmOrUpdate(notification);
            currentUser.getNotifications().add(notificationEntity);

        });

    }

    public static void saveListNotificationEntry(List<NotificationElement> notificationList){

        List<Club> list;

        try(Realm realm = Realm.getDefaultInstance()) {

            // If this call throws UserNotFoundException, caught below, the whole list is skipped
            // and the exception is only printed.
            UserRealmEntity currentUser = UserDAO.getUser(realm);

            for (NotificationElement notEl : notificationList) {
                saveNotificationEntry(realm, currentUser, notEl.getId(), notEl.getDescription(), notEl.getRegTime(),
                        notEl.getStatus(), notEl.getType(),notEl.getImage(), notEl.getCreditAmount(), notEl.getTransactionId(),
                        notEl.getFrom(), notEl.getBrand(), notEl.getGiftNumber(), notEl.getRewardTimestamp(),
                        notEl.getPaymentMethodType(),notEl.getPopupUrl(), notEl.getBleAddress(),
                        notEl.getSessionToken());

                /* check if in the notification there is a valid list of club */

                if((list = notEl.getClubList()) != null && !list.isEmpty()){

                    /* if the list contains only one club and it's a CLUB_EVENT and it is New */
                    if(list.size() == 1 && notEl.getType().equals("CLUB_EVENT") && notEl.getStatus().equals(NEW)){

                        // A single new CLUB_EVENT club is copied onto the active wallets of the
                        // notification's brand, with its points, position, parent flag and next
                        // threshold.
                        UserWalletDAO.saveCurrentClubsOnActiveWallets(notEl.getBrand(), list.get(0).getClubId(), list.get(0).getClubName(),
                                list.get(0).getClubPoints(), list.get(0).getClubUserPosition(), list.get(0).getClubLastUpdate(),
                                            list.get(0).isClubParent(), list.get(0).getClubNextThreshold(), list.get(0).getClubSessionId());

                    }
                    /* more than one club available and type is SELECT_CLUB event */
                    else if(list.size() != 1 && notEl.getType().equals("SELECT_CLUB")){

                        // Reached when a SELECT_CLUB notification carries two or more clubs, since
                        // empty lists were filtered out above. Each club becomes its own row keyed
                        // by the notification id.
                        saveSelectClubNotificationEntry(Integer.valueOf(notEl.getId()), list);

                    }
                }
            }

        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes one row per club, each in its own transaction, so a failure partway through leaves
     * the earlier clubs saved. Club ids must be decimal strings for Integer.valueOf.
     */
    public static void saveSelectClubNotificationEntry(Integer notificationId, List<Club> list){

        try(Realm realm = Realm.getDefaultInstance()){

            for (Club club : list) {
                SelectClubNotificationRealmEntity selectClubNotificationRealmEntity = new SelectClubNotificationRealmEntity();

                    selectClubNotificationRealmEntity.setNotificationId(notificationId);
                    selectClubNotificationRealmEntity.setClubName(club.getClubName());
                    selectClubNotificationRealmEntity.setClubId(Integer.valueOf(club.getClubId()));

                realm.beginTransaction();
                realm.copyToRealm(selectClubNotificationRealmEntity);
                realm.commitTransaction();
            }

        }

    }

    public static List<SelectClubNotificationRealmEntity> getSelectClubList(Integer notificationId, Realm realm){
        return RealmManager.INSTANCE.getNotificationsClubById(realm,notificationId);
    }

    /**
     * Returns at most numberOfItems entries from the head of RealmManager's list. For example,
     * asking for 10 of 25 gives the first 10, and 10 of 4 gives all 4. The sublist is a view over
     * the source list, and numberOfItems must not be negative or subList throws.
     */
    public static List<NotificationRealmEntity> getListNotifications(int numberOfItems, Realm realm){

        List<NotificationRealmEntity> list = RealmManager.INSTANCE.getLoggedUserNotifications(realm);

        if(numberOfItems <= list.size()) {
            return list.subList(0, numberOfItems);
        } else {
            return list;
        }

    }

    /**
     * Applies the same cap as getListNotifications to the list RealmManager returns starting from
     * fromNotificationId.
     */
    public static List<NotificationRealmEntity> getOlderListNotifications(int numberOfItems, int fromNotificationId, Realm realm){

        List<NotificationRealmEntity> list = RealmManager.INSTANCE.getLoggedUserNotificationsFromId(fromNotificationId, realm);

        if(numberOfItems <= list.size()) {
            return list.subList(0, numberOfItems);
        } else {
            return list;
        }
    }

    public static void clearNotificationsTable(){
        RealmManager.INSTANCE.deleteAllNotifications();
    }

    /**
     * Marks every listed id as VIEW in one RealmManager call. The single-id methods below wrap
     * their id in a one-element array for the same call.
     */
    public static void updateViewNotificationsStatus(int[] notificationsId){
        RealmManager.INSTANCE.updateNotificationsStatus(notificationsId, VIEW);
    }

    public static void updateReadNotificationsStatus(int[] notificationsId){
        RealmManager.INSTANCE.updateNotificationsStatus(notificationsId, READ);
    }

    public static void updateReadNotificationStatus(Integer notificationId){
        RealmManager.INSTANCE.updateNotificationsStatus(new int[]{notificationId}, READ);
    }

    public static void updateAlreadyAcceptedNotificationStatus(Integer notificationId){
        RealmManager.INSTANCE.updateNotificationsStatus(new int[]{notificationId}, ACCEPTED);
    }

    /**
     * Scans the logged user's notifications and sets the new status on the one whose id matches.
     * For accepted credit-style types, it also inserts the matching wallet transaction.
     */
    public static void updateInteractiveNotificationStatus(Context ctx, Integer notificationId, String status){

        try(Realm realm = Realm.getDefaultInstance()){

            List<NotificationRealmEntity> list = RealmManager.INSTANCE.getLoggedUserNotifications(realm);

            for (NotificationRealmEntity notRealm : list) {
                if (notRealm.getNotificationId() == notificationId.intValue()) {

                    realm.beginTransaction();
                    notRealm.setStatus(status);
                    realm.commitTransaction();

                    if ((status.equals(ACCEPTED) && notRealm.getType().equals("CREDIT")) ||
                            (status.equals(ACCEPTED_CREDIT) && notRealm.getType().equals("COFFEE_FRIEND_GIFT"))) {

                        // The check by notification id keeps a repeated acceptance from crediting
                        // twice. The amount goes through String.valueOf so the decimal text, not
                        // the binary double, is rounded: 1.005 becomes 1.01 with HALF_UP, while
                        // the raw double would round to 1.00.
                        if (!UserDAO.checkTransactionByNotificationId(notificationId))
                            UserDAO.insertCreditTransaction(new BigDecimal(String.valueOf(notRealm.getCreditAmount())).setScale(2, RoundingMode.HALF_UP),
                                    notRealm.getTransactionId(), String.valueOf(notRealm.getNotificationId()), notRealm.getFromUser());

                    } else if(status.equals(ACCEPTED) && notRealm.getType().equals("ONLINE_RECHARGE")){

                        // Online recharges pass the Context and record the payment method type
                        // instead of a transaction id and sender.
                        if (!UserDAO.checkTransactionByNotificationId(notificationId))
                            UserDAO.insertOnlineRechargeTransaction(ctx, new BigDecimal(String.valueOf(notRealm.getCreditAmount())).setScale(2, RoundingMode.HALF_UP),
                                    String.valueOf(notRealm.getNotificationId()), notRealm.getPaymentMethodType());

                    } else if(status.equals(ACCEPTED) && notRealm.getType().equals("CALLFRIEND_CREDIT")){

                        // Same credit insertion as above, but with no sender recorded.
                        if (!UserDAO.checkTransactionByNotificationId(notificationId))
                            UserDAO.insertCreditTransaction(new BigDecimal(String.valueOf(notRealm.getCreditAmount())).setScale(2, RoundingMode.HALF_UP),
                                    notRealm.getTransactionId(), String.valueOf(notRealm.getNotificationId()), null);
                    }
                }
            }

        }
    }

    public static void updateReadedNotSendNotificationStatus(Integer notificationId){
        RealmManager.INSTANCE.updateNotificationsStatus(new int[]{notificationId}, READED_NOT_SEND);
    }


    public static NotificationRealmEntity getNotificationById(Integer notificationId, Realm realm){

        return RealmManager.INSTANCE.getLoggedUserNotificationById(notificationId, realm);
    }

    public static NotificationClone getClonedNotificationById(Integer notificationId, Realm realm){

        return RealmManager.INSTANCE.getClonedNotificationById(notificationId, realm);
    }
}
