/*
 * Carries one privacy-and-terms model, which the constructor sets once in a final public field
 * without a null check.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;

public class ConfirmUserPrivacy {
    public final UserPrivacyAndTermsModel privacyAndTermsModel;

    public ConfirmUserPrivacy(UserPrivacyAndTermsModel privacyAndTermsModel) {
        this.privacyAndTermsModel = privacyAndTermsModel;
    }
}
