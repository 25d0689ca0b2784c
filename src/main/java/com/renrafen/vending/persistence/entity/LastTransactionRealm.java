/*
 * Realm record of one credit transaction keyed by a string id. It holds the credit before and
 * after, the wallet brand, the Bluetooth name, address and serial number, and payment, welfare,
 * discount and transfer details. Every field has a boxed or reference type, so any of them may be
 * null on a record, and the accessors get and set values without checking them. Status fields such
 * as creditSent, badRequest, ackWritten, rollbacked and retry are stored here for other code to
 * read and change.
 */
package com.renrafen.vending.persistence.entity;

import com.renrafen.vending.model.type.TypeTransaction;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.math.BigDecimal;

/**
 * A credit transaction stored on the device until the server has it (creditSent 1).
 */
public class LastTransactionRealm extends RealmObject {

    /**
     * Primary key: a second record with the same id collides with the first, and this class does
     * not generate the id.
     */
    @PrimaryKey
    private String id;
    private String userId;
    private TypeTransaction type;
    /**
     * Both credits are BigDecimal, which holds exact decimal amounts, while the welfare amounts
     * below are Double and can carry binary rounding.
     */
    private BigDecimal previousCredit;
    private BigDecimal currentCredit;
    private String walletBrand;
    /**
     * Two times are kept with different types: timestamp as a string and transactionVmTimestamp as
     * a Long. Nothing here converts between them.
     */
    private String timestamp;
    private Long transactionVmTimestamp;
    private String sessionToken;
    private String hashFieldCustom;
    private String transactionBleName;
    private String transactionBleAddress;
    private String transactionVMSerialNum;
    private String note;
    private Integer currentTransactionId;
    private Integer rackPosition;
    /**
     * Boxed Boolean, so an unset value is null. Its getter is isFreeVend and its setter is
     * setFreeVend, which differs from the get/set naming of the other fields.
     */
    private Boolean isFreeVend;
    private Integer discountSurcharge;
    private Integer discountId;
    private Integer welfareServiceId;
    private String welfareServiceProfileId;
    private Double welfareAmount;
    private Double welfareCredit;
    private Boolean ackWritten;
    /**
     * Kept as an Integer rather than a flag, so checks must compare its value with 1. A null
     * value, the default for a new record, never equals 1.
     */
    private Integer creditSent;
    private Integer badRequest;
    private Boolean rollbacked;
    /**
     * Like the other Boolean status fields, null is distinct from false, so readers that unbox it
     * must check for null first.
     */
    private Boolean retry;
    private String paymentId;
    private String paymentMethodType;
    private String notificationId;
    private String transactionId;
    private String transferId;
    /**
     * Both fromUser and toUser are free strings; the class does not tie either of them to userId.
     */
    private String fromUser;
    private String toUser;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public TypeTransaction getType() { return type; }
    public void setType(TypeTransaction type) { this.type = type; }
    public BigDecimal getPreviousCredit() { return previousCredit; }
    public void setPreviousCredit(BigDecimal previousCredit) { this.previousCredit = previousCredit; }
    public BigDecimal getCurrentCredit() { return currentCredit; }
    public void setCurrentCredit(BigDecimal currentCredit) { this.currentCredit = currentCredit; }
    public String getWalletBrand() { return walletBrand; }
    public void setWalletBrand(String walletBrand) { this.walletBrand = walletBrand; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public Long getTransactionVmTimestamp() { return transactionVmTimestamp; }
    public void setTransactionVmTimestamp(Long transactionVmTimestamp) { this.transactionVmTimestamp = transactionVmTimestamp; }
    public String getSessionToken() { return sessionToken; }
    public void setSessionToken(String sessionToken) { this.sessionToken = sessionToken; }
    public String getHashFieldCustom() { return hashFieldCustom; }
    public void setHashFieldCustom(String hashFieldCustom) { this.hashFieldCustom = hashFieldCustom; }
    public String getTransactionBleName() { return transactionBleName; }
    public void setTransactionBleName(String transactionBleName) { this.transactionBleName = transactionBleName; }
    public String getTransactionBleAddress() { return transactionBleAddress; }
    public void setTransactionBleAddress(String transactionBleAddress) { this.transactionBleAddress = transactionBleAddress; }
    public String getTransactionVMSerialNum() { return transactionVMSerialNum; }
    public void setTransactionVMSerialNum(String transactionVMSerialNum) { this.transactionVMSerialNum = transactionVMSerialNum; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public Integer getCurrentTransactionId() { return currentTransactionId; }
    public void setCurrentTransactionId(Integer currentTransactionId) { this.currentTransactionId = currentTransactionId; }
    public Integer getRackPosition() { return rackPosition; }
    public void setRackPosition(Integer rackPosition) { this.rackPosition = rackPosition; }
    public Boolean isFreeVend() { return isFreeVend; }
    public void setFreeVend(Boolean isFreeVend) { this.isFreeVend = isFreeVend; }
    public Integer getDiscountSurcharge() { return discountSurcharge; }
    public void setDiscountSurcharge(Integer discountSurcharge) { this.discountSurcharge = discountSurcharge; }
    public Integer getDiscountId() { return discountId; }
    public void setDiscountId(Integer discountId) { this.discountId = discountId; }
    public Integer getWelfareServiceId() { return welfareServiceId; }
    public void setWelfareServiceId(Integer welfareServiceId) { this.welfareServiceId = welfareServiceId; }
    public String getWelfareServiceProfileId() { return welfareServiceProfileId; }
    public void setWelfareServiceProfileId(String welfareServiceProfileId) { this.welfareServiceProfileId = welfareServiceProfileId; }
    public Double getWelfareAmount() { return welfareAmount; }
    public void setWelfareAmount(Double welfareAmount) { this.welfareAmount = welfareAmount; }
    public Double getWelfareCredit() { return welfareCredit; }
    public void setWelfareCredit(Double welfareCredit) { this.welfareCredit = welfareCredit; }
    public Boolean getAckWritten() { return ackWritten; }
    public void setAckWritten(Boolean ackWritten) { this.ackWritten = ackWritten; }
    /**
     * Returns the boxed value, so a caller comparing it with a primitive 1 unboxes it and fails
     * when it is null.
     */
    public Integer getCreditSent() { return creditSent; }
    public void setCreditSent(Integer creditSent) { this.creditSent = creditSent; }
    public Integer getBadRequest() { return badRequest; }
    public void setBadRequest(Integer badRequest) { this.badRequest = badRequest; }
    public Boolean getRollbacked() { return rollbacked; }
    public void setRollbacked(Boolean rollbacked) { this.rollbacked = rollbacked; }
    public Boolean getRetry() { return retry; }
    public void setRetry(Boolean retry) { this.retry = retry; }
    public String getPaymentId() { return paymentId; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
    public String getPaymentMethodType() { return paymentMethodType; }
    public void setPaymentMethodType(String paymentMethodType) { this.paymentMethodType = paymentMethodType; }
    public String getNotificationId() { return notificationId; }
    public void setNotificationId(String notificationId) { this.notificationId = notificationId; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
    public String getTransferId() { return transferId; }
    public void setTransferId(String transferId) { this.transferId = transferId; }
    public String getFromUser() { return fromUser; }
    public void setFromUser(String fromUser) { this.fromUser = fromUser; }
    public String getToUser() { return toUser; }
    public void setToUser(String toUser) { this.toUser = toUser; }
}
