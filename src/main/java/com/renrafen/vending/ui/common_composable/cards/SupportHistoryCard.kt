/*
 * Compose UI with no state of its own. The card fills the width on a white container. Its only
 * child is the title text in the primary dark colour, at 16sp, inset 16dp on every side.
 */
package com.renrafen.vending.ui.common_composable.cards

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R

/** The entry to the support request history: a card with its title; a tap calls onCardClick. */
@Composable
fun SupportHistoryCard(onCardClick: () -> Unit) {
    // The onClick overload of Card makes the whole card surface the click target.
    Card(
        onClick = onCardClick,
        colors = CardDefaults.cardColors(containerColor = colorResource(R.color.white)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            text = stringResource(R.string.screen_support_request_history),
            color = colorResource(R.color.colorPrimaryDark),
            fontSize = 16.sp,
            modifier = Modifier.padding(16.dp)
        )
    }
}
