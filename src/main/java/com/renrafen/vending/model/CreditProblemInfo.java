/*
 * A mutable bean filled one setter at a time; it has no constructor arguments, and every field
 * stays null until it is set.
 */
package com.renrafen.vending.model;

/**
 * What the user reports in a credit-problem ticket.
 */
public class CreditProblemInfo {
    private String contentCode;
    private String desc;
    /**
     * Boxed Double, so an amount that was never set reads as null, not 0.
     */
    private Double creditAmount;
    private String timestamp;

    public String getContentCode() {
        return contentCode;
    }

    public void setContentCode(String contentCode) {
        this.contentCode = contentCode;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Double getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(Double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
