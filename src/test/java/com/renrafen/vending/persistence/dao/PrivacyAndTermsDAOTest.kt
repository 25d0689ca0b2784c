/*
 * Checks the counter behind PrivacyAndTermsDAO.showPrivacyAndTermsMsg for wallet "12". That wallet
 * has a privacy threshold of 2 and legal content accepted, but no promotional consent. Each of the
 * five rounds first increments the counter, then asks whether the message should be shown.
 */
package com.renrafen.vending.persistence.dao

import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyAndTermsDAOTest {

    @Test
    fun theConsentMessageComesBackEveryThresholdUsesOfAWalletWithoutPromotionalConsent() {
        logInWithWallets("12" to "5.00")
        val wallet = UserWallet().apply {
            walletBrand = "12"
            walletPrivacyConsentThreshold = 2
            walletPrivacy = WalletPrivacyAndTermsModel().apply { isLegalContentAccepted = true }
        }
        UserWalletDAO.updateUserWalletsOnAutologin(listOf(wallet), true)
        PrivacyAndTermsDAO.saveUserPrivacy(UserPrivacyAndTermsModel().apply { isLegalContentAccepted = true }, "7", listOf(wallet))

        val shown = (1..5).map {
            PrivacyAndTermsDAO.increasePrivacyAndTermsCounter()
            PrivacyAndTermsDAO.showPrivacyAndTermsMsg()
        }

        // With threshold 2, the counter values 1 to 5 give the message on 2 and 4 only, that is,
        // on every second use.
        assertEquals(listOf(false, true, false, true, false), shown)
    }
}
