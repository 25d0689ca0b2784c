package com.renrafen.vending.ui.device_id_check

import android.os.Bundle
import android.view.View
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity

/**
 * Shown when the server sees a number registered from another phone: the user confirms that this
 * phone now holds the account (result CREATE_ACCOUNT, and the sign-up goes on) or goes back.
 */
class DeviceIDActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_id)
        findViewById<View>(R.id.confirmBtn)!!.setOnClickListener {
            setResult(CREATE_ACCOUNT)
            finish()
        }
        findViewById<View>(R.id.cancelBtn)!!.setOnClickListener { finish() }
    }

    companion object {
        /** The result LoginActivity waits for to go on with the sign-up. */
        const val CREATE_ACCOUNT = 35
    }
}
