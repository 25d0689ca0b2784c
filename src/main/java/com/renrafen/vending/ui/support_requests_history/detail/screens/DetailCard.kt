/*
 * Draws a white rounded card with a semi-bold primary-colored title above grey body text. With a
 * status, StatusRow draws the title next to a small circle whose color comes from
 * SupportHistoryManager.getChipColorTextBasedOnReportStatus. Without a status, the title stands
 * alone. The body shows the given details, or an Italian message picked from the status by
 * setUpStatusTextBasedOnState when the details are null or empty.
 */
package com.renrafen.vending.ui.support_requests_history.detail.screens

import androidx.annotation.ColorRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager

/**
 * A non-null status changes both the title row and the body fallback, so with details and status
 * both null the body is an empty Text.
 */
@Composable
fun DetailCard(
    title: String,
    details: String?,
    status: String?
){

    // clip comes before background so the white fill is cut to the 5dp rounded corners; in the
    // other order the corners would be painted square.
    Box(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(5.dp))
        .background(colorResource(R.color.white))
        ,
        contentAlignment = Alignment.TopStart){

        Column(modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            if(status != null){

                StatusRow(
                    title = title,
                    status = status
                )

            }
            else{

                Text(text = title,
                    color = colorResource(R.color.colorPrimary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily(Font(R.font.gilroy_semi_bold))
                )

            }

            // The 10dp gap stays even when the body text below turns out empty.
            Spacer(modifier = Modifier.height(10.dp))

            // Falls back to a text derived from the status when no details are given
            Text(text = if(!details.isNullOrEmpty()) details else if(status != null) setUpStatusTextBasedOnState(status) else "",
                color = colorResource(R.color.solidGrey),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_regular))
            )

        }

    }
}

@Composable
fun StatusRow(title: String, status: String){

    // The row aligns to Bottom, but the dot overrides this with CenterVertically, so the 16dp
    // circle is centered against the title's line height.
    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {

        Text(text = title,
            color = colorResource(R.color.colorPrimary),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily(Font(R.font.gilroy_semi_bold))
        )

        Spacer(modifier = Modifier.width(8.dp))

        // The fill comes from SupportHistoryManager mapping the raw status string, not from
        // setUpColorBasedOnState below.
        Box(modifier = Modifier
            .height(16.dp)
            .width(16.dp)
            .clip(CircleShape)
            .background(colorResource(SupportHistoryManager.getChipColorTextBasedOnReportStatus(status)))
            .align(Alignment.CenterVertically)
        )

    }

}

/**
 * Maps the three known status strings to color resources; any other string, such as "CLOSED",
 * yields 0.
 */
@ColorRes
private fun setUpColorBasedOnState(status: String): Int {

    return when(status){

        "OPENED" -> R.color.yellow

        "OK" -> R.color.green_success

        "CONTACT_OPERATOR" -> R.color.red_error

        else -> 0
    }
}

/**
 * Matching is exact and case-sensitive, so "opened" falls to the else branch and the body renders
 * blank.
 */
private fun setUpStatusTextBasedOnState(status: String): String {

    return when(status){

        "OPENED" -> "In lavorazione"

        "OK" -> "Rimborso effettuato"

        "CONTACT_OPERATOR" -> "Risulta necessario contattare un operatore"

        else -> ""
    }
}
