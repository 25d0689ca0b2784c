/*
 * Each test logs in with wallet brand "10" holding 1.00 and feeds credit notifications for one
 * machine through notify. It then checks the result type of each notification and the local credit
 * left afterwards.
 */
package com.renrafen.vending.manager.bluetooth

import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.logInWithWallets
import com.renrafen.vending.ui.connection.vm_connection.model.LastOperation
import com.renrafen.vending.util.BleUtils.BleNotificationType
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** How the credit notifications of a machine are settled on the device. */
@RunWith(RobolectricTestRunner::class)
class BleSessionManagerTest {

    private val session = BleSessionManager(RuntimeEnvironment.getApplication(), null)
    private val coffee = VendingMachine("00:11:22:33:44:55", "SVD1000001", 1, false, 0, 0, null, "10")

    /**
     * Wraps the amount and id in a NORMAL VmNotification that carries the current local credit and
     * the machine's address and name. runBlocking is used because the processing call suspends.
     */
    private fun notify(credit: String, id: Int, mode: VmMode) = runBlocking {
        session.processCreditNotificationSuspend(VmNotification(BigDecimal(credit), id, BleNotificationType.NORMAL, 3, null, "",
            UserDAO.getCurrentLocalCredit(), coffee.bleAddress, coffee.bleName, 0), coffee, mode)
    }

    /**
     * compareTo ignores scale, so "0.7" and "0.70" are equal.
     */
    private fun assertCredit(expected: String) = assertEquals(0, UserDAO.getCurrentLocalCredit().compareTo(BigDecimal(expected)))

    @Test
    fun eachNotificationIsChargedOnceInOrderAndOnlyWithinTheCredit() {
        logInWithWallets("10" to "1.00")
        val wallet = WalletMode("Credito", null, 0, false)

        // The first notification with id 0 gives transactionType 0, and the same one again gives
        // 1.
        assertEquals(0, (notify("-0.30", 0, wallet) as CreditNotificationResult.Success).transactionType)
        // the same notification again is settled, not charged twice
        assertEquals(1, (notify("-0.30", 0, wallet) as CreditNotificationResult.Success).transactionType)
        // 1.00 - 0.30 = 0.70, so the repeated notification was charged only once.
        assertCredit("0.70")
        // beyond the credit, and so again when the machine sends it once more
        assertTrue(notify("-0.90", 1, wallet) is CreditNotificationResult.Error)
        assertTrue(notify("-0.90", 1, wallet) is CreditNotificationResult.Error)
        // Id 2 for 0.20 fits, leaving 0.50. Id 1 sent after id 2 is refused, and the credit stays
        // 0.50.
        assertTrue(notify("-0.20", 2, wallet) is CreditNotificationResult.Success)
        // ids never go back
        assertTrue(notify("-0.20", 1, wallet) is CreditNotificationResult.Error)
        assertCredit("0.50")
    }

    @Test
    fun aCardSessionTakesThePreAuthorisedAmountWhateverItsScale() {
        logInWithWallets("10" to "1.00")
        // The card is pre-authorised for 2.00, and a notification of "2.0", with a different
        // scale, is still accepted.
        val card = CreditCardMode("Carta", null, 0, "CREDIT_CARD", null).apply { preAuthAmount = BigDecimal("2.00") }

        assertTrue(notify("2.0", 0, card) is CreditNotificationResult.Success)
        // A card payment leaves the wallet's 1.00 untouched.
        assertCredit("1.00")
        // no credit at all: the machine can't charge the card
        val offline = notify("0.00", 1, card) as CreditNotificationResult.Error
        // A notification of 0.00 on a card session is reported as CreditCardPurchaseModuleOffline.
        assertEquals(LastOperation.CreditCardPurchaseModuleOffline, offline.lastOperationError)
    }
}
