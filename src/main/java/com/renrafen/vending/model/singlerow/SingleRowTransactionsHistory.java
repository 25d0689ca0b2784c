/*
 * The constructor reads each shown value from a LastTransactionRealm once and stores it in a final
 * field, so later changes to, or deletion of, that object do not reach the row. Date and credit
 * change arrive already formatted from the caller; the row does not derive them from
 * previousCredit and currentCredit, so the caller keeps the two consistent.
 */
package com.renrafen.vending.model.singlerow;

import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;

import java.math.BigDecimal;

/**
 * A row of the transaction history: the values of a stored transaction that the row shows, copied
 * so that the row outlives the Realm it was read from, with its date and credit change as text.
 */
public class SingleRowTransactionsHistory {
    private final String dateFormatted;
    private final String deltaCredit;
    private final TypeTransaction type;
    private final BigDecimal previousCredit;
    private final BigDecimal currentCredit;
    private final String transactionBleName;
    private final String transactionVmSerialNum;
    private final boolean freeVend;
    private final Integer welfareServiceId;
    private final String paymentMethodType;
    private final String transactionId;
    private final String fromUser;
    private final String toUser;

    /**
     * The transaction's getters are read here and nowhere else; if it is a managed Realm object,
     * its Realm must still be open when this runs.
     */
    public SingleRowTransactionsHistory(LastTransactionRealm transaction, String dateFormatted, String deltaCredit) {
        this.dateFormatted = dateFormatted;
        this.deltaCredit = deltaCredit;
        type = transaction.getType();
        previousCredit = transaction.getPreviousCredit();
        currentCredit = transaction.getCurrentCredit();
        transactionBleName = transaction.getTransactionBleName();
        transactionVmSerialNum = transaction.getTransactionVMSerialNum();
        // Boolean.TRUE.equals turns a null flag into false instead of failing on unboxing.
        freeVend = Boolean.TRUE.equals(transaction.isFreeVend());
        welfareServiceId = transaction.getWelfareServiceId();
        paymentMethodType = transaction.getPaymentMethodType();
        transactionId = transaction.getTransactionId();
        fromUser = transaction.getFromUser();
        toUser = transaction.getToUser();
    }

    public String getDateFormatted() {
        return dateFormatted;
    }

    public String getDeltaCredit() {
        return deltaCredit;
    }

    public TypeTransaction getType() {
        return type;
    }

    public BigDecimal getPreviousCredit() {
        return previousCredit;
    }

    public BigDecimal getCurrentCredit() {
        return currentCredit;
    }

    public String getTransactionBleName() {
        return transactionBleName;
    }

    public String getTransactionVmSerialNum() {
        return transactionVmSerialNum;
    }

    public boolean isFreeVend() {
        return freeVend;
    }

    public Integer getWelfareServiceId() {
        return welfareServiceId;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getFromUser() {
        return fromUser;
    }

    public String getToUser() {
        return toUser;
    }
}
