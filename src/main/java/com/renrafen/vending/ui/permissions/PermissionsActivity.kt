package com.renrafen.vending.ui.permissions

import android.os.Bundle
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen

/**
 * Permissions needed to look for vending machines, opened from the report screens.
 */
class PermissionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_permissions)
    }
}
