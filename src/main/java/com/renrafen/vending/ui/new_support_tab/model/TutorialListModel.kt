package com.renrafen.vending.ui.new_support_tab.model

import java.io.Serializable

/** The support topics of the support tab, handed on to the FAQ and all-topics pages. */
data class TutorialListModel(val tutorialList: List<TutorialModel>?) : Serializable {

    /** One topic, by its type (ONLINE_RECHARGE, CONNECTION, FAQ, ...). */
    data class TutorialModel(val tutorialType: String?) : Serializable
}
