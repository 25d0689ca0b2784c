/*
 * Draws a welfare-profile bonus card from a detail response. WelfareServiceBonusDetailCard wraps
 * WelfareServiceBonusDetailMainLayout in a full-width card with a faint primary-color background
 * and rounded top corners. It drops the whole card to half opacity when the response is marked
 * expired. The inner layout places the profile icon, loaded by Glide, beside the profile name in a
 * padded row.
 */
package com.renrafen.vending.ui.additional_services.common.composable

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.NewWelfareServiceProfileDetailResponse

@Composable
fun WelfareServiceBonusDetailCard(
    response: NewWelfareServiceProfileDetailResponse,
    symbol: String
) {
    Column {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (response.expired == true) 0.5f else 1f),
            shape = RoundedCornerShape(topEnd = 5.dp, topStart = 5.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(id = R.color.colorPrimary)
                    .copy(alpha = 0.1f)
            )
        ) {
            WelfareServiceBonusDetailMainLayout(response,symbol)
        }
    }
}


@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun WelfareServiceBonusDetailMainLayout(
    response: NewWelfareServiceProfileDetailResponse,
    symbol: String
) {
    Column( modifier = Modifier.padding(20.dp) ) {
        Row(verticalAlignment = Alignment.CenterVertically ) {
            // The icon is fetched from welfareIconUrl and shown in a fixed 48 by 48 dp box, so the
            // row keeps the same height whatever size the image has.
            GlideImage(
                model = response.welfareIconUrl,
                contentDescription = "cardImg",
                modifier = Modifier
                    .height(48.dp)
                    .width(48.dp),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The name uses the same primary color as the card tint, at full strength, so it
            // stands out against the lighter background.
            Text(
                fontSize = 24.sp,
                text = response.welfareProfileName,
                color = colorResource(id = R.color.colorPrimary),
                fontFamily = FontFamily(Font(R.font.gilroy_bold)),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

}
