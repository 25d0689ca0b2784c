/*
 * Renders a list of strings as a rounded, elevated drop-down card in Compose, where tapping a row
 * passes that row's text to `dismissAction`. Row backgrounds alternate by index through
 * `returnEcommerceRowColor`, and an image row is added after the last item. The list height is set
 * from the item count, with room left for that extra row.
 */
package com.renrafen.vending.ui.ecommerce_hq.ecommerce_delivery_info.drop_down_menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R

@Composable
fun EcommerceDropDownMenu(
    list: List<String>,
    dismissAction: (String) -> Unit) {

    // An empty list draws nothing, not even the card.
    if (list.isNotEmpty()) {
        Card(modifier = Modifier.clip(
            RoundedCornerShape(10.dp)
        ).background(Color.White), elevation = 4.dp) {
            // The height is computed rather than measured: 28dp per item plus one more 28dp slot
            // for the image row, so 3 items give 112dp.
            LazyColumn(
                modifier = Modifier.height((28 * (list.size +1)).dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // The index sets the stripe color and also marks the last item.
                itemsIndexed(list) { i, item ->
                    Row(modifier = Modifier.fillMaxWidth()
                        .background(colorResource(returnEcommerceRowColor(i)))
                        .clickable { dismissAction(item) }) {
                        Text(
                            text = item,
                            color = colorResource(R.color.darkGray),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                        )
                    }
                    // The image row is emitted inside the last item's slot, so it uses the same
                    // background as that row.
                    if(i == list.size - 1) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .background(colorResource(returnEcommerceRowColor(i))),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // `scale(0.6F)` only shrinks the drawing; the row still takes the full
                            // 28dp height.
                            Image(
                                painter = painterResource(R.drawable.pbygoogle),
                                contentDescription = "",
                                modifier = Modifier.height(28.dp).scale(0.6F)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns a color resource id for callers to resolve with `colorResource`. Even indices give white
 * and odd indices give gray, so index 0 is white and index 1 is `grayBackground`.
 */
fun returnEcommerceRowColor(index: Int): Int {
    return if(index % 2 == 0) {
        R.color.white
    } else {
        R.color.grayBackground
    }
}
