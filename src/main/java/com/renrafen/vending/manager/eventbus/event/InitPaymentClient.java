/*
 * An immutable event pairing a BigDecimal credit amount with a payment service name string, both
 * final and set once by the constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

import java.math.BigDecimal;

public class InitPaymentClient {
    public final BigDecimal creditSelected;
    public final String paymentService;

    public InitPaymentClient(BigDecimal creditSelected, String paymentService) {
        this.creditSelected = creditSelected;
        this.paymentService = paymentService;
    }
}
