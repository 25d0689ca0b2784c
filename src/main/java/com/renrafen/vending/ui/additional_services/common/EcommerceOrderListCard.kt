/*
 * Renders a vertical list of e-commerce orders, one card per order, and hands the tapped order to
 * a callback supplied by the caller. OrderCardItem lays out the list, wraps each entry in a
 * clickable column, and leaves the drawing to CardItemMainLayout. Each card shows an icon, then
 * the title, amount and a coloured status chip, then the formatted order date. Each piece is drawn
 * only when its source fields are present. The amount's currency comes from the current wallet,
 * read from the default Realm during composition rather than from the order itself, and the date
 * text comes from convertLongToTime.
 */
package com.renrafen.vending.ui.additional_services.common

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R
import com.renrafen.vending.model.dto.EcommerceOrder
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.util.WidgetUtil
import io.realm.Realm
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

/**
 * Lists the orders lazily, so only cards near the viewport are composed. A 20dp padding surrounds
 * the whole list and 10dp separates the cards. An empty list composes nothing and shows no
 * placeholder. Rows have no explicit key, so Compose tracks them by position when the list
 * changes.
 */
@Composable
fun OrderCardItem(
    item: List<EcommerceOrder>, navigate: (EcommerceOrder) -> Unit
) {
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(item) { order ->
            // Each order opens its detail when tapped
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { navigate(order) }
            ) {
                CardItemMainLayout(item = order)
            }
        }
    }
}


/**
 * Draws one order as a row of three columns weighted 0.2, 0.5 and 0.3. Because the weights sum to
 * 1, they split the width left after the 16dp padding: with 300dp available, the columns get 60,
 * 150 and 90dp. The 10dp start padding of the middle and right columns comes out of their own
 * shares.
 */
@Composable
fun CardItemMainLayout(
    item: EcommerceOrder
) {
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .weight(0.2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A fixed 24dp icon recoloured with the primary colour through a tint filter, so the
            // drawable's own colours are replaced.
            Image(
                painter = painterResource(id = R.drawable.mp_chart_icon),
                contentDescription = "cardImg",
                modifier = Modifier
                    .height(24.dp)
                    .width(24.dp),
                colorFilter = ColorFilter.tint(colorResource(id = R.color.colorPrimary))
            )
        }

        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(0.5f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.width(4.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A null or empty title draws nothing, and this row then has zero height, leaving
                // only the spacer below it.
                if (!item.orderTitle.isNullOrEmpty()) {
                    Text(
                        text = item.orderTitle,
                        color = colorResource(id = R.color.colorPrimary),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.gilroy_semi_bold))
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                if (item.orderAmount != null) {
                    var transactionAmount = ""

                    // Opens the default Realm each time this row composes and closes it when the
                    // block ends, so the wallet is read again on every recomposition. The symbol
                    // comes from the current wallet's currency code, so every card shows that same
                    // currency whatever the order.
                    Realm.getDefaultInstance().use { realm ->
                        val currency = WidgetUtil.getCurrencySymbolAsString(
                            UserWalletDAO.getCurrentWallet(realm).walletCurrencyCode
                        )
                        // The amount is rounded to two decimals in the default locale. If the
                        // symbol is S, an amount of 12.5 gives "S 12.50", or "S 12,50" in a locale
                        // that uses a decimal comma.
                        transactionAmount =
                            "$currency " + "%.2f".format(item.orderAmount)
                    }

                    Text(
                        text = transactionAmount,
                        color = colorResource(id = R.color.darkGray),
                        fontSize = 14.sp,
                        fontFamily = FontFamily(Font(R.font.gilroy_regular))
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))


            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A chip needs both a non-empty label and a non-empty status. The status only
                // picks the colour set, while the label supplies the visible text.
                if (!item.orderStatusLabel.isNullOrEmpty() && !item.orderStatus.isNullOrEmpty()) {
                    // Matching is exact and case-sensitive. DENIED uses red text, DONE green and
                    // IN_PROGRESS yellow, each with a translucent fill and a border in that same
                    // fill colour. Any other status, such as a lower-case done, shows no chip at
                    // all.
                    when (item.orderStatus) {
                        "DENIED" -> {
                            // The click handler is empty, so the chip works only as a styled
                            // label.
                            SuggestionChip(
                                onClick = { },
                                label = {
                                    Text(
                                        text = item.orderStatusLabel,
                                        color = colorResource(id = R.color.red_error),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily(Font(R.font.gilroy_bold))
                                    )
                                },
                                shape = CircleShape,
                                colors = SuggestionChipDefaults.suggestionChipColors(
                                    containerColor = colorResource(id = R.color.red_error_alpha),
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    colorResource(id = R.color.red_error_alpha)
                                )
                            )
                        }

                        "DONE" -> {
                            SuggestionChip(
                                onClick = { },
                                label = {
                                    Text(
                                        text = item.orderStatusLabel,
                                        color = colorResource(id = R.color.green_success),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily(Font(R.font.gilroy_bold))
                                    )
                                },
                                shape = CircleShape,
                                colors = SuggestionChipDefaults.suggestionChipColors(
                                    containerColor = colorResource(id = R.color.greenAlpha),
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    colorResource(id = R.color.greenAlpha)
                                )
                            )
                        }

                        "IN_PROGRESS" -> {
                            SuggestionChip(
                                onClick = { },
                                label = {
                                    Text(
                                        text = item.orderStatusLabel,
                                        color = colorResource(id = R.color.yellow),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily(Font(R.font.gilroy_bold))
                                    )
                                },
                                shape = CircleShape,
                                colors = SuggestionChipDefaults.suggestionChipColors(
                                    containerColor = colorResource(id = R.color.yellowTransparent),
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    colorResource(id = R.color.yellowTransparent)
                                )
                            )
                        }

                        else -> {

                        }
                    }
                }

            }

        }

        Column(
            modifier = Modifier
                .padding(start = 10.dp)
                .weight(0.3f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.width(4.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The !! below relies on this check to turn the nullable date into the Long that
                // convertLongToTime takes.
                if (item.orderDate != null) {
                        Text(
                            text = convertLongToTime(item.orderDate!!),
                            color = colorResource(id = R.color.darkGray),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                            textAlign = TextAlign.End
                        )
                    Spacer(modifier = Modifier.width(4.dp))
                }
            }
        }


    }
}

/**
 * Treats time as milliseconds since the Unix epoch, as java.util.Date does, and prints day, month
 * and four-digit year separated by slashes. The default time zone is used, so one instant can
 * print as different days on devices in different zones.
 */
fun convertLongToTime(time: Long): String {
    val date = Date(time)
    // A new formatter is built on every call, so callers share no formatter state. No locale is
    // passed, so the default one applies.
    val format = SimpleDateFormat("dd/MM/yyyy")
    return format.format(date)
}
