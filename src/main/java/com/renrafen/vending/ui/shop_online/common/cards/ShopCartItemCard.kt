/*
 * Renders one shopping-cart entry as an elevated card, with a product row above and a quantity row
 * below. The top row shows the image with an optional percentage chip, the label, title, unit
 * amount, struck-through discount text and a bin icon. The bottom row has a stepper that changes
 * only a remembered local counter and shows a running line total. The caller hears of a new
 * quantity only when the update button sends the counter through updateValue, while the bin icon
 * calls removeClick at once.
 */
package com.renrafen.vending.ui.shop_online.common.cards

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bumptech.glide.integration.compose.GlideImage
import com.renrafen.vending.R
import com.renrafen.vending.ui.common_composable.buttons.OutlinedPrimaryButton
import com.renrafen.vending.ui.shop_online.common.models.ShopItemModel
import com.renrafen.vending.util.toFormattedAmount

import java.math.BigDecimal

/**
 * Hands the same item to both layouts. removeClick goes to the top row and updateValue to the
 * quantity row, so each callback is wired in one place only.
 */
@Composable
fun ShopCartItemCard(
    updateValue: (ShopItemModel, Int) -> Unit,
    item: ShopItemModel,
    onItemClick: ((ShopItemModel) -> Unit)?,
    removeClick: (ShopItemModel) -> Unit
) {
    // With a null onItemClick the safe call skips the invoke, so the card still takes the tap but
    // nothing happens.
    Card(
        onClick = {
            onItemClick?.invoke(item)
        },
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .wrapContentHeight(),
        elevation = 4.dp
    ) {
        Column {
            ShopCartItemCardMainLayout(item, removeClick)
            ShopCartItemCartUpdateQuantityLayout(item, updateValue)
        }
    }
}

/**
 * Lays out the product summary in three weighted columns with a fixed 10dp spacer between the
 * first two.
 */
@Composable
fun ShopCartItemCardMainLayout(
    item: ShopItemModel,
    removeClick: (ShopItemModel) -> Unit
) {
    // Row weights are relative: 0.4, 0.6 and 0.2 sum to 1.2. After the spacer, the image gets
    // 0.4/1.2, one third of the remaining width; the text gets one half and the bin column one
    // sixth.
    Row(
        modifier = Modifier.wrapContentHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        //Image Box
        Box(
            modifier = Modifier
                .height(120.dp)
                .weight(0.4f),
            contentAlignment = Alignment.TopStart
        ) {
            GlideImage(
                model = item.imageUrl,
                contentDescription = "ImageUrl"
            )
            // The chip appears only when percentage is non-null and non-empty. The label then
            // reads item.percentage again with !! rather than using pec.
            item.percentage?.let { pec ->
                if (pec.isNotEmpty()) {
                    // The empty onClick makes the chip display only; taps on it do nothing.
                    SuggestionChip(
                        onClick = {},
                        label = {
                            Text(
                                text = item.percentage!!,
                                color = colorResource(R.color.white),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily(Font(R.font.gilroy_bold))
                            )
                        },
                        modifier = Modifier.padding(10.dp),
                        shape = CircleShape,
                        colors = SuggestionChipDefaults.suggestionChipColors(
                            containerColor = colorResource(R.color.green_success)
                        ),
                        border = BorderStroke(1.dp, colorResource(R.color.green_success)),
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        //Text Box
        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(0.6f),
            verticalArrangement = Arrangement.Center
        ) {
            Text(text = item.label,
                color = colorResource(R.color.solidGrey),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_regular)))
            Spacer(Modifier.height(2.dp))
            Text(text = item.title,
                color = colorResource(R.color.black),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_bold)))
            Spacer(Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The amount is turned into text and then parsed into a BigDecimal. Its printed
                // form must therefore be a valid decimal, or the constructor throws
                // NumberFormatException.
                Text(text = BigDecimal(item.amount.toString()).toFormattedAmount(),
                    color = colorResource(R.color.black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_bold)))
                Spacer(Modifier.width(2.dp))
                // A null discount becomes an empty string, so the strikethrough Text draws
                // nothing, but it and the 2dp spacer before it still take their place in the row.
                Text(text = item.discount ?: "",
                    color = colorResource(R.color.solidGrey),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                    style = LocalTextStyle.current.copy(textDecoration = TextDecoration.LineThrough))
            }
        }
        // Bottom alignment pins the bin icon to the lower edge of the row, whatever the height of
        // the text column.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .align(Alignment.Bottom)
                .weight(0.2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // Size is set before padding and clickable comes after it. The 40dp box therefore
            // holds a 30dp by 30dp icon, and only that inner area takes taps.
            Image(painter = painterResource(R.drawable.mp_bin_icon),
                contentDescription = "",
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .padding(end = 10.dp, bottom = 10.dp)
                    .clickable {
                        removeClick(item)
                    })
        }
    }
}

/**
 * Keeps the chosen quantity in local state and pushes it to the caller only on demand.
 */
@Composable
fun ShopCartItemCartUpdateQuantityLayout(
    item: ShopItemModel,
    updateValue : (ShopItemModel, Int) -> Unit
) {
    // remember has no key, so the counter is seeded from quantityInCart only on the first
    // composition at this position. A later change to the item's quantity does not reset it.
    val state = remember {
        mutableStateOf(item.quantityInCart)
    }

    // A thin grey rule separates the quantity controls from the product row above.
    Divider(
        modifier = Modifier.height(0.5.dp),
        color = colorResource(R.color.solidGrey)
    )

    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(0.6f)
        ) {
            Row {
                Image(painter = painterResource(R.drawable.mp_subtract_button_square_color),
                    contentDescription = "",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable {
                            // The counter never goes below 1 through this button: taps go 3 to 2
                            // to 1, and further taps leave it at 1. Removing the item goes through
                            // the bin icon instead.
                            if (state.value > 1)
                                state.value = state.value - 1
                        })

                Column(
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Reading state.value here makes Compose redraw this text and the total below
                    // it each time either button changes the counter.
                    Text(
                        text = state.value.toString(),
                        color = colorResource(R.color.solidGrey),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_regular)))
                    Spacer(modifier = Modifier.height(1.dp))
                    // Line total is the unit amount times the counter. For example, amount 2.50
                    // with a counter of 3 gives 7.50 before toFormattedAmount formats it.
                    Text(text = BigDecimal(item.amount.toString()).multiply(BigDecimal.valueOf(state.value.toLong())).toFormattedAmount(),
                        color = colorResource(R.color.black),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_bold)))
                }

                // The plus button has no upper limit in this code; each tap adds one.
                Image(painter = painterResource(R.drawable.mp_add_button_square_color),
                    contentDescription = "ADD",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable {
                            // This only changes the local counter; the caller's cart data stays
                            // the same until update is pressed.
                            state.value = state.value + 1
                        })
            }
        }
        Column(
            modifier = Modifier.weight(0.3f),
            verticalArrangement = Arrangement.Top
        ) {
            // This is the only place the counter leaves this composable. Each press sends the
            // current value, even when it equals the starting quantity, and the button is always
            // enabled.
            OutlinedPrimaryButton(
                onClick = {
                    updateValue(item, state.value) },
                isEnabled = true,
                text = stringResource(R.string.micro_market_products_update),
                modifier = Modifier.height(36.dp)
            )
        }
    }
}
