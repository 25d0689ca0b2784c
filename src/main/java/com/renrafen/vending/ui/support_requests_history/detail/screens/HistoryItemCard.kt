/*
 * Draws one support ticket as a clickable card in a history list. The left column holds a title, a
 * subtitle and, for some statuses, a status chip. The right column holds the ticket date.
 * SupportHistoryManager supplies the texts and colours, chosen from the ticket's subtype, credit
 * amount and status. The card and its chip both pass the same ticket back through onClick.
 */
package com.renrafen.vending.ui.support_requests_history.detail.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Chip
import androidx.compose.material.ChipDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.support_requests_history.models.TicketModel
import com.renrafen.vending.util.FormatUtil

/**
 * The opt-in is required because Material's clickable Card overload and Chip are marked
 * experimental.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HistoryItemCard(
    onClick : (TicketModel) -> Unit,
    item: TicketModel
) {
    // The whole card is the tap target, and it passes this card's own ticket to the caller rather
    // than an index.
    Card(
        onClick = { onClick(item) },
        modifier = Modifier
            .fillMaxWidth(),
        elevation = 4.dp
    ) {
        Row(modifier = Modifier
            .padding(10.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top) {

            // The weights 0.75 and 0.25 split the row's width three to one between the text column
            // and the date column.
            Column(modifier = Modifier
                .weight(0.75f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start){

                // The subtype goes through toString, so a null subtype is looked up as the text
                // "null". The lookup's result is used as a string resource id.
                Text(
                    text = stringResource(SupportHistoryManager.getCardTitleBasedOnSubtype(item.ticketSubtype.toString())),
                    color = colorResource(id = R.color.colorPrimary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily(Font(R.font.gilroy_semi_bold))
                )

                Spacer(modifier = Modifier.height(4.dp))

                // A non-empty credit subtitle takes priority over everything else. Otherwise, the
                // two ecommerce subtypes get an empty string, so the Text stays in the layout but
                // shows nothing.
                Text(
                    text = if(!SupportHistoryManager.getCreditSubtitle(item.ticketCreditAmount).isNullOrEmpty()){
                        SupportHistoryManager.getCreditSubtitle(item.ticketCreditAmount)
                    }else if(item.ticketSubtype == "ECOMMERCE_PO_NUMBER" || item.ticketSubtype == "ECOMMERCE_PURCHASE") {
                        ""
                    }else{
                        // Reached only when there is no credit subtitle and the subtype is not an
                        // ecommerce one; a null subtype is passed as "null", as for the title.
                        stringResource(SupportHistoryManager.getCardSubTitleBasedOnSubtype(item.ticketSubtype.toString()))
                    },
                    color = colorResource(id = R.color.solidGrey),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_regular))
                )

                // The chip and its spacer appear only for WORKING or REFUNDED. Any other status,
                // including null, leaves the text column with just the title and subtitle.
                if(item.ticketStatus == "WORKING" || item.ticketStatus == "REFUNDED") {

                    Spacer(modifier = Modifier.height(4.dp))

                    // The chip repeats the card's callback, so tapping the chip does the same as
                    // tapping the card.
                    Chip(
                        onClick = {
                            onClick(item)
                        },
                        modifier = Modifier
                            .height(24.dp),
                        colors = ChipDefaults.chipColors(
                            backgroundColor = colorResource(SupportHistoryManager.getChipColorBackgroundBasedOnReportStatus(item.ticketStatus.toString()))
                        )
                    ) {
                        Text(
                            text = stringResource(SupportHistoryManager.getTextBasedOnReportStatus(item.ticketStatus.toString())),
                            color = colorResource(SupportHistoryManager.getChipColorTextBasedOnReportStatus(item.ticketStatus.toString())),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily(Font(R.font.gilroy_bold))
                        )
                    }

                }

            }

            // Alignment.End keeps the date flush with the card's right edge.
            Column(
                modifier = Modifier
                    .weight(0.25f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // The non-null assertion means a ticket without a date throws while the card is
                // composed. The formatting uses the current composition's Context.
                Text(
                    text = FormatUtil.timeFromEpoch(item.ticketDate!!, LocalContext.current),
                    color = colorResource(id = R.color.solidGrey),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily(Font(R.font.gilroy_regular))
                )

            }

        }
    }

}
