/*
 * Draws a small label chip that only displays text, with background and text colors chosen by the
 * caller. Both colors arrive as color resource IDs and are resolved with colorResource. Height,
 * font size and font are the same as in DiscountChip, and the onClick lambda is empty.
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
 * Material's Chip is experimental, so it needs this opt-in.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun StatusChip(
    chipColor: Int,
    textChipColor: Int,
    text: String,
    modifier: Modifier = Modifier,
) {

    // chipColor and textChipColor must be resource IDs such as R.color.green_success, not ARGB
    // color ints, because colorResource looks each one up as a resource.
    Chip(
        onClick = { },
        modifier = modifier.height(24.dp),
        colors = ChipDefaults.chipColors(backgroundColor = colorResource(chipColor)),
        content = {
            Text(
                text = text,
                color = colorResource(textChipColor),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_semi_bold))
            )
        }
    )
}
