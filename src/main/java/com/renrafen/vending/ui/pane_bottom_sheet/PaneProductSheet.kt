/*
 * Builds a BottomSheetDialog whose Compose content lists one card per product in the response, and
 * each card reports its item and quantity back into picked. Dismissing the sheet in any way, the
 * button included, copies picked into ConnectionUtils and then calls onClosed.
 */
package com.renrafen.vending.ui.pane_bottom_sheet

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrafen.vending.R
import com.renrafen.vending.ui.base.ConnectionUtils
import com.renrafen.vending.util.network.models.ProductWithNoTagRequest
import com.renrafen.vending.util.network.models.StartConnectionResponse

/**
 * The sheet of the products without a tag that a machine's session offers (startConnection's
 * productsWithoutTags), shown before the modes: the user picks them with their quantities, one
 * PaneItemCard each, and the picks go with the connection (ConnectionUtils) once the sheet closes.
 */
object PaneProductSheet {

    fun show(context: Context, response: StartConnectionResponse?, onClosed: () -> Unit) {
        // Keyed by product description and kept in insertion order: two products with the same
        // description share one entry, and a null item uses the null key.
        val picked = linkedMapOf<String?, Int>()
        val sheet = BottomSheetDialog(context)
        sheet.setContentView(ComposeView(context).apply {
            setContent {
                Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                    // A null response or an empty list shows only the continue button.
                    response?.productsWithoutTags.orEmpty().forEach { product ->
                        PaneItemCard({ item, quantity ->
                            if (quantity > 0) picked[item?.fridgeProdDes] = quantity else picked.remove(item?.fridgeProdDes)
                        }, product)
                        Spacer(Modifier.height(8.dp))
                    }
                    Button(onClick = { sheet.dismiss() }) { Text(stringResource(R.string.continue_btn)) }
                }
            }
        })
        sheet.setOnDismissListener {
            // Runs on every dismissal: a sheet closed with no picks sets productWithoutTag to an
            // empty list and isPane to false.
            ConnectionUtils.productWithoutTag = picked.map { (description, quantity) -> ProductWithNoTagRequest(description, quantity) }
            ConnectionUtils.isPane = picked.isNotEmpty()
            onClosed()
        }
        sheet.show()
    }
}
