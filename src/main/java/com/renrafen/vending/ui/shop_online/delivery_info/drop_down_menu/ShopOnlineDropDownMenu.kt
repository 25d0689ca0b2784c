/*
 * Shows a card listing string options whose rows alternate between two background colors, and
 * calling dismissAction with the tapped option's text. The option strings are laid out in a
 * LazyColumn. Each row's color comes from returnRowColor based on its index. An image row is
 * appended after the last option. An empty list shows nothing at all.
 */
package com.renrafen.vending.ui.shop_online.delivery_info.drop_down_menu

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
import androidx.compose.ui.Alignment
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

/**
 * dismissAction receives the exact string of the tapped row, so callers can match it against their
 * own list.
 */
@Composable
fun ShopOnlineDropDownMenu(
    list: List<String>,
    dismissAction: (String) -> Unit
) {

    // Without this guard an empty list would still produce an empty card.
    if (list.isNotEmpty()) {
        Card(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White),
            elevation = 4.dp
        ) {
            // Worked example: three options give (3 + 1) * 28 = 112 dp.
            LazyColumn(
                // One extra row of height for the image below the last item
                modifier = Modifier.height(((list.size + 1) * 28).dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // The index drives both the alternating row color and the check for the last row.
                itemsIndexed(list) { index, item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(returnRowColor(index)))
                            .clickable { dismissAction(item) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = item,
                            color = colorResource(R.color.darkGray),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(
                                Font(
                                    R.font.gilroy_regular
                                )
                            )
                        )
                    }

                    // The image row is emitted inside the last item's block, so it is not a
                    // separate list entry. With a single option, index 0 equals size - 1 and the
                    // image follows that row.
                    if (index == list.size - 1) {
                        // This row reuses the last option's color so both look like one band; with
                        // three options, index 2 is even, giving white.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(colorResource(returnRowColor(index))),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The image is 28 dp tall and drawn at 60% scale.
                            Image(
                                painter = painterResource(id = R.drawable.pbygoogle),
                                contentDescription = "",
                                modifier = Modifier
                                    .height(28.dp)
                                    .scale(0.6f)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns a color resource id for colorResource rather than a Color. Index 0 gives white and index
 * 1 gives grayBackground.
 */
fun returnRowColor(index: Int): Int = if (index % 2 == 0) R.color.white else R.color.grayBackground
