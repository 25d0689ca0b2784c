/*
 * Draws an outlined square icon button, 50 by 50 dp, with a 25 dp icon inside. The enabled flag
 * picks one color resource through GraphicsUtil. That color is used for both the border and the
 * icon tint, so the two always match. The caller's onClick is wrapped in a lambda and passed to
 * OutlinedButton.
 */
package com.renrafen.vending.ui.common_composable.icon_buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import com.renrafen.vending.ui.common_composable.graphics_util.GraphicsUtil

@Composable
fun IconOutlinedButton(
    onClick: () -> Unit,
    isEnabled: Boolean,
    iconRes: Int,
    modifier: Modifier = Modifier
) {
    // An enabled button uses R.color.colorPrimary and a disabled one uses R.color.semiGrey.
    // isEnabled is not passed to OutlinedButton, so it changes only the colors here, and clicks
    // still reach onClick.
    val color = GraphicsUtil.getColorBasedOnButtonState(isEnabled)
    // An empty PaddingValues removes the button's default content padding, which leaves the full
    // 50 dp box for the 25 dp icon.
    OutlinedButton(
        onClick = { onClick() },
        modifier = modifier
            .width(50.dp)
            .height(50.dp),
        shape = RoundedCornerShape(5.dp),
        border = BorderStroke(2.dp, colorResource(color)),
        contentPadding = PaddingValues(),
        content = {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = "",
                modifier = Modifier.size(25.dp),
                tint = colorResource(color)
            )
        }
    )
}
