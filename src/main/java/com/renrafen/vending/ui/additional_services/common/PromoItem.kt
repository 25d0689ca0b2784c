/*
 * Renders a scrolling list of promotion cards and reports which promotion the user taps. PromoItem
 * places each SinglePromoModel in a LazyColumn of clickable cards. A tap passes a Triple of the
 * promo's id, title and extra data to navigate. PromoItemMainLayout draws one card's contents.
 * Both functions share the isActive flag, and that flag, together with each promo's start, expiry
 * and taken fields, decides which status line appears under the description.
 */
package com.renrafen.vending.ui.additional_services.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.renrafen.vending.R
import com.renrafen.vending.ui.new_promo_page.model.NewPromoListResponse
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.network.models.PromoExtraData
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.Triple

private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

/**
 * The navigate parameter type allows null, but this function only ever passes a non-null Triple
 * built from the tapped promo. isActive is forwarded unchanged to every card, so all cards in one
 * list follow the same active or inactive date rules.
 */
@Composable
fun PromoItem(isActive: Boolean,
              item: List<NewPromoListResponse.SinglePromoModel>,
              navigate: (Triple<Int, String, PromoExtraData?>?) -> Unit) {

    // Adds 20 dp of padding around the whole list and a 10 dp gap between cards. The list scrolls
    // on its own, so placing it inside another vertically scrolling parent with unbounded height
    // makes Compose fail at measure time.
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Emits one card per element, in list order; an empty list renders only the padding.
        items(item) { promo ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { navigate(Triple(promo.promoId, promo.promoTitle, promo.promoExtraData)) }
            ) {
                PromoItemMainLayout(isActive, promo)
            }
        }
    }
}

/**
 * Lays one promo out as an icon column on the left and a text column holding the title, the
 * description and a status row.
 */
@Composable
fun PromoItemMainLayout(isActive: Boolean, item: NewPromoListResponse.SinglePromoModel) {
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An icon that is null or empty skips the network request and uses the bundled
            // drawable instead. Both branches are 36 by 36 dp, so the text column starts at the
            // same offset on every card.
            if (!item.promoIcon.isNullOrEmpty()) {
                // The SvgDecoder factory lets Coil decode an SVG icon, which its default decoders
                // cannot render.
                AsyncImage(
                    model = ImageRequest
                        .Builder(LocalContext.current)
                        .data(data = item.promoIcon)
                        .decoderFactory(SvgDecoder.Factory())
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                )
            } else {
                // The fallback drawable is tinted with the primary color, which also matches the
                // title text.
                Image(
                    painter = painterResource(id = R.drawable.arg_option_promo),
                    contentDescription = "cardImg",
                    modifier = Modifier
                        .height(36.dp)
                        .width(36.dp),
                    colorFilter = ColorFilter.tint(colorResource(R.color.colorPrimary))
                )
            }
        }

        // The 10 dp start padding keeps the text away from the icon.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .padding(start = 10.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = item.promoTitle,
                    color = colorResource(R.color.colorPrimary),
                    fontFamily = FontFamily(Font(R.font.gilroy_semi_bold)),
                    fontSize = 16.sp,
                )
            }
            Spacer(
                modifier = Modifier
                    .height(4.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = item.promoDescription,
                    color = colorResource(R.color.darkGray),
                    fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                    fontSize = 14.sp
                )

            }
            Spacer(
                modifier = Modifier
                    .height(4.dp)
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The branches are tested in order and at most one runs. All three require
                // promoTaken not to be true, and null counts as not taken. Example: an active
                // promo with both dates shows the valid-from-to line. An active promo with only an
                // expiry shows the expires line. An inactive promo with an expiry shows its
                // expired date in red. A promo with no expiry, active or not, shows no date line.
                if (isActive && item.promoExpireTime != null && item.promoStartTime != null && item.promoTaken != true){
                    // Both dates are formatted with the current context and passed to the string
                    // resource as its first and second format arguments, start before end.
                    val startDate = FormatUtil.formatExpireDateForPromo(item.promoStartTime, LocalContext.current)
                    val endDate = FormatUtil.formatExpireDateForPromo(item.promoExpireTime, LocalContext.current)
                    Text(
                        text = stringResource(id = R.string.new_promo_details_page_valid_from_to_text, startDate, endDate),
                        color = colorResource(R.color.solidGrey),
                        fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                        fontSize = 14.sp
                    )
                }else if (isActive && item.promoExpireTime != null && item.promoTaken != true){
                    val expireDate = FormatUtil.formatExpireDateForPromo(item.promoExpireTime, LocalContext.current)
                    Text(
                        text = stringResource(id = R.string.welfare_service_details_expires_in, expireDate),
                        color = colorResource(R.color.solidGrey),
                        fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                        fontSize = 14.sp
                    )
                }else if (!isActive && item.promoExpireTime != null && item.promoTaken != true){
                    val expiredDate = FormatUtil.formatExpireDateForPromo(item.promoExpireTime, LocalContext.current)
                    Text(
                        text = stringResource(id = R.string.welfare_service_details_expired_date, expiredDate),
                        color = colorResource(R.color.red_error),
                        fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                        fontSize = 14.sp
                    )
                }
                // Only an explicit true shows the green taken label. Because every date branch
                // above excludes taken promos, this label is the only status a taken promo shows.
                if (item.promoTaken == true){
                    Spacer(
                        modifier = Modifier
                            .height(4.dp)
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = stringResource(id = R.string.new_promo_list_promo_taken_text),
                            color = colorResource(R.color.green_success),
                            fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
