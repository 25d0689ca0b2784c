/*
 * Renders one catalogue product as a clickable Material card with an image, expiry date,
 * description and price, an add or bin icon, and an animated quantity editor underneath.
 * EcommerceItemCard owns the editor's visibility flag, rebuilds it from productQuantity on every
 * recomposition and passes it to EcommerceItemCardMainLayout, which picks the icon to show.
 * Tapping the add icon reports a quantity of 1 through updateValue and opens the editor. The
 * editor keeps its own count and reports it only when its Update button is pressed. Removal is
 * left entirely to the removeClick callback.
 */
package com.renrafen.vending.ui.ecommerce_hq.ecommerce_catalog

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.material.Card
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
import com.renrafen.vending.ui.common_composable.buttons.OutlinedPrimaryButton
import com.renrafen.vending.util.toFormattedAmount
import com.renrafen.vending.util.network.models.EcommerceProduct

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

/**
 * All three callbacks receive the possibly null item as given. onCardClick may be null, which
 * turns card taps into no-ops.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun EcommerceItemCard(
    updateValue: (product: EcommerceProduct?, quantity: Int) -> Unit,
    item: EcommerceProduct?,
    onCardClick: ((product: EcommerceProduct?) -> Unit)?,
    removeClick: (product: EcommerceProduct?) -> Unit,
) {
    // The flag is true only for a product with a non-null quantity above zero, so a null item or a
    // null or zero quantity starts with the editor hidden.
    val quantityLayoutVisibility =
        remember { mutableStateOf(item?.productQuantity != null && item.productQuantity > 0) }
    // Reassigning on every recomposition keeps the flag in step with the item. It also overwrites
    // a true set by addQuantityButton whenever the card recomposes while productQuantity is still
    // 0 or null.
    quantityLayoutVisibility.value = item?.productQuantity != null && item.productQuantity > 0

    // A tap goes to onCardClick only when a callback exists and the product is not sold out. A
    // null productMaxQuantity counts as available, while 0 or less blocks the tap.
    Card(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .wrapContentHeight(),
        onClick = {
            if (onCardClick != null && (item?.productMaxQuantity == null ||
                        item.productMaxQuantity > 0)
            ) {
                onCardClick(item)
            }
        },
        elevation = 4.dp
    ) {
        Column {
            // addQuantityButton is the only path by which the child layout changes this card's
            // visibility flag.
            EcommerceItemCardMainLayout(
                product = item,
                quantityLayoutVisible = quantityLayoutVisibility.value,
                removeClick = removeClick,
                updateValue = updateValue,
                addQuantityButton = {
                    quantityLayoutVisibility.value = it
                }
            )
            // The editor is composed only while visible. Hiding it discards its remembered count,
            // so the next opening starts again from the product's quantity.
            AnimatedVisibility(visible = quantityLayoutVisibility.value) {
                EcommerceItemCartUpdateQuantityLayout(item, updateValue)
            }
        }
    }
}

/**
 * The layout has three parts: a fixed 120dp image, a middle column with weight 0.6 for text, and a
 * right column with weight 0.2 for the action icon.
 */
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun EcommerceItemCardMainLayout(
    product: EcommerceProduct?,
    quantityLayoutVisible: Boolean,
    removeClick: (product: EcommerceProduct?) -> Unit,
    updateValue: (EcommerceProduct?, quantity: Int) -> Unit,
    addQuantityButton: (visible: Boolean) -> Unit
) {
    Row(
        modifier = Modifier.wrapContentHeight()
    ) {
        Box(
            Modifier
                .height(120.dp)
                .width(120.dp)
        ) {
            // Both a null URL and an empty URL fall back to the bundled placeholder drawable, so
            // Glide is only given a non-empty model.
            if (product?.productuctImgURL.isNullOrEmpty())
                Image(
                    painter = painterResource(id = R.drawable.mp_product_placeholder),
                    contentDescription = "cardImg",
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp),
                )
            else
                GlideImage(
                    model = product?.productuctImgURL,
                    contentDescription = "ImageUrl",
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp),
                    contentScale = ContentScale.FillWidth
                )
        }

        Spacer(modifier = Modifier.width(10.dp))

        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(0.6f),
            verticalArrangement = Arrangement.Center
        ) {
            // The expiry line is skipped entirely when there is no expiry time. Otherwise the Long
            // is shown as a day/month/year date.
            if (product?.productExpireTime != null)
                Text(
                    text = stringResource(
                        R.string.expire_date_text,
                        convertLongToTime(product.productExpireTime)
                    ),
                    color = colorResource(id = R.color.solidGrey),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                )

            Spacer(modifier = Modifier.height(2.dp))
            product?.productDes?.let {
                Text(
                    text = it,
                    color = colorResource(id = R.color.black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_bold))
                )
            }

            Spacer(modifier = Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // "Not available" appears in two cases: a missing price, or a productMaxQuantity
                // of 0 or less. Otherwise the price goes through its Double string form into
                // BigDecimal, so 2.5 becomes "2.5" before formatting.
                if (product?.productPrice != null) {
                    if (product.productMaxQuantity != null && product.productMaxQuantity <= 0)
                        Text(
                            text = stringResource(id = R.string.product_not_available),
                            color = colorResource(id = R.color.red_error),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(Font(R.font.gilroy_bold))
                        )
                    else
                        Text(
                            text = BigDecimal(product.productPrice.toDouble().toString()).toFormattedAmount(),
                            color = colorResource(id = R.color.black),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(Font(R.font.gilroy_bold))
                        )
                } else
                    Text(
                        text = stringResource(id = R.string.product_not_available),
                        color = colorResource(id = R.color.red_error),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_bold))
                    )

                Spacer(modifier = Modifier.width(2.dp))
            }
        }

        Column(
            modifier = Modifier
                .wrapContentHeight()
                .align(Alignment.Bottom)
                .weight(0.2f),
            horizontalAlignment = Alignment.End
        ) {

            // The add icon needs the editor hidden, the product available, and a quantity of
            // exactly 0. A null quantity or a null product therefore shows no icon at all.
            if (!quantityLayoutVisible && (product?.productMaxQuantity == null || product.productMaxQuantity > 0) && product?.productQuantity == 0) {
                Image(
                    painter = painterResource(R.drawable.mp_add_button_square_color),
                    contentDescription = "",
                    modifier = Modifier
                        .width(40.dp)
                        .height(40.dp)
                        .padding(end = 10.dp, bottom = 10.dp)
                        .clickable {
                            updateValue(
                                product,
                                1
                            )
                            // In this branch quantityLayoutVisible is false, so this always asks
                            // the parent to open the editor. It runs after updateValue has already
                            // reported a quantity of 1.
                            addQuantityButton(!quantityLayoutVisible)
                        }
                )
            } else if (product?.productQuantity != null && product.productQuantity > 0 && quantityLayoutVisible)
                // The bin icon shows only while the editor is open for a product with a positive
                // quantity. Any other combination leaves the right column empty.
                Image(
                    painter = painterResource(R.drawable.mp_bin_icon),
                    contentDescription = "",
                    modifier = Modifier
                        .width(40.dp)
                        .height(40.dp)
                        .padding(end = 10.dp, bottom = 10.dp)
                        .clickable {
                            removeClick(
                                product
                            )
                        }
                )
        }
    }
}

/**
 * Quantity changes stay local to this layout until the Update button hands the current count to
 * updateValue.
 */
@Composable
fun EcommerceItemCartUpdateQuantityLayout(
    product: EcommerceProduct?,
    updateValue: (EcommerceProduct?, quantity: Int) -> Unit,
) {
    // The count starts at 1 when the product has no quantity or a quantity of 0, and otherwise at
    // the stored quantity. It is remembered without a key, so later changes to the product do not
    // reset it while this layout stays composed.
    val quantity = remember { mutableStateOf(if (product?.productQuantity == null || product.productQuantity == 0) 1 else product.productQuantity) }
    Divider(
        modifier = Modifier.height(0.5.dp),
        color = colorResource(id = R.color.solidGrey)
    )
    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(0.6f)
        ) {
            Row {
                Image(painter = painterResource(
                    id = R.drawable.mp_subtract_button_square_color),
                    contentDescription = "",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable {
                            // Decrements stop at 0, so the count never goes negative. A count of 0
                            // can still be submitted with Update.
                            if (quantity.value > 0) {
                                quantity.value = (quantity.value - 1)
                            }
                        })
                Column(
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = quantity.value.toString(), modifier = Modifier, color = colorResource(
                            id = R.color.solidGrey
                        ), fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_regular))
                    )

                    Spacer(modifier = Modifier.height(1.dp))

                    // The line total is unit price times count, computed in BigDecimal. For
                    // example, a price of 2.5 and a count of 3 give 7.5, which is turned back into
                    // a BigDecimal through its string before formatting. Without a price, no total
                    // is shown.
                    product?.productPrice?.let {
                        Text(
                            text = BigDecimal(
                                it.toString()
                            ).multiply(
                                BigDecimal.valueOf(
                                    quantity.value.toLong()
                                )
                            )
                                .toString().let { BigDecimal(it) }.toFormattedAmount(),
                            color = colorResource(
                                id = R.color.black
                            ),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(Font(R.font.gilroy_bold))
                        )
                    }
                }


                Image(painter = painterResource(
                    id = R.drawable.mp_add_button_square_color),
                    contentDescription = "ADD",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable {
                            // Each tap adds one. productMaxQuantity is not consulted here.
                            quantity.value = (quantity.value + 1)
                        })
            }
        }

        Column(
            modifier = Modifier
                .weight(0.3f)
        ) {
            // The button is always enabled and sends whatever count is current, including 0 or the
            // unchanged starting value.
            OutlinedPrimaryButton(
                onClick = {
                    updateValue(
                        product,
                        quantity.value
                    )
                },
                enabled = true,
                text = stringResource(R.string.micro_market_products_update),
                modifier = Modifier.height(42.dp)
            )
        }
    }
}

/**
 * The input is read as milliseconds since the epoch, because that is what java.util.Date expects.
 * With a UTC default zone, 0 formats as 01/01/1970.
 */
private fun convertLongToTime(time: Long): String {
    val date = Date(time)
    // A new formatter is built on each call, using the device's default locale and time zone. The
    // same instant can therefore show a different day on devices set to different zones.
    val format = SimpleDateFormat("dd/MM/yyyy")
    return format.format(date)
}
