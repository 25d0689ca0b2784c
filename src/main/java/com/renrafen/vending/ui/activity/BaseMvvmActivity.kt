package com.renrafen.vending.ui.activity

import android.view.View
import android.widget.FrameLayout
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener

/**
 * Base of the activities whose screens are fragments with view models: each names the overlay
 * that covers the screen while a request runs.
 */
abstract class BaseMvvmActivity : BaseActivity(), BaseLoadingListener {

    abstract fun getLoadingView(): FrameLayout

    fun showLoading(show: Boolean) {
        getLoadingView().visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The loading state that the fragments' view models post. */
    override fun setLoading(loading: Boolean) = showLoading(loading)
}
