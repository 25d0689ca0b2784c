/*
 * Shows the FAQ page as the shared plain screen, with no state or actions of its own.
 */
package com.renrafen.vending.ui.new_support_tab.faq_support

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Frequently asked questions, a destination of the support tab.
 */
class FaqSupportFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No second argument is passed, so only screen_faq_support is bound.
        view.bindPlainScreen(R.string.screen_faq_support)
    }
}
