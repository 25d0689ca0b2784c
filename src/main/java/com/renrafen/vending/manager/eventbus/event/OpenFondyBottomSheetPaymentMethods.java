/*
 * Carries a list of supported payment method types together with the Fondy init response, both
 * fixed at construction and read through getters. The list field is final, but the constructor
 * stores the caller's list and the getter returns that same object, so a subscriber that changes
 * its contents changes them for every holder.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.FondyInitResponse;
import com.renrafen.vending.model.dto.SupportedPaymentMethods;
import java.util.List;

public class OpenFondyBottomSheetPaymentMethods {
    private final List<SupportedPaymentMethods> supportedPaymentMethodTypes;
    private final FondyInitResponse fondyInitResponse;

    public OpenFondyBottomSheetPaymentMethods(List<SupportedPaymentMethods> supportedPaymentMethodTypes, FondyInitResponse fondyInitResponse) {
        this.supportedPaymentMethodTypes = supportedPaymentMethodTypes;
        this.fondyInitResponse = fondyInitResponse;
    }

    public List<SupportedPaymentMethods> getSupportedPaymentMethodTypes() {
        return supportedPaymentMethodTypes;
    }

    public FondyInitResponse getFondyInitResponse() {
        return fondyInitResponse;
    }
}
