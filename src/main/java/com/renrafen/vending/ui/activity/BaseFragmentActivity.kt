package com.renrafen.vending.ui.activity

import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.renrafen.vending.R

/**
 * An activity that shows its screens as fragments, one at a time, in the container that
 * [getFragmentContainerId] names.
 */
abstract class BaseFragmentActivity : BaseActivity() {

    abstract fun getFragmentContainerId(): Int

    /**
     * Replaces the shown fragment. With addToBackStack, back returns to the previous one; animated
     * slides the new one in from the right.
     */
    fun showFragment(fragment: Fragment, tag: String, animated: Boolean, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()
        if (animated) {
            transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        }
        transaction.replace(getFragmentContainerId(), fragment, tag)
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }

    /** While loading, the screen takes no touches. */
    open fun setLoading(loading: Boolean) {
        if (loading) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }
}
