/*
 * Shows a vertical list of shipping time slots styled as radio buttons. Only active slots can be
 * tapped, and inactive ones are drawn in grey with no click handling. The current choice is held
 * in remembered state that starts as the first active item. The choice goes back to the caller
 * through selectedValue on every composition and again on each tap. Items appear in the order
 * given, with a 5dp gap after each.
 */
package com.renrafen.vending.ui.ecommerce_hq.ecommerce_hq_checkout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrafen.vending.R
import com.renrafen.vending.model.dto.EcommerceShippingOptionTimeSlot

/**
 * Hoists nothing: the selection state is owned here, so callers learn the choice only through the
 * selectedValue callback, not by passing a selected item in.
 */
@Composable
fun EcommerceShippingTime(
    selectedValue: (typeOfTimeSlot: EcommerceShippingOptionTimeSlot?) -> Unit,
    items: List<EcommerceShippingOptionTimeSlot?>,
) {
    // remember has no keys, so the initial pick runs only on first composition and later changes
    // to items do not reset it. For items [inactive A, active B, active C] it starts at B; with no
    // active item it starts at null.
    val (selectedPayment, setSelectedPayment) = remember {
        mutableStateOf(
            items.find {
                // Comparing to true treats both a null item and a null flag as inactive.
                it?.timeSlotActive == true
            }
        )
    }

    // Report the current selection to the caller on every composition
    selectedValue(selectedPayment)



    // selectableGroup gives the column group semantics, so accessibility services announce the
    // rows as one single-choice set.
    Column(modifier = Modifier.selectableGroup()) {

        // Every entry yields one row, null entries included; a null entry takes the inactive
        // branch and shows a bare grey radio with no label.
        items.forEach { text ->

            if (text?.timeSlotActive == true) {
                // The whole row is the tap target. setSelectedPayment triggers recomposition so
                // the radio redraws as selected, and selectedValue reports the tapped slot at once
                // rather than waiting for the next composition.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = text == selectedPayment,
                            role = Role.RadioButton,
                            onClick = {
                                setSelectedPayment(text)
                                selectedValue(text)
                            }
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // onClick is null so the radio ignores taps itself and the row's
                            // selectable handles them, which keeps one click path. Selected is
                            // decided by == against the remembered item.
                            RadioButton(
                                selected = (text == selectedPayment),
                                onClick = null,
                                modifier = Modifier
                                    .size(20.dp)
                                    .padding(2.dp),
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = colorResource(id = R.color.colorPrimary),
                                    unselectedColor = colorResource(id = R.color.black)
                                )

                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The label appears only when both times are non-empty, otherwise
                                // the row shows the radio alone. With start "10:00" and end
                                // "12:00", "10:00 - 12:00" is passed as the argument to the
                                // shop_online_slot string.
                                if (!text?.timeSlotStartTime.isNullOrEmpty() && !text?.timeSlotEndTime.isNullOrEmpty()) {
                                    Text(
                                        text = stringResource(R.string.shop_online_slot, "${text?.timeSlotStartTime} - ${text?.timeSlotEndTime}"),
                                        color = colorResource(id = R.color.darkGray),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Normal,
                                        fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                                    )
                                }

                            }

                        }
                    }
                }
            } else {
                // Inactive rows have no selectable modifier, so tapping them changes nothing. Both
                // the initial pick and taps only ever store active items, so this radio shows as
                // selected only if the remembered item equals this inactive one.
                Row(
                    Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // semiGrey is used for the unselected radio here instead of black,
                            // which visually marks the slot as unavailable.
                            RadioButton(
                                selected = (text == selectedPayment),
                                onClick = null,
                                modifier = Modifier
                                    .size(20.dp)
                                    .padding(2.dp),
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = colorResource(id = R.color.colorPrimary),
                                    unselectedColor = colorResource(id = R.color.semiGrey)
                                )

                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            Column(
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Same non-empty check as the active branch, but the label text is
                                // grey.
                                if (!text?.timeSlotStartTime.isNullOrEmpty() && !text?.timeSlotEndTime.isNullOrEmpty()) {
                                    Text(
                                        text = stringResource(R.string.shop_online_slot, "${text?.timeSlotStartTime} - ${text?.timeSlotEndTime}"),
                                        color = colorResource(id = R.color.semiGrey),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Normal,
                                        fontFamily = FontFamily(Font(R.font.gilroy_regular)),
                                    )
                                }

                            }

                        }
                    }
                }
            }
            // Added after every row, active or inactive, giving a uniform 5dp gap between slots.
            Spacer(modifier = Modifier.height(5.dp))

        }
    }
}
