/*
 * Renders a welfare service profile header for free-vend screens from a
 * NewWelfareServiceProfileDetailResponse. The card composable sets the header's opacity from the
 * expiry flag and passes its content to the main layout. The main layout shows the remotely loaded
 * service icon beside the profile name. A separate explanation composable shows a tinted info icon
 * beside a fixed localized message about cumulative delivery.
 */
package com.renrafen.vending.ui.additional_services.common.composable

import androidx.compose.foundation.Image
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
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
fun WelfareServiceDetailCardFreeVend(response: NewWelfareServiceProfileDetailResponse) {
    Column {
        // Only the top corners are rounded, and the container uses the primary color at 10% alpha,
        // giving a lightly tinted header. The alpha modifier compares expired to true, so both
        // false and null keep full opacity. An expired profile draws the whole card, content
        // included, at half opacity.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (response.expired == true) 0.5f else 1.0f),
            shape = RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(id = R.color.colorPrimary).copy(alpha = 0.10f)
            )
        ) {
            WelfareServiceDetailMainLayoutFreeVend(response = response)
        }
    }
}


@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun WelfareServiceDetailMainLayoutFreeVend(response: NewWelfareServiceProfileDetailResponse) {
    Column(modifier = Modifier.padding(20.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically) {

            // Glide loads welfareIconUrl asynchronously. The fixed 48dp by 48dp size means the
            // icon slot takes the same space before and after the image arrives.
            GlideImage(
                model = response.welfareIconUrl,
                contentDescription = "cardImg",
                modifier = Modifier
                    .height(48.dp)
                    .width(48.dp)
            )

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = response.welfareProfileName,
                color = colorResource(R.color.colorPrimary),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )
        }


        // This spacer sits inside the 20dp padding, so the gap below the row totals 30dp against
        // 20dp above it.
        Spacer(modifier = Modifier.height(10.dp))

    }
}
@Composable
fun WelfareServiceDetailMainLayoutFreeVendExplaination(response: NewWelfareServiceProfileDetailResponse) {
    Column(modifier = Modifier.padding(20.dp)) {
        // Top alignment keeps the 20dp icon level with the first line of text when the message
        // wraps onto several lines.
        Row(
            verticalAlignment = Alignment.Top) {

            // The drawable is tinted with the primary color, matching the text beside it.
            Image(
                painter = painterResource(id = R.drawable.mp_info_light), // Use the resource ID directly
                contentDescription = "cardImg",
                modifier = Modifier
                    .height(20.dp)
                    .width(20.dp),
                colorFilter = ColorFilter.tint(colorResource(id = R.color.colorPrimary))
            )

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = stringResource(id = R.string.welfare_service_details_cumulative_delivery_text),
                color = colorResource(R.color.colorPrimary),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )
        }


        // As in the main layout, this adds 10dp to the bottom padding, for a total of 30dp below
        // the row.
        Spacer(modifier = Modifier.height(10.dp))

    }
}
