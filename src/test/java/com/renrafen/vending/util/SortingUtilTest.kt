/*
 * Checks how notifications are grouped for display: those still awaiting an answer go first under
 * the evidence header, and the rest go under the other header. It also checks which status ends
 * each notification type.
 */
package com.renrafen.vending.util

import com.renrafen.vending.R
import com.renrafen.vending.model.singlerow.NotificationHeaderModel
import com.renrafen.vending.model.singlerow.SingleRowNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SortingUtilTest {

    private fun notification(type: String?, status: String?) =
        SingleRowNotification().apply { setType(type); setTextStatus(status) }

    @Test
    fun notificationsAwaitingAnAnswerAreListedFirstUnderTheirOwnHeader() {
        val acceptedGift = notification("GIFT", "ACCEPTED")
        val pendingCredit = notification("CREDIT", null)
        val pendingRecharge = notification("ONLINE_RECHARGE", "PENDING")
        // A header already present in the input, which the sort must drop rather than keep.
        val staleHeader = NotificationHeaderModel(R.string.notification_other_text)

        val rows = SortingUtil.sortingNotificationList(listOf(staleHeader, acceptedGift, pendingCredit, pendingRecharge))

        // Expects two headers plus three notifications: the stale header does not survive, and the
        // pending rows keep their input order.
        assertEquals(5, rows.size)
        assertEquals(R.string.notification_evidence_text, (rows[0] as NotificationHeaderModel).headerTextRes)
        assertEquals(listOf(pendingCredit, pendingRecharge), rows.subList(1, 3))
        assertEquals(R.string.notification_other_text, (rows[3] as NotificationHeaderModel).headerTextRes)
        assertEquals(acceptedGift, rows[4])
    }

    @Test
    fun eachNotificationTypeEndsWithItsOwnFinalStatuses() {
        assertTrue(SortingUtil.checkInteractiveNotification(notification("CALLFRIEND_GIFT", "PROMO_REFUSED")))
        // The same status is final for one gift type and not for another.
        assertFalse(SortingUtil.checkInteractiveNotification(notification("SOCIAL_GIFT", "PROMO_REFUSED")))
        assertTrue(SortingUtil.checkInteractiveNotification(notification("COFFEE_FRIEND_GIFT", "ACCEPTED")))
        assertFalse(SortingUtil.checkInteractiveNotification(notification("COFFEE_FRIEND_GIFT", "ACCEPTED_CREDIT")))
        // A missing type never counts as interactive. A PROMO without a status does not count
        // either, unlike a CREDIT without a status in the first test.
        assertFalse(SortingUtil.checkInteractiveNotification(notification(null, null)))
        assertFalse(SortingUtil.checkInteractiveNotification(notification("PROMO", null)))
    }
}
