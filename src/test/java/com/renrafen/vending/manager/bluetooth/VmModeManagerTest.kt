/*
 * Checks the payment modes VmModeManager builds for a start-connection answer, and their Italian
 * titles. answer parses a JSON fragment into a StartConnectionResponse after adding three fixed
 * fields. The first test covers online methods, offline modes, and whether the wallet is added
 * next to a free vend. The second covers a session promo becoming a discount or surcharge mode.
 */
package com.renrafen.vending.manager.bluetooth

import com.google.gson.Gson
import com.renrafen.vending.model.FreeVendMode
import com.renrafen.vending.model.LocalDiscountSurchargeMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.dto.UserWallet
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.dao.logInWithWallets
import com.renrafen.vending.repository.RepositoryModule
import com.renrafen.vending.util.network.models.StartConnectionResponse
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The payment modes offered for a start-connection answer, with the texts of the app. */
@RunWith(RobolectricTestRunner::class)
class VmModeManagerTest {

    private val modes = RepositoryModule.provideVmModeManager(RuntimeEnvironment.getApplication())
    private val coffeeMachine = VendingMachine("00:11:22:33:44:55", "SVD1000001", 1, false, 0, 0, null, "10")

    /**
     * The fragment is placed after the fixed fields, so it must start with a field and may not be
     * empty.
     */
    private fun answer(json: String): StartConnectionResponse = Gson().fromJson(
        """{"toUseCustomPrices":false,"activeWelfareServices":[],"activeVmServices":[],$json}""", StartConnectionResponse::class.java)

    private fun List<VmMode>.titles() = map { it.title }

    @Test
    fun theWalletShowsItsCreditAndFreeVendsWithPriorityLeaveItOut() {
        logInWithWallets("10" to "10.00")
        // Gives wallet brand "10" two free vends, shown with two decimal places in EUR.
        UserWalletDAO.updateUserWalletsOnAutologin(listOf(UserWallet().apply {
            walletBrand = "10"; walletCurrencyCode = "EUR"; walletDecimalPlaces = 2; walletFreeVend = 2
        }), false)

        val online = modes.getOnlineModes(answer(""""paymentMethods":[{"paymentMethodType":"CREDIT_CARD"},
            {"paymentMethodType":"WALLET","paymentMethodCredit":7.5},{"paymentMethodType":"SATISPAY"}]"""))
        // Of the three methods, only the wallet and the card give modes: the wallet comes first
        // with 7.5 written as €7.50, and SATISPAY gives none.
        assertEquals(listOf("Credito €7.50", "Paga con carta"), online.titles())

        val freeVendFirst = modes.calculateOfflineVmModes(coffeeMachine, answer(""""walletCredit":10""")).toMutableList()
        val walletToo = freeVendFirst.toMutableList()
        // The same offline list goes in twice. With the last flag true the wallet is left out
        // beside the free vend, and with it false the wallet is added after it.
        modes.checkDuplicateAndAddWallet(freeVendFirst, coffeeMachine, false, true)
        modes.checkDuplicateAndAddWallet(walletToo, coffeeMachine, false, false)

        assertEquals(listOf("Bevanda calda omaggio"), freeVendFirst.titles())
        assertEquals("Hai 2 bevande calde omaggio", freeVendFirst[0].description)
        // freeUse takes the wallet's two free vends.
        assertEquals(2, (freeVendFirst[0] as FreeVendMode).freeUse)
        assertEquals(listOf("Bevanda calda omaggio", "Credito €10.00"), walletToo.titles())
    }

    @Test
    fun thePromoOfTheSessionIsADiscountOrASurchargeInPlaceOfTheWallet() {
        // Builds an answer whose session vendMode names a promo, and whose active promo is
        // DISCOUNT number 12 with the given percentage.
        fun promoSession(vendMode: String, discount: Int) = modes.getActiveSessionData(answer(
            """"activeSessionData":{"vendMode":"$vendMode"},"activePromo":{"promoId":12,"promoType":"DISCOUNT",
            "promoTitle":"Sconto caffè","promoDescription":"Su ogni caffè","promoDiscountPerc":$discount}"""), coffeeMachine)

        val discount = promoSession("PROMO:12", 20).toMutableList()
        modes.checkDuplicateAndAddWallet(discount, coffeeMachine, false, true)

        // A 20% discount is shown as paying 80% of the price, with promo id 12 and its description
        // kept.
        assertEquals(listOf("Sconto: paghi il 80% del prezzo"), discount.titles())
        val mode = discount[0] as LocalDiscountSurchargeMode
        assertEquals(listOf(80, 12, "Su ogni caffè"), listOf(mode.discountPercentage, mode.promoId, mode.description))
        // A negative percentage becomes a surcharge: -10 gives 110%.
        assertEquals(listOf("Maggiorazione: paghi il 110% del prezzo"), promoSession("PROMO:12", -10).titles())
        // A session naming promo 13 does not match active promo 12, so no mode is offered.
        assertEquals(emptyList<String>(), promoSession("PROMO:13", 20).titles())
    }
}
