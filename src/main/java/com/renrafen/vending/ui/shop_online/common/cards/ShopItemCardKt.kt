/*
 * Renders a shop product card whose quantity editor can be shown or hidden. ShopItemCard holds a
 * visibility flag taken from item.isInCart and passes it to ShopItemCardMainLayout. That layout
 * shows the image, an optional percentage chip, the texts and prices, and an action icon. The icon
 * either calls removeClick or calls updateValue with 1 and flips the flag through a callback.
 * While the flag is true, ShopItemCartUpdateQuantityLayout slides in with its own local quantity
 * and reports it through updateValue only when its button is pressed.
 */
package com.renrafen.vending.ui.shop_online.common.cards

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

@Composable
fun ShopItemCard(
    updateValue:(ShopItemModel, Int) -> Unit,
    item: ShopItemModel,
    onItemClick: ((ShopItemModel) -> Unit)?,
    removeClick: (ShopItemModel) -> Unit
) {

    // Null counts as in cart here, since null != false is true, so the editor starts open for both
    // true and null.
    val quantityLayoutVisibility = remember { mutableStateOf(item.isInCart != false) }
    // This runs on every recomposition of ShopItemCard, so an icon toggle lasts only until the
    // next recomposition, which sets the flag back from isInCart.
    quantityLayoutVisibility.value = item.isInCart != false

    // A null onItemClick makes a tap on the card do nothing, because of the safe call.
    Card(
        onClick = {
            onItemClick?.invoke(item)
        },
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .wrapContentHeight(),
        elevation = 4.dp
    ) {

        Column(
        ) {
            // The trailing lambda is addQuantityButton; it receives the new visibility and writes
            // it into the flag that this composable owns.
            ShopItemCardMainLayout(
                item = item,
                quantityVisible = quantityLayoutVisibility.value,
                removeClick = removeClick,
                updateValue = updateValue
            ) {
                quantityLayoutVisibility.value = it
            }

            // AnimatedVisibility removes the editor from composition after it hides, so its
            // remembered quantity is dropped and is read again from quantityInCart the next time
            // it appears.
            AnimatedVisibility(visible = quantityLayoutVisibility.value) {
                ShopItemCartUpdateQuantityLayout(item, updateValue)
            }
        }
    }
}

/**
 * The Row weights 0.4, 0.6 and 0.2 add up to 1.2, so the image, text and icon columns get one
 * third, one half and one sixth of the width left after the 10dp spacer.
 */
@Composable
fun ShopItemCardMainLayout(
    item: ShopItemModel,
    quantityVisible : Boolean,
    removeClick: (ShopItemModel) -> Unit,
    updateValue:(ShopItemModel, Int) -> Unit,
               addQuantityButton: (Boolean) -> Unit
) {

    Row(
        modifier = Modifier.wrapContentHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {

        Box(
            modifier = Modifier
                .height(120.dp)
                .weight(0.4f)
        ) {
            GlideImage(
                model = item.imageUrl,
                contentDescription = "ImageUrl"
            )

            // The chip is drawn only when percentage is non-null and non-empty; its onClick is
            // empty, so it is for display only.
            item.percentage?.let {
                if(it.isNotEmpty()) {

                    SuggestionChip(
                        onClick = { },
                        label = {
                            Text(
                                it,
                                color = colorResource(id = R.color.white),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily(Font(R.font.gilroy_bold)),
                            )
                        },
                        modifier = Modifier.padding(10.dp),
                        shape = CircleShape,
                        colors = SuggestionChipDefaults.suggestionChipColors(
                            containerColor = colorResource(id = R.color.green_success)
                        ),
                        border = BorderStroke(
                            width = 1.dp,
                            color = colorResource(id = R.color.green_success)
                        )
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(10.dp))

        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(0.6f),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = item.label,
                color = colorResource(id = R.color.solidGrey),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_regular)),
            )

            Spacer(modifier = Modifier.height(2.dp))

            Text(
                text = item.title,
                color = colorResource(id = R.color.black),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_bold)),
            )
            Spacer(modifier = Modifier.height(2.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The amount is parsed from its string form, so the BigDecimal keeps the digits
                // that toString prints; a string that is not a number throws
                // NumberFormatException.
                Text(
                    text = BigDecimal(item.amount.toString()).toFormattedAmount(),
                    color = colorResource(id = R.color.black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_bold)),
                )

                Spacer(modifier = Modifier.width(2.dp))

                // A null discount becomes an empty string, so the struck-through Text and the 2dp
                // spacer before it are still laid out.
                Text(
                    text = item.discount ?: "",
                    color = colorResource(id = R.color.solidGrey),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                    style = LocalTextStyle.current.copy(
                        textDecoration = TextDecoration.LineThrough
                    )
                )
            }
        }


        Column(
            modifier = Modifier
                .wrapContentHeight()
                .align(Alignment.Bottom)
                .weight(0.2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // The icon depends on two values. A hidden editor shows the add icon. A visible editor
            // with isInCart true shows the bin. A visible editor with isInCart false or null shows
            // the subtract icon.
            Image(
                painter = when {
                    !quantityVisible -> painterResource(id = R.drawable.mp_add_button_square_color)
                    item.isInCart == true && quantityVisible -> painterResource(id = R.drawable.mp_bin_icon)
                    else -> painterResource(id = R.drawable.mp_subtract_button_square_color)
                },
                contentDescription = "",
                modifier = Modifier
                    .width(40.dp)
                    .height(40.dp)
                    .padding(end = 10.dp, bottom = 10.dp)
                    .clickable(
                        onClick = {
                            if (item.isInCart == true && quantityVisible) {
                                // Only the bin state removes the item, and it leaves the
                                // visibility flag unchanged.
                                removeClick.invoke(item)
                            } else {
                                // The add icon and the subtract icon share this branch, so both
                                // report quantity 1.
                                updateValue.invoke(item,1)
                                // For example, a hidden card first calls updateValue(item, 1),
                                // then passes true, and the editor opens. The same tap with the
                                // editor open (isInCart not true) calls updateValue(item, 1) again
                                // and passes false.
                                addQuantityButton.invoke(!quantityVisible)
                            }
                        }
                    )
            )
        }
    }
}

/**
 * Keeps a draft quantity locally and shows the line total. The parent hears of the draft only
 * through the update button.
 */
@Composable
fun ShopItemCartUpdateQuantityLayout(item: ShopItemModel, updateValue:(ShopItemModel, Int) -> Unit) {

    // remember has no key, so changes to item.quantityInCart while this layout stays composed do
    // not reset the draft.
    val state = remember { mutableStateOf(item.quantityInCart) }

    Divider(
        modifier = Modifier.height(0.5.dp),
        color = colorResource(id = R.color.solidGrey)
    )

    Row(
        modifier = Modifier.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .weight(0.6f)
        ) {
            Row(
                verticalAlignment = Alignment.Top,
            ) {
                // Decrement stops at zero: 1 becomes 0, and 0 stays 0. The add button below has no
                // upper bound.
                Image(
                    painter = painterResource(id = R.drawable.mp_subtract_button_square_color),
                    contentDescription = "",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable(
                            onClick = {
                                if (state.value > 0)
                                    state.value -= 1
                            }
                        )
                )

                Column(
                    modifier = Modifier
                        .padding(start = 10.dp, end = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = state.value.toString(),
                        color = colorResource(id = R.color.solidGrey),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                    )

                    Spacer(modifier = Modifier.height(1.dp))

                    // Both operands are BigDecimal, so the total has no binary rounding. For
                    // example, amount 2.50 (scale 2) times quantity 3 (scale 0) gives 7.50,
                    // because multiply adds the scales.
                    val amount = BigDecimal(item.amount.toString())
                    val quantity = BigDecimal.valueOf(state.value.toLong())
                    val total = amount.multiply(quantity)

                    // The total is converted to its string and back to a BigDecimal, which gives
                    // the same value and scale before formatting.
                    Text(
                        text = BigDecimal(total.toString()).toFormattedAmount(),
                        color = colorResource(id = R.color.black),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_bold)),
                    )
                }

                Image(
                    painter = painterResource(id = R.drawable.mp_add_button_square_color),
                    contentDescription = "ADD",
                    modifier = Modifier
                        .width(36.dp)
                        .height(36.dp)
                        .clickable(
                            onClick = { state.value += 1 }
                        )
                )
            }
        }
        Column(modifier = Modifier.weight(0.3f)) {
            // The draft is passed to updateValue unchanged, so a draft of 0 is reported as 0.
            // Pressing the button does not close the editor.
            OutlinedPrimaryButton(
                onClick = {
                    updateValue(item, state.value)
                },
                title = stringResource(id = R.string.micro_market_products_update),
                enable = true,
                modifier = Modifier.height(36.dp)
            )
        }
    }
}

/**
 * Inside the composables above, the parameter named updateValue shadows this top-level function,
 * so their calls go to the lambda passed in.
 */
fun updateValue(orderId: Int, amount: Int) {

}
