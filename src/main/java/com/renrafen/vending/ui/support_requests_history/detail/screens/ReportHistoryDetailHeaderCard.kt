/*
 * Draws a full-width card with rounded corners, filled with the primary colour resource, that
 * shows a title above a subtitle in white 16sp text. The title uses the semi-bold face and the
 * subtitle the regular face, with a fixed gap between them.
 */
package com.renrafen.vending.ui.support_requests_history.detail.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

@Composable
fun ReportHistoryDetailHeaderCard(title: String, subtitle: String){
    // clip comes before background, so the fill is painted inside the rounded 5dp corners;
    // swapped, the colour would fill square corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(5.dp))
            .background(
                colorResource(R.color.colorPrimary)
            ), contentAlignment = Alignment.TopStart
    ) {
        // The 20dp padding insets both lines from every edge of the card, so the text stays clear
        // of the rounded corners.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.gilroy_semi_bold))
            )
            // The 10dp gap is fixed, so it stays even when either string is empty.
            Spacer(Modifier.height(10.dp))
            Text(
                text = subtitle,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_regular)))
        }

    }
}
