/*
 * Draws a fixed-size, clickable card for one suggested shop item from a single ShopItemModel.
 * ShopSuggestedItemCard supplies the Material Card, its size and its tap handling, then hands the
 * content to ShopSuggestedItemCardMainLayout. That layout splits the row between an image area and
 * a text column. The image area can show a percentage chip on top of the image. The text column
 * shows the label, title, formatted amount and a struck-through discount text. Nothing is kept
 * between compositions; every value is read from the item each time.
 */
package com.renrafen.vending.ui.shop_online.common.cards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bumptech.glide.integration.compose.GlideImage
import com.renrafen.vending.R
import com.renrafen.vending.ui.shop_online.common.models.ShopItemModel
import com.renrafen.vending.util.toFormattedAmount
import java.math.BigDecimal

/**
 * The callback is nullable: because of `?.invoke`, a null callback leaves the card clickable, but
 * a tap then does nothing. A non-null callback receives the same item that was drawn.
 */
@Composable
fun ShopSuggestedItemCard(
    item: ShopItemModel,
    function: ((ShopItemModel) -> Unit)?
) {
    // The card is clipped to 5dp corners and fixed at 300 by 120 dp, so long titles must fit
    // inside that box rather than grow it.
    Card(
        onClick = { function?.invoke(item) },
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .height(120.dp)
            .width(300.dp),
        elevation = 4.dp,
    ) {
        Row {
            ShopSuggestedItemCardMainLayout(item)
        }
    }
}

@Composable
fun ShopSuggestedItemCardMainLayout(
    item: ShopItemModel,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {

        // Weights share the width left after the fixed 10dp spacer. For example, 300dp minus 10dp
        // leaves 290dp, so this box gets 0.4 of it, about 116dp, and the text column gets 0.6,
        // about 174dp.
        Box(
            modifier = Modifier.height(120.dp)
                .weight(0.4f),
            contentAlignment = Alignment.TopStart,
        ) {

            // A Box stacks its children, so the chip declared after the image is drawn over it at
            // the top-start corner. With no URL the box stays empty but still keeps its weighted
            // width.
            if (item.imageUrl != null) {
                GlideImage(
                    model = item.imageUrl,
                    contentDescription = "ImageUrl",
                )
            }

            // The chip appears only for a non-null, non-empty percentage, and the `!!` in its
            // label relies on this check. The container and border use the same color, so the
            // border does not show as a separate outline.
            if (!item.percentage.isNullOrEmpty()) {
                SuggestionChip(
                    onClick = {
                    },
                    label = {
                        Text(
                            text = item.percentage!!,
                            color = colorResource(id = R.color.white),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily(
                                Font(R.font.gilroy_bold)
                            ),
                        )
                    },
                    modifier = Modifier.padding(10.dp),
                    shape = RoundedCornerShape(50),
                    colors = SuggestionChipDefaults.suggestionChipColors(
                        containerColor = colorResource(
                            id = R.color.green_success
                        )
                    ),
                    border = BorderStroke(
                        width = 1.dp,
                        color = colorResource(id = R.color.green_success)
                    )
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // This alignment overrides the row's Top alignment for this column alone, so the text
        // block sits vertically centred beside the top-aligned image.
        Column(
            modifier = Modifier.align(Alignment.CenterVertically)
                .weight(0.6f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.label,
                color = colorResource(id = R.color.solidGrey),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(
                    Font(R.font.gilroy_regular)
                ),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = item.title,
                color = colorResource(id = R.color.black),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(
                    Font(R.font.gilroy_bold)
                ),
            )
            Spacer(Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = item.amount.toString().let {
                        // The amount's string form is parsed by BigDecimal, so it must be a plain
                        // decimal number. For example, 12.5 becomes "12.5" and parses; any
                        // non-numeric text makes the constructor throw NumberFormatException
                        // during composition.
                        BigDecimal(it).toFormattedAmount()
                    },
                    color = colorResource(id = R.color.black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(
                        Font(R.font.gilroy_bold)
                    ),
                )
                Spacer(Modifier.width(2.dp))
                // A null discount becomes an empty string, so the Text is still composed but draws
                // nothing. The 2dp spacer before it is kept either way.
                Text(
                    text = item.discount ?: "",
                    color = colorResource(id = R.color.solidGrey),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(
                        Font(R.font.gilroy_regular)
                    ),
                    style = LocalTextStyle.current.copy(
                        textDecoration = TextDecoration.LineThrough
                    )
                )
            }
        }
    }
}
