package com.renrafen.vending.ui.pagopa_payment

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * pagoPA payments, opened from their banner on the home page.
 */
class PagoPaServiceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_pagopa)
    }
}
