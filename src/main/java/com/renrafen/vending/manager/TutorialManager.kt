package com.renrafen.vending.manager

import com.renrafen.vending.manager.preferences.SharedPreferenceManager

/** Whether a tutorial (e.g. "TAKE5") was already shown to a user; each one is shown once per user. */
object TutorialManager {

    private fun key(userId: String, tutorial: String) = "TUTORIAL_SHOWN_${tutorial}_$userId"

    fun shouldShowTutorial(userId: String, tutorial: String): Boolean =
        !SharedPreferenceManager.get().getBoolean(key(userId, tutorial), false)

    fun setTutorialShown(userId: String, tutorial: String) {
        SharedPreferenceManager.get().save(key(userId, tutorial), true)
    }
}
