/*
 * Renders a welfare service profile as a tinted card whose opacity comes from
 * GraphicsUtil.setAlphaIfExpired with the response's expired flag. WelfareServiceDetailCard wraps
 * WelfareServiceDetailMainLayout, which shows an icon and the profile name in a row.
 * WelfareServiceDetailSetUpRecurrence takes recurrence details and lays out hour chips and day
 * recurrence items in horizontal lazy rows, each row drawn only when its list allows.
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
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
import com.renrafen.vending.model.dto.NewWelfareServiceProfileDetailResponse
import com.renrafen.vending.ui.common_composable.graphics_util.GraphicsUtil
import com.renrafen.vending.util.network.models.WelfareServiceDetailProfileRecurrenceDetails

@Composable
fun WelfareServiceDetailCard(response: NewWelfareServiceProfileDetailResponse) {

    // The alpha is applied to the Card modifier, so the container, icon and text all fade together
    // rather than each child being dimmed separately.
    val alpha = GraphicsUtil.setAlphaIfExpired(response.expired)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(alpha),
        shape = RoundedCornerShape(5.dp),

        colors = CardDefaults.cardColors(
            containerColor = colorResource(id = R.color.colorPrimary).copy(alpha = 0.1f)
        ),
    ) {

        WelfareServiceDetailMainLayout(response)
    }
}

@Composable
fun WelfareServiceDetailMainLayout(response: NewWelfareServiceProfileDetailResponse) {
    Column(
        modifier = Modifier
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SvgDecoder lets Coil decode SVG icon URLs as well as bitmap formats. The same
            // drawable is used as error, shown when loading fails, and as fallback, shown when the
            // URL is null, so the header always has a 48dp icon.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(response.welfareIconUrl)
                    .decoderFactory(SvgDecoder.Factory())
                    .build(),
                contentDescription = null,
                modifier = Modifier.width(48.dp).height(48.dp),
                error = painterResource(id = R.drawable.arg_promo_circle_mini),
                fallback = painterResource(id = R.drawable.arg_promo_circle_mini)
            )

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = response.welfareProfileName,
                color = colorResource(id = R.color.colorPrimary),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )
        }

        // This 10dp spacer is the column's last child, so it only leaves a gap below the header
        // row.
        Spacer(modifier = Modifier.height(10.dp))

    }
}

@Composable
fun WelfareServiceDetailSetUpRecurrence(recurrence: WelfareServiceDetailProfileRecurrenceDetails) {

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Only null is checked here, so an empty hours list still composes an empty LazyRow,
        // unlike the day list below.
        if (recurrence.welfareProfileRecurrenceListHours != null) {

            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {

                // The !! depends on the null check above. Each item also emits a 5dp Spacer next
                // to its chip, on top of the row's spacedBy(5.dp) arrangement.
                items(recurrence.welfareProfileRecurrenceListHours!!) {hour->
                    WelfareServiceChipHour(hour)
                    Spacer(modifier = Modifier
                        .width(5.dp))
                }
            }
        }

        // The day list needs to be both non-null and non-empty. The 20dp spacer sits inside this
        // branch, so the gap below the hours row appears only when day items follow.
        if (recurrence.welfareProfileRecurrenceList != null && recurrence.welfareProfileRecurrenceList!!.isNotEmpty()) {

            Spacer(modifier = Modifier.height(20.dp))

            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {

                items(recurrence.welfareProfileRecurrenceList!!) {recurrenceItem->
                    WelfareServiceDayRecurrenceItem(recurrenceItem)
                    Spacer(modifier = Modifier.width(5.dp))
                }
            }
        }
    }
}
