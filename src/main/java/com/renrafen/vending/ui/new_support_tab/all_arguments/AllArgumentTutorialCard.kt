/*
 * Renders a vertically scrolling list of tappable white cards, one for each entry in a
 * TutorialListModel's tutorialList. Each card shows an icon and a label chosen by matching the
 * entry's tutorialType string, followed by a trailing arrow image. Tapping a card passes that
 * entry back through the navigate callback, and the composable keeps no state of its own. A null
 * model draws nothing, while a non-null model whose list is null fails at the non-null assertion.
 * A type string that matches no branch still yields a tappable card, but it contains only the
 * arrow.
 */
package com.renrafen.vending.ui.new_support_tab.all_arguments

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R
import com.renrafen.vending.ui.new_support_tab.model.TutorialListModel

/**
 * Stateless entry point: every visible change comes from a new model on recomposition, and every
 * tap goes out through navigate with the exact TutorialModel instance that was tapped, so the
 * caller decides where to route.
 */
@Composable
fun AllArgumentTutorialCard(
    model: TutorialListModel?,
    navigate: (TutorialListModel.TutorialModel) -> Unit
) {
    // A null model emits no composable at all, not even an empty LazyColumn, so the caller's
    // layout collapses to zero height in that case.
    model?.let { itemList ->
        val items = itemList.tutorialList
        // spacedBy inserts 10dp only between adjacent items, so a list of three cards gets two
        // gaps of 10dp (20dp total) and no padding above the first or below the last.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The !! throws a NullPointerException during composition if tutorialList is null,
            // while an empty list simply renders nothing. No key lambda is given, so items are
            // tracked by position and any per-item state follows the index, not the entry, if the
            // list is reordered.
            items(items!!) { tutorialModel ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The clickable Card overload makes the whole rounded surface the touch
                    // target, including the padding and the arrow, and invokes navigate with the
                    // captured entry for this row.
                    Card(
                        onClick = { navigate(tutorialModel) },
                        colors = CardDefaults.cardColors(
                            containerColor = colorResource(R.color.white)
                        ),
                        shape = RoundedCornerShape(5.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The 20dp inner padding applies on all four sides, so the visible row
                        // content sits 20dp in from every card edge.
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Children are laid out left to right as icon, 20dp gap, label, 10dp
                            // gap, arrow. The Row's Top alignment is overridden per child by
                            // align(CenterVertically) on both images, while the label keeps top
                            // alignment.
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // Matching is exact and case sensitive on the raw string, for
                                // example "online_recharge" or "ONLINE_RECHARGE " with a trailing
                                // space falls through. There is no else branch, so an unknown type
                                // emits nothing here and the card shows only the spacer and arrow.
                                when (tutorialModel.tutorialType) {
                                    "ONLINE_RECHARGE" -> {
                                        // The icon is forced to a 24dp by 24dp box whatever the
                                        // drawable's own size, and centered vertically against a
                                        // label that may wrap to several lines.
                                        Image(
                                            painter = painterResource(id = R.drawable.arg_option_card),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        // This 20dp gap plus the 24dp icon means the label always
                                        // starts 44dp after the inner padding edge.
                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The string is resolved from resources on each
                                        // composition, so it follows the current locale and
                                        // configuration.
                                        val text = stringResource(id = R.string.online_recharge_tutorial_card_text)

                                        // The label is the only weighted child in the Row, so it
                                        // takes all width left after the unweighted icon, spacers
                                        // and arrow are measured; the 0.8 value has no effect with
                                        // a single weighted child. For example, on a 360dp card
                                        // with 40dp of padding, 320 minus 24, 20, 10 and 16 leaves
                                        // 250dp for text, which pushes the arrow to the right
                                        // edge.
                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "CONNECTION" -> {
                                        // Same icon layout as the ONLINE_RECHARGE branch; only the
                                        // drawable differs, so any sizing change has to be made in
                                        // every branch to keep the cards consistent.
                                        Image(
                                            painter = painterResource(id = R.drawable.mp_modulo_nfc_card_tutorial),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // Each branch differs only in its drawable and string
                                        // resource; the surrounding Image, Spacer and Text
                                        // parameters are identical copies.
                                        val text = stringResource(id = R.string.connection_tutorial_card_text)

                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "CALL_FRIEND" -> {
                                        // The CALL_FRIEND icon follows the same 24dp centered
                                        // sizing as the other branches.
                                        Image(
                                            painter = painterResource(id = R.drawable.ic_mp_invite_friends),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label comes from a resource named for this card,
                                        // unlike several later branches that reuse resources named
                                        // for other screens.
                                        val text = stringResource(id = R.string.call_friend_tutorial_card_text)

                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "ECOMMERCE" -> {
                                        // The ECOMMERCE icon is drawn at 24dp even though its
                                        // resource name refers to a big list image, so it is
                                        // scaled down to fit the box.
                                        Image(
                                            painter = painterResource(id = R.drawable.mp_shop_online_big_list),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label is the resource named
                                        // shop_online_catalogue_toolbar_title, so editing that
                                        // string changes this card and every other place that uses
                                        // the same resource.
                                        val text = stringResource(id = R.string.shop_online_catalogue_toolbar_title)

                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "GIFT_CARD" -> {
                                        // The GIFT_CARD icon also scales a resource named as a big
                                        // icon into the fixed 24dp box.
                                        Image(
                                            painter = painterResource(id = R.drawable.ic_arg_welfare_coupon_big_icon),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label reuses the resource named
                                        // gift_card_banner_title; any wording change there appears
                                        // on this card too.
                                        val text = stringResource(id = R.string.gift_card_banner_title)

                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }

                                    "PROMO" -> {
                                        // The PROMO branch uses the same layout with its own
                                        // option drawable.
                                        Image(
                                            painter = painterResource(id = R.drawable.arg_option_promo),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label is taken from the resource named
                                        // notification_channel_promo, so this text and anything
                                        // else that reads that resource change together.
                                        val text = stringResource(id = R.string.notification_channel_promo)

                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "PAGO_PA" -> {
                                        // The PAGO_PA icon uses the same fixed size and vertical
                                        // centering as the others.
                                        Image(
                                            painter = painterResource(id = R.drawable.mp_pagopa_pehi_icon),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label is the resource named pago_pa_name rather than
                                        // a tutorial-specific string.
                                        val text = stringResource(id = R.string.pago_pa_name)

                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "EDENRED_VOUCHER" -> {
                                        // The EDENRED_VOUCHER icon is laid out like the other
                                        // branches.
                                        Image(
                                            painter = painterResource(id = R.drawable.mp_edenred_icon),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label is the resource named
                                        // er_tutorial_how_to_help_title, so the card text matches
                                        // wherever else that title is shown.
                                        val text = stringResource(id = R.string.er_tutorial_how_to_help_title)

                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "STARS" -> {

                                        // The STARS icon shares the 24dp centered sizing.
                                        Image(
                                            painter = painterResource(id = R.drawable.mp_stars_tutorial_card),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label is the resource named loyalty; unlike the
                                        // other branches there is no blank line before the Text,
                                        // but the output is the same.
                                        val text = stringResource(id = R.string.loyalty)
                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                    "FRIDGE" -> {

                                        // The FRIDGE icon scales a resource named as a big icon
                                        // into the 24dp box.
                                        Image(
                                            painter = painterResource(id = R.drawable.arg_generalvm_big_icon),
                                            contentDescription = "cardImg",
                                            modifier = Modifier
                                                .height(24.dp)
                                                .width(24.dp)
                                                .align(Alignment.CenterVertically)
                                        )

                                        Spacer(modifier = Modifier.width(20.dp))
                                        // The label comes from a resource named for this card,
                                        // like the first three branches.
                                        val text = stringResource(id = R.string.fridge_tutorial_card_text)
                                        Text(
                                            text = text,
                                            modifier = Modifier.weight(weight = 0.8f),
                                            color = colorResource(id = R.color.black),
                                            fontSize = 16.sp,
                                            fontFamily = FontFamily(Font(R.font.gilroy_regular))
                                        )
                                    }
                                }
                                // This gap and the arrow sit outside the when, so they are drawn
                                // for every entry, including types that matched no branch.
                                Spacer(modifier = Modifier.width(10.dp))
                                // The arrow is 16dp wide by 20dp tall and centered vertically.
                                // Because the weighted label absorbs the free width, the arrow
                                // stays flush with the card's right padding regardless of label
                                // length.
                                Image(
                                    painter = painterResource(id = R.drawable.arg_arrow_go_left_gray),
                                    contentDescription = "cardImg",
                                    modifier = Modifier
                                        .height(20.dp)
                                        .width(16.dp)
                                        .align(Alignment.CenterVertically)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
