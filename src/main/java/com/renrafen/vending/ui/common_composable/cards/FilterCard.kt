/*
 * Draws a clickable, rounded filter chip that is always themed with the `colorPrimary` resource
 * and switches its look on the caller-supplied `clickedCard` flag. It mirrors `CustomFilterCard`
 * but takes no colour parameter.
 */
package com.renrafen.vending.ui.common_composable.cards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FilterCard(
    filterName: String,
    clickedCard: Boolean,
    onClick: () -> Unit
) {
    // The shape only clips the card through the modifier and is not passed as the Card's `shape`
    // argument.
    val roundedCornerShape = RoundedCornerShape(5.dp)

    Card(
        onClick = { onClick() },
        modifier = Modifier.clip(roundedCornerShape),
        border = BorderStroke(2.dp, colorResource(id = R.color.colorPrimary)),
        backgroundColor = if (clickedCard) {
            colorResource(id = R.color.colorPrimary)
        } else {
            // An unselected chip gets primary at alpha 0.07, so only the 2dp border and the text
            // carry full colour.
            colorResource(id = R.color.colorPrimary).copy(alpha = .07f)
        },
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(5.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label is white on the selected fill and primary on the faint unselected tint,
            // which keeps it readable either way.
            Text(
                text = filterName,
                color = if (clickedCard) colorResource(id = R.color.white) else
                    colorResource(id = R.color.colorPrimary),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )

        }

    }
}
