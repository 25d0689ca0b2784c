/*
 * Renders one product in a bottom-sheet pane as a card: a main row with image, description, price
 * or an unavailable label and a check icon, and a quantity stepper that slides in below it while
 * the product is selected. PaneItemCard owns the selected flag, passes it down to
 * PaneCardMainLayout and lets that layout flip it through addQuantityButton. Selection changes and
 * stepper changes are both reported through the shared updateValue callback as the product plus a
 * count, where 1 means newly selected and 0 means removed. PaneUpdateQuantityLayout keeps its own
 * count, starting at 1 to match the 1 sent on selection.
 */
package com.renrafen.vending.ui.pane_bottom_sheet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Divider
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.renrafen.vending.R
import com.renrafen.vending.util.network.models.StartConnectionResponse
import com.renrafen.vending.util.toFormattedAmount
import java.math.BigDecimal

@Composable
fun PaneItemCard(
    updateValue: (StartConnectionResponse.ProductWithoutTag?, Int) -> Unit,
    item: StartConnectionResponse.ProductWithoutTag?
){

    // The flag starts false, so every card first appears unselected with the stepper hidden; it is
    // held by remember and is lost if the card leaves composition.
    var quantityLayoutVisibility = remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .wrapContentHeight(),
        elevation = 4.dp,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The child receives the flag as a plain Boolean and can only change it through
            // addQuantityButton, which writes back into this card's state and triggers
            // recomposition.
            PaneCardMainLayout(
                tag = item,
                selected = quantityLayoutVisibility.value,
                updateValue = updateValue,
                addQuantityButton = {
                    quantityLayoutVisibility.value = it
                })
            // AnimatedVisibility drops the stepper from composition once its exit animation ends,
            // so its remembered count is discarded; deselecting and then selecting again restarts
            // the stepper at 1.
            AnimatedVisibility(visible = quantityLayoutVisibility.value) {
                    PaneUpdateQuantityLayout(
                        tag = item,
                        updateValue = updateValue
                    )
            }
        }
    }
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun PaneCardMainLayout(
    tag: StartConnectionResponse.ProductWithoutTag?,
    selected: Boolean,
    updateValue: (StartConnectionResponse.ProductWithoutTag?, Int) -> Unit,
    addQuantityButton: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.wrapContentHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(modifier = Modifier
            .width(120.dp)
            .height(120.dp)
            .weight(0.4f), contentAlignment = Alignment.TopStart) {
            // The safe calls make this true only for a non-empty URL: a null tag or URL makes the
            // left side null, and an empty URL makes it true, and neither equals false, so both
            // cases fall through to the placeholder.
            if(tag?.fridgeProdImgUrl?.isNullOrEmpty() == false) {
                //ImageUrl
                GlideImage(
                    model = tag?.fridgeProdImgUrl,
                    contentDescription = "ImageUrl",
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp)
                )
            }else{
                //PlaceHolder
                Image(painter = painterResource(id = R.drawable.mp_product_placeholder), contentDescription = "cardImg",
                    modifier = Modifier
                        .width(120.dp)
                        .height(120.dp)
                )
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(0.6f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            tag?.fridgeProdDes?.let {
                androidx.compose.material.Text(
                    text = it,
                    color = colorResource(id = R.color.black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_bold))
                )
            }
            Spacer(modifier = Modifier.height(2.dp))
            Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
                // The price shows only when it is present and stock is above zero; for example, a
                // price with fridgeProdQuantity 0 or null still shows the red not-available text.
                // The price goes through its string form into BigDecimal before formatting.
                if(tag?.fridgeProdPrice != null && tag?.fridgeProdQuantity != null && tag.fridgeProdQuantity > 0) {
                    androidx.compose.material.Text(
                        text = BigDecimal(tag?.fridgeProdPrice.toString()).toFormattedAmount(),
                        color = colorResource(id = R.color.black),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_bold))
                    )
                }else{
                    androidx.compose.material.Text(
                        text = stringResource(id = R.string.product_not_available),
                        color = colorResource(id = R.color.red_error),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily(Font(R.font.gilroy_bold))
                    )
                }
                Spacer(modifier = Modifier.width(2.dp))
            }
        }
        // This column holds the toggle icon; which icon appears, if any, depends on the selected
        // flag and on stock.
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .align(Alignment.Bottom)
                .weight(0.2f),
            verticalArrangement = Arrangement.Top  ,
            horizontalAlignment = Alignment.End
        ) {
            // The unchecked icon appears only when the card is unselected and in stock; a selected
            // card shows the checked icon instead, and an unselected card with no stock shows no
            // icon, so it cannot be selected. Tapping here reports count 1 and passes !selected,
            // which is true, to open the stepper.
            if(!selected && tag?.fridgeProdQuantity != null && tag.fridgeProdQuantity > 0) {
                //Check NEGATIVE
                val updatePane = {
                    updateValue(tag, 1)
                    addQuantityButton(!selected)
                }
                Image(
                    painter = painterResource(id = R.drawable.mp_check_ko_dark),
                    contentDescription = "",
                    modifier = Modifier
                        .width(20.dp)
                        .height(20.dp)
                        .padding(end = 10.dp, bottom = 10.dp)
                        .clickable { updatePane() }
                )
            }else if(selected){
                //Check POSITIVE
                val updatePane = {
                    updateValue(tag, 0)//REMOVE FROM PANE
                    addQuantityButton(!selected)
                }
                // Tapping the checked icon reports count 0 and passes !selected, which is false,
                // to hide the stepper. This is the only path that sends 0, because the minus
                // button stops at 1.
                Image(
                    painter = painterResource(id = R.drawable.mp_check_ok_dark),
                    contentDescription = "",
                    modifier = Modifier
                        .width(20.dp)
                        .height(20.dp)
                        .padding(end = 10.dp, bottom = 10.dp)
                        .clickable { updatePane() }
                )
            }
        }
    }
}

@Composable
fun PaneUpdateQuantityLayout(
    tag:StartConnectionResponse.ProductWithoutTag?,
    updateValue: (StartConnectionResponse.ProductWithoutTag?, Int) -> Unit
){

    // The count is not read from tag or from the caller; it always starts at 1, which agrees with
    // the 1 reported when the card was selected.
    val quantity = remember { mutableStateOf(1) }

    // The grey divider separates the stepper from the main row above it.
    Divider(
        modifier = Modifier
            .height(5.5.dp)
            .padding(top = 5.dp) ,
        color = colorResource(id = R.color.solidGrey)
    )
    Row(
        modifier = Modifier
            .padding(top = 10.dp, bottom = 10.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(20.dp))
        Column(
            modifier = Modifier.weight(0.2f),
            verticalArrangement = Arrangement.Top  ,
            horizontalAlignment = Alignment.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.mp_subtract_button_square_color),
                contentDescription = "",
                modifier = Modifier
                    .width(36.dp)
                    .height(36.dp)
                    .clickable {
                        // The count never goes below 1; at 1 the tap is ignored. For example, at 2
                        // a tap sets the count to 1 and reports (tag, 1).
                        if (quantity.value > 1) {
                            quantity.value = quantity.value - 1
                            // The caller receives the new absolute count, not a difference of one,
                            // so it can overwrite its stored value directly.
                            updateValue(
                                tag,
                                quantity.value
                            )            //REMOVE 1 ITEM FROM PANE
                        }
                    }
            )

        }
        Column(
            modifier = Modifier.weight(0.6f),
            verticalArrangement = Arrangement.Top  ,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Reading quantity.value here and in the total below means both texts recompose on
            // every change to the count.
            androidx.compose.material.Text(
                text = quantity.value.toString(),
                color = colorResource(id = R.color.solidGrey),
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_regular))
            )
            Spacer(modifier = Modifier.height(1.dp))
            // The line total is the unit price multiplied by the current count; for example, a
            // price of 1.50 with a count of 3 gives 4.50, which is then formatted. It is skipped
            // entirely when there is no price.
            tag?.fridgeProdPrice?.let {
                androidx.compose.material.Text(
                    text = (BigDecimal(tag?.fridgeProdPrice.toString())
                        .multiply(BigDecimal.valueOf(quantity.value.toLong()))
                        )
                        .let { BigDecimal(it.toString()).toFormattedAmount() },
                    color = colorResource(id = R.color.black),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_bold))
                )
            }
        }
        Column(
            modifier = Modifier.weight(0.2f),
            verticalArrangement = Arrangement.Top  ,
            horizontalAlignment = Alignment.End
        ) {
            Image(
                painter = painterResource(id = R.drawable.mp_add_button_square_color),
                contentDescription = "ADD",
                modifier = Modifier
                    .width(36.dp)
                    .height(36.dp)
                    .clickable {
                        // The upper bound is the product's stock; a null stock blocks every
                        // increment.
                        val available = tag?.fridgeProdQuantity
                        // The bound is strict, so with fridgeProdQuantity 3 the count can rise 1,
                        // 2, 3, and further taps are ignored because 3 > 3 is false.
                        if (available != null && available > quantity.value) {
                            quantity.value = quantity.value + 1
                            // As with the minus button, the caller receives the new total count.
                            updateValue(
                                tag,
                                quantity.value
                            )            //ADD 1 ITEM TO PANE
                        }
                    }
            )
        }
        Spacer(modifier = Modifier.width(20.dp))
    }
}
