/*
 * Opens a credit-problem ticket straight through the client, then starts the history screen and
 * expects to find that ticket under its category. Clicking the Compose node labelled Problema di
 * credito must lead to a node showing the ticket's description.
 */
package com.renrafen.vending.ui.support_requests_history

import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.model.CreditProblemInfo
import com.renrafen.vending.util.clickComposeNode
import com.renrafen.vending.util.composeNodes
import com.renrafen.vending.util.network.SmartVendingClient
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The support request history as the support tab opens it. */
@RunWith(RobolectricTestRunner::class)
class SupportRequestHistoryActivityTest {

    @Test
    fun aTicketOpenedAtTheServerIsListedAndItsDetailShowsItsText() {
        logInAtBackend("+393330000091")
        goOnline()
        val problem = CreditProblemInfo().apply {
            contentCode = "CREDIT_OTHER"; desc = "Il distributore ha trattenuto la moneta"; creditAmount = 2.0
        }
        // blockingAwait holds the test until the call completes, so the ticket exists before the
        // screen is built; an error from the call fails the test here.
        SmartVendingClient.openTicketForCreditProblem(SmartVendingApplication.appContext, null, "CREDIT", problem, false, emptyList())
            .blockingAwait()

        val root = Robolectric.buildActivity(SupportRequestHistoryActivity::class.java).setup().get().window.decorView
        clickComposeNode(root, "Problema di credito")

        // Text is matched by containment within each node's merged texts, so the description may
        // share a node with other text.
        idleMainUntil { composeNodes(root).any { (_, text) -> "Il distributore ha trattenuto la moneta" in text } }
    }
}
