/*
 * Defines two fixed composable lambdas with a ColumnScope receiver; each calls one layout
 * composable with no arguments, so each stored instance can be shared by every caller.
 */
package com.renrafen.vending.ui.additional_services.common.composable

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Card contents shared by the cumulable bonus detail card.
object ComposableSingletonsWelfareServiceBonusDetailCumulableCardKt {

    internal val lambda1: @Composable ColumnScope.() -> Unit = {
        WelfareServiceBonusDetailCumulableCardMainLayout()
    }

    internal val lambda2: @Composable ColumnScope.() -> Unit = {
        WelfareServiceDetailMainLayoutBonusExplaination()
    }
}
