/*
 * Bundles the six values an XPay finalize sends, so that the same call can be made again. The
 * fields are package-private, so code in this package can set them directly, while the getters
 * only read them.
 */
package com.renrafen.vending.manager.payments;

/** The data of the last XPay finalize, kept for its one automatic retry; the amount is in cents. */
public class FinalizeDataModel {
    /**
     * A long count of cents, so 12.50 in units is stored as 1250.
     */
    long amount;
    String orderNum;
    String methodType;
    String paymentMethodContractNum;
    String paymentMethodName;
    String paymentMethodIdentifier;

    /**
     * The no-argument constructor leaves amount at 0 and every String null, until code in this
     * package fills the fields.
     */
    public FinalizeDataModel() {
    }

    public FinalizeDataModel(long amount, String orderNum, String methodType, String paymentMethodContractNum,
                             String paymentMethodName, String paymentMethodIdentifier) {
        this.amount = amount;
        this.orderNum = orderNum;
        this.methodType = methodType;
        this.paymentMethodContractNum = paymentMethodContractNum;
        this.paymentMethodName = paymentMethodName;
        this.paymentMethodIdentifier = paymentMethodIdentifier;
    }

    public long getAmount() {
        return amount;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getMethodType() {
        return methodType;
    }

    public String getPaymentMethodContractNum() {
        return paymentMethodContractNum;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public String getPaymentMethodIdentifier() {
        return paymentMethodIdentifier;
    }
}
