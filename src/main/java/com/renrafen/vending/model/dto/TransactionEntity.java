/*
 * Collects one offline transaction's values through setters only. The class has no getters, so its
 * fields are read back only by reflection, as a JSON serializer does when the entity is sent.
 * compareTo ranks entries by the numeric value of date, so every entry must hold whole-number text
 * in date before a sort.
 */
package com.renrafen.vending.model.dto;

/**
 * A transaction stored on the phone and not yet known to the server, as the recovery call sends it.
 * Transactions sort by date, oldest first, so the server replays them in order.
 */
public class TransactionEntity implements Comparable<TransactionEntity> {
    /**
     * compareTo parses this with Long.parseLong, so null, or text with non-digit characters, makes
     * any sort throw NumberFormatException.
     */
    private String date;
    /**
     * Amount and credit are plain text; the class neither parses nor formats them.
     */
    private String transactionAmount;
    private Long transactionVmTimestamp;
    private String smartphoneCredit;
    private String walletBrand;
    private Boolean retry;
    private String transactionType;
    private String transferId;
    private String status;
    private String paymentId;
    private String notificationId;
    private String transactionId;
    private String bleAddress;
    private String selection;
    private Boolean freeVend;
    private Integer discount;
    private Boolean ackReceived;
    private String note;
    private Integer welfareServiceId;
    private Double welfareAmount;
    /**
     * A String here, while NotificationElement carries sessionToken as a Long, so copying one into
     * the other needs a conversion.
     */
    private String sessionToken;
    private String welfareServiceProfileId;

    public void setDate(String date) {
        this.date = date;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public void setTransactionVmTimestamp(Long transactionVmTimestamp) {
        this.transactionVmTimestamp = transactionVmTimestamp;
    }

    public void setSmartphoneCredit(String smartphoneCredit) {
        this.smartphoneCredit = smartphoneCredit;
    }

    public void setWalletBrand(String walletBrand) {
        this.walletBrand = walletBrand;
    }

    public void setRetry(Boolean retry) {
        this.retry = retry;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public void setFreeVend(Boolean freeVend) {
        this.freeVend = freeVend;
    }

    public void setDiscount(Integer discount) {
        this.discount = discount;
    }

    public void setAckReceived(Boolean ackReceived) {
        this.ackReceived = ackReceived;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setWelfareServiceId(Integer welfareServiceId) {
        this.welfareServiceId = welfareServiceId;
    }

    public void setWelfareAmount(Double welfareAmount) {
        this.welfareAmount = welfareAmount;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setWelfareServiceProfileId(String welfareServiceProfileId) {
        this.welfareServiceProfileId = welfareServiceProfileId;
    }

    /**
     * Parses both dates on each call. For "5" and "12" it compares 5 with 12 and returns a
     * negative value, so "5" comes first, whereas comparing the strings would put "12" first.
     * Equal dates give 0: a stable sort such as List.sort then keeps their existing order, but a
     * TreeSet would hold only one of them. A null other throws NullPointerException.
     */
    @Override
    public int compareTo(TransactionEntity other) {
        return Long.compare(Long.parseLong(date), Long.parseLong(other.date));
    }
}
