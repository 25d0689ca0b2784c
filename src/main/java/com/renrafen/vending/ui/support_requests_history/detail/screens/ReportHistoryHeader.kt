/*
 * Renders one line of section heading text in the solidGrey colour resource at 16sp with the
 * regular font; the history list uses it as the label between ticket cards.
 */
package com.renrafen.vending.ui.support_requests_history.detail.screens

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.renrafen.vending.R

@Composable
fun HistoryHeader(headerText: String){
    // No maxLines is set, so a long header wraps onto more lines.
    Text(
        text = headerText,
        color = colorResource(R.color.solidGrey),
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily(Font(R.font.gilroy_regular))
    )
}
