package com.renrafen.vending.ui.support_requests_history

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.model.CreditProblemInfo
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

    private fun find(view: View): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    /** The screen's Compose nodes, each with the texts of its merged content. */
    private fun nodes(root: View): List<Pair<SemanticsNode, String>> =
        find(root)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()
            .map { it to it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { t -> t.text } }

    @Test
    fun aTicketOpenedAtTheServerIsListedAndItsDetailShowsItsText() {
        logInAtBackend("+393330000091")
        goOnline()
        val problem = CreditProblemInfo().apply {
            contentCode = "CREDIT_OTHER"; desc = "Il distributore ha trattenuto la moneta"; creditAmount = 2.0
        }
        SmartVendingClient.openTicketForCreditProblem(SmartVendingApplication.appContext, null, "CREDIT", problem, false, emptyList())
            .blockingAwait()

        val root = Robolectric.buildActivity(SupportRequestHistoryActivity::class.java).setup().get().window.decorView
        idleMainUntil { nodes(root).any { (node, text) -> "Problema di credito" in text && SemanticsActions.OnClick in node.config } }
        nodes(root).first { (node, text) -> "Problema di credito" in text && SemanticsActions.OnClick in node.config }
            .first.config[SemanticsActions.OnClick].action!!.invoke()

        idleMainUntil { nodes(root).any { (_, text) -> "Il distributore ha trattenuto la moneta" in text } }
    }
}
