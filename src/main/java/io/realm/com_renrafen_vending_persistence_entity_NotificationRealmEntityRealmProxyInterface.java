/*
 * Getter and setter pairs for a notification record's persisted fields, using Realm's realmGet$
 * and realmSet$ naming. Each of the sixteen fields has one getter and one setter of matching type.
 */
package io.realm;

public interface com_renrafen_vending_persistence_entity_NotificationRealmEntityRealmProxyInterface {
    /**
     * notificationId alone uses primitive int, so it can never be null, while every other numeric
     * field is a boxed type that may hold null.
     */
    public int realmGet$notificationId();
    public Long realmGet$transactionId();
    public String realmGet$type();
    public String realmGet$icon();
    public String realmGet$description();
    public String realmGet$status();
    public Long realmGet$regTime();
    public String realmGet$bleAddress();
    public Long realmGet$sessionToken();
    public String realmGet$fromUser();
    public String realmGet$walletBrand();
    public String realmGet$paymentMethodType();
    public Double realmGet$creditAmount();
    public Long realmGet$rewardTimestamp();
    public Integer realmGet$giftNumber();
    public String realmGet$popupUrl();
    /**
     * Setters follow the getters' order, and because notificationId takes an int, null cannot be
     * passed for it.
     */
    public void realmSet$notificationId(int value);
    public void realmSet$transactionId(Long value);
    public void realmSet$type(String value);
    public void realmSet$icon(String value);
    public void realmSet$description(String value);
    public void realmSet$status(String value);
    public void realmSet$regTime(Long value);
    public void realmSet$bleAddress(String value);
    public void realmSet$sessionToken(Long value);
    public void realmSet$fromUser(String value);
    public void realmSet$walletBrand(String value);
    public void realmSet$paymentMethodType(String value);
    public void realmSet$creditAmount(Double value);
    public void realmSet$rewardTimestamp(Long value);
    public void realmSet$giftNumber(Integer value);
    public void realmSet$popupUrl(String value);
}
