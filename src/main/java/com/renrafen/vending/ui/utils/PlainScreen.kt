package com.renrafen.vending.ui.utils

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import com.renrafen.vending.R

/**
 * Fills a view inflated from R.layout.screen_plain: its title and, where given, the text below
 * it, which stays hidden otherwise.
 */
fun View.bindPlainScreen(@StringRes title: Int, text: CharSequence? = null) {
    ViewCompat.requireViewById<TextView>(this, R.id.screenTitle).setText(title)
    if (text != null) {
        ViewCompat.requireViewById<TextView>(this, R.id.screenText).apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }
}

/** Shows R.layout.screen_plain as the activity's content, filled as bindPlainScreen does. */
fun Activity.setPlainScreen(@StringRes title: Int, text: CharSequence? = null) {
    setContentView(R.layout.screen_plain)
    ActivityCompat.requireViewById<View>(this, android.R.id.content).bindPlainScreen(title, text)
}
