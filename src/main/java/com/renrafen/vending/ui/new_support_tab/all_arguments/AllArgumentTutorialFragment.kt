/*
 * Shows the support topics in Compose and turns a tapped topic into a navigation: the list arrives
 * as a Serializable argument, AllArgumentTutorialCard draws it, and its callback looks the topic
 * type up in TUTORIALS for a destination id.
 */
package com.renrafen.vending.ui.new_support_tab.all_arguments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renrafen.vending.R
import com.renrafen.vending.ui.main_page.support.SupportFragmentDirections
import com.renrafen.vending.ui.new_support_tab.model.TutorialListModel

/**
 * All the support topics, a destination of the support tab: one card per topic of the list the
 * tab hands on; a card opens that topic's tutorial.
 */
class AllArgumentTutorialFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing argument yields null, which is passed on to the card unchanged.
        val topics = arguments?.getSerializable(SupportFragmentDirections.ARG_TUTORIAL_LIST) as TutorialListModel?
        return ComposeView(requireContext()).apply {
            setContent {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.screen_all_arguments), color = colorResource(R.color.darkGray), fontSize = 22.sp,
                        modifier = Modifier.padding(bottom = 16.dp))
                    // A topic whose type is null or is not a key of TUTORIALS, such as FAQ,
                    // navigates nowhere; CONNECTION, for example, opens R.id.connectionTutorial.
                    AllArgumentTutorialCard(topics) { topic ->
                        TUTORIALS[topic.tutorialType]?.let { findNavController().navigate(it) }
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Keys must match tutorialType values exactly; some keys differ from their destination
         * names: STARS opens the loyalty tutorial and EDENRED_VOUCHER opens the meal vouchers one.
         */
        val TUTORIALS = mapOf(
            "ONLINE_RECHARGE" to R.id.onlineRechargeTutorial, "CONNECTION" to R.id.connectionTutorial,
            "CALL_FRIEND" to R.id.callFriendTutorial, "ECOMMERCE" to R.id.ecommerceTutorial,
            "GIFT_CARD" to R.id.giftCardTutorial, "PROMO" to R.id.promoTutorial, "PAGO_PA" to R.id.pagoPaTutorial,
            "EDENRED_VOUCHER" to R.id.mealVouchersTutorial, "STARS" to R.id.LoyaltyTutorial, "FRIDGE" to R.id.fridgeTutorial
        )
    }
}
