/*
 * Holds one pending credit transfer: who receives it, the name to show and the amount.
 */
package com.renrafen.vending.persistence.entity;

import io.realm.RealmObject;

import java.math.BigDecimal;

/**
 * The recipient and amount of a credit transfer being made.
 */
public class MicroCreditReceiverDataRealmEntity extends RealmObject {

    private String recipientUser;
    private String nameUser;
    /**
     * BigDecimal keeps the amount as an exact decimal, so 0.10 stays 0.10 instead of becoming a
     * binary fraction.
     */
    private BigDecimal creditAmount;

    public String getRecipientUser() { return recipientUser; }
    public void setRecipientUser(String recipientUser) { this.recipientUser = recipientUser; }
    public String getNameUser() { return nameUser; }
    public void setNameUser(String nameUser) { this.nameUser = nameUser; }
    public BigDecimal getCreditAmount() { return creditAmount; }
    public void setCreditAmount(BigDecimal creditAmount) { this.creditAmount = creditAmount; }
}
