/*
 * Builds a fixed bonus card in Compose: a lightly tinted header card with an icon and a discount
 * headline, stacked above a white card explaining that credits accumulate. The top-level
 * composable places two full-width Cards in a Column, and each card's content comes from one of
 * the two helper composables below it. None of them take parameters or hold state. All text,
 * images, colors and fonts are literals or resources, so the card renders the same content every
 * time.
 */
package com.renrafen.vending.ui.additional_services.common.composable

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
fun WelfareServiceBonusDetailCumulableCard()
{
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start ) {

        // The top card rounds all four corners by 5dp and fills with colorPrimary at 10% alpha,
        // giving a faint tint of the primary color behind the headline.
        Card(modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(
            bottomStart = 5.dp,
            topStart = 5.dp,
            bottomEnd = 5.dp,
            topEnd = 5.dp
        ),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(id = R.color.colorPrimary).copy(alpha = 0.1f)
            ))
        {

            WelfareServiceBonusDetailCumulableCardMainLayout()

        }

        // The bottom card has square top corners (0dp) and rounded bottom corners. The Column adds
        // no spacing, so its flat top edge sits directly under the top card.
        Card(modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(
                bottomStart = 5.dp,
                topStart = 0.dp,
                bottomEnd = 5.dp,
                topEnd = 0.dp
            ),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ))
        {

            WelfareServiceDetailMainLayoutBonusExplaination()

        }
    }


}

@Composable
fun WelfareServiceBonusDetailCumulableCardMainLayout()
{
    // The 20dp padding insets the icon and headline from the tinted card's edges.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 48dp square icon that sits at the top of the row because verticalAlignment is Top,
            // even if the headline wraps onto several lines.
            Image(
                painter = painterResource(id = R.drawable.arg_coffee_big_icon),
                contentDescription = "cardImg",
                modifier = Modifier.height(48.dp).width(48.dp)
            )

            Spacer(modifier = Modifier.width(10.dp))

            // Both template expressions are constants, so the headline always shows 50 percent and
            // the same drink category.
            Text(
                text = "Sconto del ${50}% su ${"bevande calde"}",
                color = colorResource(id = R.color.colorPrimary),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )
        }

    }


}

@Composable
fun WelfareServiceDetailMainLayoutBonusExplaination()
{
    // Uses the same 20dp inset as the header layout so the two cards' contents line up
    // horizontally.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A smaller 20dp icon, sized to match the 16sp title beside it.
            Image(
                painter = painterResource(id = R.drawable.arg_option_gift),
                contentDescription = "cardImg",
                modifier = Modifier.height(20.dp).width(20.dp)
            )

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = "Credito cumulabili",
                color = colorResource(id = R.color.colorPrimary),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily(Font(R.font.gilroy_bold))
            )
        }

        // A 10dp vertical gap separates the title row from the explanation below it.
        Spacer(modifier = Modifier.height(10.dp))

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The body text uses black and the regular font, unlike the primary-colored bold title
            // above it.
            Text(
                text = "Ricordati che le tue erogazioni sono cumulabili se non utilizzate!",
                color = colorResource(id = R.color.black),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily(Font(R.font.gilroy_regular))
            )
        }
    }


}
