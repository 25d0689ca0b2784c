package com.renrafen.vending.ui.base

import android.widget.EditText

/**
 * Base of the screens where the PIN sent by SMS is typed into one field; each names that field.
 */
abstract class BasePrefillMvvmFragment : BaseFragment() {

    abstract fun getPinPrefillEdit(): EditText?
}
