package com.renrafen.vending.model;

/**
 * A XPay payment waiting for its finalize answer: amount, payment type and order number.
 */
public class XPayTransactionModel {
    private final long amount;
    private final String transactionType;
    private final String orderNum;

    public XPayTransactionModel(long amount, String transactionType, String orderNum) {
        this.amount = amount;
        this.transactionType = transactionType;
        this.orderNum = orderNum;
    }

    public long getAmount() {
        return amount;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getOrderNum() {
        return orderNum;
    }
}
