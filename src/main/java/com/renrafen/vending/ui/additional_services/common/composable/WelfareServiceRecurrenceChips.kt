package com.renrafen.vending.ui.additional_services.common.composable

import androidx.compose.runtime.Composable
import com.renrafen.vending.R
import com.renrafen.vending.ui.common_composable.chips.StatusChip

/** An hour band of a welfare service's recurrence, as the server writes it. */
@Composable
fun WelfareServiceChipHour(hour: String) = StatusChip(R.color.colorPrimary, R.color.white, hour)

/** A day of a welfare service's recurrence, as the server writes it. */
@Composable
fun WelfareServiceDayRecurrenceItem(day: String) = StatusChip(R.color.colorPrimary40, R.color.colorPrimaryDark, day)
