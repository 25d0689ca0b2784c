package com.renrafen.vending.util

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.renrafen.vending.util.network.idleMainUntil

private fun composeRoot(view: View): RootForTest? =
    view as? RootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { composeRoot(it) }

/** The Compose nodes under the view, each with the texts of its merged content. */
fun composeNodes(root: View): List<Pair<SemanticsNode, String>> =
    composeRoot(root)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()
        .map { it to it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { t -> t.text } }

/** Clicks the Compose node that shows the text, once it is there. */
fun clickComposeNode(root: View, text: String) {
    val clickable = { composeNodes(root).firstOrNull { (node, texts) -> text in texts && SemanticsActions.OnClick in node.config } }
    idleMainUntil { clickable() != null }
    clickable()!!.first.config[SemanticsActions.OnClick].action!!.invoke()
}
