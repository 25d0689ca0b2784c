/*
 * Shows one welfare service profile as a clickable card, with an icon on the left and the
 * description and expiry date stacked to its right. WelfareServiceItem supplies the card,
 * elevation and click handler, then hands the profile to WelfareServiceItemMainLayout, which draws
 * everything from the profile's fields. The icon loads asynchronously through Coil, and the colour
 * of the expiry line depends on the profile's expired flag.
 */
package com.renrafen.vending.ui.additional_services.common.composable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.WelfareServiceProfile
import com.renrafen.vending.util.FormatUtil

/**
 * The Card overload that takes onClick is part of Material's experimental API, so this opt-in is
 * required for it to compile.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun WelfareServiceItem(onClick: () -> Unit, item: WelfareServiceProfile) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        elevation = 4.dp
    ) {
        Column {
            WelfareServiceItemMainLayout(item)
        }
    }
}

@Composable
fun WelfareServiceItemMainLayout(item: WelfareServiceProfile){
    // Both columns align to the top, so a short icon column and a taller two-line text column
    // start on the same baseline row.
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxHeight(),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The SVG decoder lets vector icon URLs render; a null URL shows the fallback drawable
            // and a failed load shows the error drawable, both at the same 36dp size.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(item.welfareServiceIconUrl)
                    .decoderFactory(SvgDecoder.Factory())
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .width(36.dp)
                    .height(36.dp),
                error = painterResource(id = R.drawable.arg_promo_circle_mini),
                fallback = painterResource(id = R.drawable.arg_promo_circle_mini)
            )
        }
        Column(
            modifier = Modifier.padding(start = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The bold look comes from the font file itself, while FontWeight stays Normal.
            Text(
                text = item.welfareServiceProfileDes,
                color = colorResource(id = R.color.colorPrimary),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_bold)),
            )
            Spacer(Modifier.height(4.dp))
            // The date is formatted from epoch milliseconds with the current context; it is drawn
            // in grey while the service is active and in the error red once expired is true.
            Text(
                text = FormatUtil.dateFromTimeInMillisForWelfare(item.welfareServiceExpireDate, LocalContext.current),
                color = colorResource(id = if (!item.expired) R.color.solidGrey else R.color.red_error),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_regular)),
            )
        }
    }
}
