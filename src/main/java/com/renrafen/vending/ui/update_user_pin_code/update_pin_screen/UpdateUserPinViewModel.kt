package com.renrafen.vending.ui.update_user_pin_code.update_pin_screen

import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Custom PIN: the PIN accepted in step 1 is kept in utils, one instance shared by Hilt, where
 * step 2 reads it to confirm it.
 */
@HiltViewModel
class UpdateUserPinViewModel @Inject constructor(val utils: Utils) : BaseViewModel() {

    @Singleton
    class Utils @Inject constructor() {
        var newPin: String = ""
    }

    val clearEditText: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
}
