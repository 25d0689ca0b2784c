/*
 * Compose pieces of the promo details page, each drawing only what it is handed: PromoDetailsCard
 * takes one NewPromoDetailModel and setPromoChipsOffice takes a list of office names, and neither
 * reads state nor calls back.
 */
package com.renrafen.vending.ui.new_promo_page.promo_detail_page

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrafen.vending.R

/** The promo's card: its title and, where it has one, the amount it gives. */
@Composable
fun PromoDetailsCard(promo: NewPromoDetailModel) {
    Card(
        colors = CardDefaults.cardColors(containerColor = colorResource(R.color.colorPrimary)),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            // A null title falls back to the page's title string, so the card always has a
            // heading.
            Text(
                text = promo.promoTitle ?: stringResource(R.string.new_promo_details_page_title_text),
                color = colorResource(R.color.white),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // takeIf drops null, zero and negative amounts, so only a positive amount adds a line;
            // 5.0 shows as 5.00, with the decimal mark of the default locale.
            promo.promoAmount?.takeIf { it > 0 }?.let {
                Text(text = String.format("%.2f", it), color = colorResource(R.color.white), fontSize = 16.sp)
            }
        }
    }
}

/** The offices where the promo holds, one chip each. */
@Composable
fun setPromoChipsOffice(offices: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        offices.forEach {
            // background comes before padding in the chain, so the rounded fill also covers the 12
            // by 4 dp padding around the text; an empty list leaves an empty row.
            Text(
                text = it,
                color = colorResource(R.color.colorPrimaryDark),
                modifier = Modifier
                    .background(colorResource(R.color.colorPrimary40), RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
    }
}
