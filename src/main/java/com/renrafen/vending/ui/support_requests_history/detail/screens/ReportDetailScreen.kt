/*
 * Renders the detail view of one support ticket as a padded, vertically scrolling column of cards
 * spaced 10 dp apart. A header card and a type card always appear. Cards for additional data,
 * credit amount, status, notes, serial number and products appear only when the ticket holds those
 * values. Titles and texts are string resources chosen by SupportHistoryManager from the ticket's
 * type, subtype and status strings.
 */
package com.renrafen.vending.ui.support_requests_history.detail.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrafen.vending.R
import com.renrafen.vending.ui.support_requests_history.SupportHistoryManager
import com.renrafen.vending.ui.support_requests_history.models.TicketModel
import com.renrafen.vending.util.FormatUtil

@Composable
fun ReportDetailScreen(item: TicketModel) =
    Column(
        modifier = Modifier
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Inside this block the ticket's fields are read unqualified, and the item prefixes used
        // below refer to the same object; ticketDate must be non-null because the header's date
        // formatting asserts it with !!.
        with(item) {
            //HEADER
            ReportHistoryDetailHeaderCard(
                title = stringResource(
                    id = SupportHistoryManager.getCardTitleBasedOnSubtype(
                        ticketSubtype.toString()
                    )
                ),
                subtitle = FormatUtil.smallDateFromTimeInMillis(ticketDate!!,LocalContext.current)
            )

            //TYPE
            DetailCard(
                title = stringResource(id = R.string.freevend_list_element_title),
                details = stringResource(SupportHistoryManager.getTypeSubtitle(ticketType.toString())),
                status = null
            )

            //ADDITIONAL DATA
            if(item.additionalData != null){
                // The branches are tried in order, so the ticket type wins over the subtype: a
                // PAGOPA ticket with subtype GIFT_CARD still gets the payment-code title.
                // Asterisks are stripped from that resource text.
                val title = when{
                    item.ticketType == "PAGOPA" -> stringResource(id = R.string.pagopa_ticket_payment_code).replace("*","")
                    item.ticketSubtype == "OCS_PURCHASE" -> stringResource(id = R.string.support_ecommerce_id_order)
                    item.ticketSubtype == "ECOMMERCE_PO_NUMBER" -> stringResource(id = R.string.support_ecommerce_po_number)
                    item.ticketSubtype == "ECOMMERCE_PURCHASE" -> stringResource(id = R.string.support_ecommerce_id_order)
                    item.ticketSubtype == "GIFT_CARD" -> stringResource(id = R.string.edenred_quantity_title)
                    // Both credit subtypes share one title; any unmatched subtype falls through to
                    // an empty title, yet the card is still shown with its data.
                    item.ticketSubtype == "CREDIT_SATISPAY" || item.ticketSubtype == "CREDIT_TICKET_RESTAURANT" -> stringResource(id = R.string.report_meal_identification)
                    else -> ""
                }
                DetailCard(
                    title = title,
                    details = item.additionalData,
                    status = null
                )
            }

            // The amount card appears only when a credit amount exists, and getCreditSubtitle
            // turns that amount into the displayed text.
            if(ticketCreditAmount!=null){
                //AMOUNT
                DetailCard(
                    title = stringResource(id = R.string.report_amount_title),
                    details = SupportHistoryManager.getCreditSubtitle(ticketCreditAmount),
                    status = null

                )
            }

            // Only WORKING and REFUNDED get a status card, so the !! below cannot fail; the raw
            // status is also passed to DetailCard.
            if (ticketStatus == "WORKING" || ticketStatus == "REFUNDED") {
                DetailCard(
                    title = stringResource(id = R.string.card_nfc_state),
                    details = stringResource(SupportHistoryManager.getTextBasedOnReportStatus(ticketStatus!!)),
                    status = ticketStatus
                )
            }

            // A null or empty note shows no card.
            if(!ticketNotes.isNullOrEmpty()){
                DetailCard(
                    title = stringResource(id = R.string.report_note_title),
                    details = item.ticketNotes,
                    status = null
                )
            }

            // A null or empty serial number shows no card.
            if(!ticketSerialNumberVm.isNullOrEmpty()){
                DetailCard(
                    title = stringResource(id = R.string.sale_point_report_history_detail_card_title),
                    details = item.ticketSerialNumberVm,
                    status = null
                )
            }

            // Each product gets its own card, tagged with its zero-based position in the list.
            if(!ticketProducts.isNullOrEmpty()){
                ticketProducts.forEachIndexed { index, product ->
                    ProductDetailCard(
                        soldProduct = product,
                        index = index
                    )
                }
            }
        }
    }
