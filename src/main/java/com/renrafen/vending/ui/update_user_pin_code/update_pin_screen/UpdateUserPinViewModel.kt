package com.renrafen.vending.ui.update_user_pin_code.update_pin_screen

import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Event

/**
 * Custom PIN, step 1: the PIN accepted there is kept in utils for the step that follows.
 */
class UpdateUserPinViewModel : BaseViewModel() {

    class Utils {
        var newPin: String = ""
    }

    val utils = Utils()

    val clearEditText: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
}
