/*
 * Draws one checkout line item as a card that sizes itself from a pixel width, showing a product
 * image or placeholder, the description, the quantity, the price with the current wallet's
 * currency symbol, and an edit link that runs the caller's callback. The pixel width goes through
 * pixelToDp so the card matches a measured size on any screen density. A null item still gives a
 * card with the placeholder image and the edit link, because each text row checks its own field.
 * The price row opens the default Realm while composing, to look up the wallet currency.
 */
package com.renrafen.vending.ui.ecommerce_hq.ecommerce_hq_checkout

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.ShoppingCartDetail
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.WidgetUtil
import io.realm.Realm

/**
 * Takes size in pixels, not dp: only its width is used, and it becomes the card width through
 * pixelToDp.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun EcommerceCheckoutItemCard(
    // GENERIC
    size: IntSize,
    // ROW 3
    modifyFunction: () -> Unit,
    item: ShoppingCartDetail?
) {
    // CARD
    Card(
        onClick = {

        },
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .wrapContentHeight()
            .width(pixelToDp(size.width)),
        backgroundColor = colorResource(id = R.color.grayBackground),
        elevation = 4.dp
    ) {
        // The image and the text column share the row width through weights, 0.4 and 0.6.
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {

            // IMAGE
            if (item?.productuctImgURL.isNullOrEmpty()) {
                // Shown when item is null or its image URL is null or empty, since
                // item?.productuctImgURL is then null.
                Image(
                    painter = painterResource(id = R.drawable.mp_product_placeholder),
                    contentDescription = "cardImg",
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp)
                        .weight(0.4f)
                )
            } else {
                // The context is read here, in the branch that needs it to build the image
                // request.
                val context = LocalContext.current
                // Registers an SVG decoder, so an SVG URL can be shown as well as the formats the
                // loader already handles.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(item?.productuctImgURL)
                        .decoderFactory(SvgDecoder.Factory())
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp)
                        .weight(0.4f)
                )
            }

            // Fixed gap between the image and the text column; the trailing spacer at the end of
            // the row mirrors it.
            Spacer(modifier = Modifier.width(10.dp))

            // column 2
            Column(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .weight(0.6f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // ROW 1 - name
                if (!item?.productDes.isNullOrEmpty()) {
                    // The !! cannot throw here, because the check above already proved the
                    // description is neither null nor empty.
                    Text(
                        modifier = Modifier,
                        text = item?.productDes!!,
                        color = colorResource(R.color.solidGrey),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_regular))
                    )
                }

                // This spacer stays even when the description row is skipped, so the quantity row
                // keeps the same offset.
                Spacer(modifier = Modifier.height(2.dp))

                // ROW 2 - quantity
                if (item?.productQuantity != null) {
                    // After the null check, item is smart-cast to non-null, so a quantity of 3
                    // reads "x3".
                    Text(
                        modifier = Modifier,
                        text = "x${item.productQuantity}",
                        color = colorResource(R.color.solidGrey),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_light))
                    )
                }

                // Gap before the price row, kept whether or not the quantity was shown.
                Spacer(modifier = Modifier.height(2.dp))

                // ROW 3 - price and edit button
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // use closes the Realm instance when the block ends; this block runs again on
                    // every recomposition.
                    Realm.getDefaultInstance().use { realm ->

                        if (item?.productPrice != null) {
                            // The symbol comes from the currency code of the wallet that
                            // UserWalletDAO reports as current in this Realm.
                            val currencySymbol = WidgetUtil.getCurrencySymbolAsString(
                                UserWalletDAO.getCurrentWallet(realm).walletCurrencyCode
                            )
                            // Two decimals, then the symbol: 12.5 becomes "12.50" followed by the
                            // symbol, with the decimal separator of the default locale.
                            val price = String.format("%.2f", item.productPrice) + currencySymbol
                            // Price text in the primary colour and a bold font, to set it apart
                            // from the grey rows above.
                            Text(
                                modifier = Modifier,
                                text = price,
                                color = colorResource(R.color.colorPrimary),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Normal,
                                fontFamily = FontFamily(Font(R.font.gilroy_bold))
                            )
                        }

                        // The edit link is always drawn; SpaceBetween keeps it at the far right
                        // beside the price, and it sits at the start if no price is shown.
                        Text(
                            modifier = Modifier.clickable {
                                // Only this text reacts to taps; what editing does is left to the
                                // caller.
                                modifyFunction()
                            },
                            text = stringResource(R.string.shop_online_checkout_edit_button_text),
                            color = colorResource(R.color.colorPrimary),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                        )

                    }

                }
            }

            // Right-hand padding that matches the gap after the image.
            Spacer(modifier = Modifier.width(10.dp))
        }
    }
}

/**
 * Divides raw pixels by the screen density, so 720 pixels at density 2.0 gives 360.dp; it must be
 * composable because it reads LocalDensity.
 */
@Composable
fun pixelToDp(pixels: Int): Dp = with(LocalDensity.current) { (pixels / density).dp }
