/*
 * Builds the support tab's navigation directions. Most are bare action ids. The FAQ and all-topics
 * actions carry the tutorial list as a Serializable argument.
 */
package com.renrafen.vending.ui.main_page.support

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.renrafen.vending.R
import com.renrafen.vending.ui.new_support_tab.model.TutorialListModel

/**
 * The support tab's actions in main_page_nav. The FAQ and all-topics pages get the topics under
 * ARG_TUTORIAL_LIST.
 */
class SupportFragmentDirections private constructor() {

    /**
     * arguments is a getter, so it builds a new Bundle on every read. The receiving destination
     * must read the list back with ARG_TUTORIAL_LIST.
     */
    private class WithTutorials(override val actionId: Int, private val tutorials: TutorialListModel) : NavDirections {
        override val arguments: Bundle
            get() = Bundle().apply { putSerializable(ARG_TUTORIAL_LIST, tutorials) }
    }

    companion object {
        /**
         * The key's text differs from the constant's name, so any destination reading the list by
         * hand must use this exact string.
         */
        const val ARG_TUTORIAL_LIST = "tutorial_types_list"

        /**
         * The actions down to goToDeleteProfile carry no arguments. Each id must be an action
         * reachable from the current destination, or NavController rejects the navigation.
         */
        fun goToOnlineRechargeTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToOnlineRechargeTutorial)

        fun goToGiftCardTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToGiftCardTutorial)

        fun goToMealVouchersTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToMealVouchersTutorial)

        fun goToConnectionTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToConnectionTutorial)

        fun goToCallFriendTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToCallFriendTutorial)

        fun goToPagoPaTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToPagoPaTutorial)

        fun goToEcommerceTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToEcommerceTutorial)

        fun goToPromoTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToPromoTutorial)

        fun goToLoyaltyTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToLoyaltyTutorial)

        fun goToFridgeTutorial(): NavDirections = ActionOnlyNavDirections(R.id.goToFridgeTutorial)

        fun goToSelectReportFragment(): NavDirections = ActionOnlyNavDirections(R.id.goToSelectReportFragment)

        fun goToDeleteProfile(): NavDirections = ActionOnlyNavDirections(R.id.goToDeleteProfile)

        /**
         * Both actions reuse WithTutorials and differ only in their action id.
         */
        fun goToSupportFaq(tutorials: TutorialListModel): NavDirections = WithTutorials(R.id.goToSupportFaq, tutorials)

        fun goToAllArgumentPage(tutorials: TutorialListModel): NavDirections = WithTutorials(R.id.goToAllArgumentPage, tutorials)
    }
}
