/*
 * Carries the selected credit as a BigDecimal, fixed at construction and not checked for null.
 */
package com.renrafen.vending.manager.eventbus.event;

import java.math.BigDecimal;

public class GetXPayMethod {
    public final BigDecimal creditSelected;

    public GetXPayMethod(BigDecimal creditSelected) {
        this.creditSelected = creditSelected;
    }
}
