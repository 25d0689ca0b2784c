package com.renrafen.vending.ui.vm_qr_connection

import android.widget.FrameLayout
import com.renrafen.vending.ui.activity.BaseActivity

/**
 * Base of the activities that connect to a vending machine. Each names the view that covers the
 * screen while a connection step runs.
 */
abstract class BaseConnectionActivity : BaseActivity() {

    abstract fun getLoadingView(): FrameLayout?
}
