/*
 * Draws a clickable, rounded filter chip whose look depends on whether it is selected, with an
 * optional packed ARGB `color` as the accent. Everywhere an accent is needed, a null `color` falls
 * back to the `colorPrimary` resource. The caller owns the selection state: it passes
 * `clickedCard` in and changes it through `onClick`.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CustomFilterCard(
    filterName: String,
    clickedCard: Boolean,
    onClick: () -> Unit,
    color: Int?
) {
    // The shape is applied only through `Modifier.clip`; the Card's own `shape` argument is left
    // at its default.
    val roundedCornerShape = RoundedCornerShape(5.dp)

    // The 2dp border always uses the accent colour, whether selected or not, so an unselected chip
    // still shows its outline.
    Card(
        onClick = { onClick() },
        modifier = Modifier.clip(roundedCornerShape),
        border = BorderStroke(
            2.dp,
            if (color == null) colorResource(id = R.color.colorPrimary) else Color(color)
        ),
        backgroundColor = if (clickedCard) {
            // When selected, the card is filled with the opaque accent, for example `colorPrimary`
            // when `color` is null.
            if (color == null) colorResource(id = R.color.colorPrimary) else Color(color)
        } else {
            // When unselected, the fill is the same accent at alpha 0.07, about 7% opacity, giving
            // only a faint tint behind the text.
            if (color == null) colorResource(id = R.color.colorPrimary)
                .copy(alpha = .07f) else Color(color).copy(alpha = .07f)
        },
        elevation = 0.dp
    ) {
        Row(
            modifier = Modifier.padding(5.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text is white on the solid selected fill and accent-coloured otherwise, so it
            // contrasts with the background in both states. The family loads the `gilroy_bold`
            // font file even though the weight is set to Normal.
            Text(
                text = filterName,
                color = if (clickedCard) colorResource(id = R.color.white) else if (color == null)
                    colorResource(
                        id = R.color.colorPrimary
                    ) else Color(color),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )

        }

    }
}
