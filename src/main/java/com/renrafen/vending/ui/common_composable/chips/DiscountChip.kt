/*
 * Draws a small badge that shows a discount as a negative percentage, with green text on a
 * translucent green background. The chip's onClick is an empty lambda, so it only displays a value
 * and reacts to nothing. The caller passes just the number, and the sign and percent mark are
 * added here.
 */
package com.renrafen.vending.ui.common_composable.chips

import androidx.compose.foundation.layout.height
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R

/**
 * Material's Chip is marked experimental, so this opt-in is needed for the call to compile.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DiscountChip(
    discount: String,
    modifier: Modifier = Modifier,
) {

    // The label is built as a minus sign, then the discount, then a percent sign, so a discount of
    // "15" shows as "-15%". A value that already has a sign, such as "-15", would show as "--15%".
    Chip(
        onClick = { },
        modifier = modifier.height(24.dp),
        colors = ChipDefaults.chipColors(backgroundColor = colorResource(R.color.greenTransparent)),
        content = {
            Text(
                text = "-$discount%",
                color = colorResource(R.color.green_success),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_semi_bold))
            )
        }
    )
}
