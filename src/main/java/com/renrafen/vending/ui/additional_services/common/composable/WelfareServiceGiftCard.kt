/*
 * Shows a welfare-service profile as a full-width tinted card with its icon and name. The outer
 * composable draws the card surface and hands the same response and symbol unchanged to the inner
 * composable, which lays out the content inside it.
 */
package com.renrafen.vending.ui.additional_services.common.composable

import androidx.compose.foundation.layout.Arrangement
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
fun WelfareServiceGiftCard(
    response: NewWelfareServiceProfileDetailResponse,
    symbol: String
) {
    // The expired flag is nullable, so only an explicit true dims the card to half opacity; false
    // or null both render it fully opaque. The background is the primary colour at 10% alpha.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (response.expired == true) 0.5f else 1f),
        shape = RoundedCornerShape(5.dp),
        colors = CardDefaults.cardColors(
            containerColor = colorResource(id = R.color.colorPrimary).copy(alpha = 0.1f)
        )
    ) {
        WelfareServiceDetailMainLayoutGiftCard(
            response = response,
            symbol = symbol
        )
    }
}

/**
 * The opt-in is needed because Glide's Compose integration marks GlideImage as experimental.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun WelfareServiceDetailMainLayoutGiftCard(
    response: NewWelfareServiceProfileDetailResponse,
    symbol: String
) {
    // The 20dp padding insets all content from the card edges.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Glide loads the icon from the profile's URL into a fixed 48 by 48 box, so the row
            // keeps its size while the image is still loading.
            GlideImage(
                model = response.welfareIconUrl,
                contentDescription = "cardImg",
                modifier = Modifier
                    .height(48.dp)
                    .width(48.dp)
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The name uses the primary colour and the bundled gilroy_bold font, with SemiBold
            // weight also requested.
            Text(
                text = response.welfareProfileName,
                color = colorResource(id = R.color.colorPrimary),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )
        }
        // Adds a 10dp gap below the icon row, inside the padded column.
        Spacer(modifier = Modifier.height(10.dp))
    }
}
