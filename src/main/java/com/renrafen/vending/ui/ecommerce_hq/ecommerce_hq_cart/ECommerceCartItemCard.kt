/*
 * Draws one shopping-cart entry as a clickable card with two stacked layouts: product details on
 * top, a quantity stepper below. The top row shows the product image (or a placeholder), an
 * optional expiry date, the description, the unit price and a bin icon that passes the item to
 * removeClick. The bottom row keeps its own count, shows the line total, and sends the item and
 * chosen count to updateValue only when the update button is pressed. Tapping the card passes the
 * item to onClick when one is given.
 */
package com.renrafen.vending.ui.ecommerce_hq.ecommerce_hq_cart

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.ShoppingCartDetail
import com.renrafen.vending.ui.common_composable.buttons.OutlinedPrimaryButton
import com.renrafen.vending.util.toFormattedAmount
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The opt-in is needed because the Material Card overload that takes an onClick lambda is marked
 * experimental.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ECommerceCartItemCard(
    updateValue: (ShoppingCartDetail?, Int) -> Unit,
    item: ShoppingCartDetail,
    onClick: ((ShoppingCartDetail?) -> Unit?)?,
    removeClick: (ShoppingCartDetail?) -> Unit?
) {
    // onClick may be null; the card still reacts to taps but then does nothing.
    androidx.compose.material.Card(
        onClick = {
            onClick?.invoke(item)
        },
        modifier = Modifier

            .clip(
                RoundedCornerShape(5.dp)
            )
            .wrapContentHeight(),
        elevation = 4.dp,
    ) {
        // The detail row comes first and the quantity row, which begins with its own divider, sits
        // under it.
        Column() {
            ECommerceCartItemCardMainLayout(item,removeClick)
            ECommerceCartItemCartUpdateQuantityLayout(item,updateValue)
        }
    }
}

@Composable
fun ECommerceCartItemCardMainLayout(item: ShoppingCartDetail, removeClick: (ShoppingCartDetail?)-> Unit?) {
    Row(
        modifier = Modifier.wrapContentHeight(), verticalAlignment = Alignment.Top

    ) {
        Box(
            modifier = Modifier
                .height(120.dp)
                .width(120.dp), contentAlignment = Alignment.TopStart

        ) {
            // Both a null and an empty URL fall back to the bundled placeholder, so the 120dp box
            // is never left blank.
            if(item.productuctImgURL.isNullOrEmpty()){
                Image(
                    painter = painterResource(R.drawable.mp_product_placeholder),
                    contentDescription = "cardImg",
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp)
                )
            }else{
                val context = LocalContext.current
                // An SVG decoder factory is set on the Coil request so vector images at the URL
                // can be rendered; Coil fetches the image in the background and draws it when
                // ready.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(item.productuctImgURL)
                        .decoderFactory(SvgDecoder.Factory())
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp),
                    contentScale = ContentScale.FillWidth,
                )

            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Weights share the width left after the fixed 120dp image and 10dp spacer; 0.6 against
        // the bin column's 0.2 gives this column three quarters of it and the bin column one
        // quarter.
        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(0.6f),
            verticalArrangement = Arrangement.Center
        ) {
            // The expiry line appears only when a timestamp exists, and the timestamp is read as
            // epoch milliseconds.
            item.productExpireTime?.let { time ->
                Text(
                    text = stringResource(
                        R.string.expire_date_text,
                        time.convertLongToTime()
                    ),
                    color = colorResource(R.color.solidGrey),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_regular))
                )
            }
            Spacer(modifier = Modifier.height(2.dp))
            item.productDes?.let { productDescription ->
                Text(
                    text = productDescription,
                    color = colorResource(R.color.black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_bold)),
                )
            }

            Spacer(modifier = Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The price goes through its Double string form into a BigDecimal, so 2.5 becomes
                // BigDecimal 2.5 before formatting, and nothing is drawn when the price is null.
                item.productPrice?.let { p ->
                    Text(
                        text = p.toDouble().toString().toBigDecimal().toFormattedAmount(),
                        color = colorResource(R.color.black),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_bold)),
                    )
                }
                Spacer(modifier = Modifier.width(2.dp))

            }

        }
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .align(Alignment.Bottom)
                .weight(0.2f), horizontalAlignment = Alignment.End
        ) {
            // The 10dp end and bottom padding sit inside the 40dp size, so the icon draws at 30dp,
            // and a tap on that whole 40dp area sends this item to removeClick.
            Image(
                painter = painterResource(id = R.drawable.mp_bin_icon),
                contentDescription = "",
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .padding(end = 10.dp, bottom = 10.dp)
                    .clickable { removeClick(item) })
        }
    }
}
@Composable
fun ECommerceCartItemCartUpdateQuantityLayout(
    item: ShoppingCartDetail,
    updateValue: (ShoppingCartDetail?, Int) -> Unit
) {
    // A missing quantity starts the stepper at 1.
    val quantity = item.productQuantity?.toInt() ?: 1
    // remember has no key, so the counter is seeded only on first composition. A later change to
    // item.productQuantity at the same place in the tree does not reset it.
    var counter = remember {
        mutableStateOf(quantity)
    }

    // The thin divider separates the quantity controls from the detail row above.
    Divider(modifier = Modifier.height(0.5.dp), color = colorResource(R.color.solidGrey))
    Row(
        modifier = Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The stepper column takes 0.6 of the row width against the button column's 0.3, so it
        // gets two thirds of the space.
        Column(
            modifier = Modifier
                .weight(0.6f)
        ) {
            Row() {
                Image(
                    painter = painterResource(id = R.drawable.mp_subtract_button_square_color),
                    contentDescription = "",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable {
                            // The minus button stops at 1, so the count never reaches zero or goes
                            // negative; removal is left to the bin icon.
                            if (counter.value > 1) counter.value = counter.value - 1
                        }
                )
                Column(
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = counter.value.toString(),
                        color = colorResource(R.color.solidGrey),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_regular))
                    )
                    Spacer(modifier = Modifier.height(1.dp))
                    // The line total is unit price times the local counter and updates on each
                    // tap; for example, price 2.5 with counter 3 gives 7.5 before formatting.
                    item.productPrice?.let { p ->
                        Text(
                            text = p.toDouble().toString().toBigDecimal()
                                .multiply(BigDecimal.valueOf(counter.value.toLong())).toString()
                                .toBigDecimal().toFormattedAmount(),
                            color = colorResource(R.color.black),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(Font(R.font.gilroy_bold)),
                        )
                    }
                }
                Image(
                    painter = painterResource(id = R.drawable.mp_add_button_square_color),
                    contentDescription = "ADD",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable {
                            // The plus button has no upper limit.
                            counter.value = counter.value + 1
                        }
                )
            }

        }
        Column(
            modifier = Modifier
                .weight(0.3f)
        ) {
            // This is the only place the edited count leaves the composable; stepper taps alone
            // change nothing outside this card.
            OutlinedPrimaryButton(
                action = { updateValue(item,counter.value) },
                text = stringResource(R.string.micro_market_products_update),
                modifier = Modifier.height(42.dp),
                activated = true
            )
        }
    }
}
/**
 * Formats epoch milliseconds as day/month/year using the device's default time zone, so 0 gives
 * 01/01/1970 only when that zone is UTC.
 */
private fun Long.convertLongToTime():String {
    val date = Date(this)
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // calls.
    val format = SimpleDateFormat("dd/MM/yyyy")
    return format.format(date)
}
