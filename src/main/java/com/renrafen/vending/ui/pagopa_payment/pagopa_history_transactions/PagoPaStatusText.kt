/*
 * Shows a payment's status as a 13sp Gilroy Medium label. It is the completed string in green when
 * isFinalized is true, and the pending string in yellow otherwise.
 */
package com.renrafen.vending.ui.pagopa_payment.pagopa_history_transactions

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.renrafen.vending.R
import com.renrafen.vending.model.dto.PagoPaPayment

@Composable
fun PagoPaStatusText(item: PagoPaPayment) {
    // The comparison with true means a null isFinalized is treated like false and shows as
    // pending.
    if (item.isFinalized == true) {

        // Text returns Unit, so this return only emits the label and ends the call.
        return Text(
            text = stringResource(
                id = R.string.ppa_history_trans_completed
            ),
            color = colorResource(id = R.color.green_success),
            fontSize = 13.sp,
            fontFamily = FontFamily(
                androidx.compose.ui.text.font.Font(R.font.gilroy_medium)
            )
        )

    } else {

        return Text(
            text = stringResource(id = R.string.ppa_history_trans_pending),
            color = colorResource(id = R.color.yellow),
            fontSize = 13.sp,
            fontFamily = FontFamily(androidx.compose.ui.text.font.Font(R.font.gilroy_medium))
        )
    }
}
