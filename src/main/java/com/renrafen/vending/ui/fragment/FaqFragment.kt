/*
 * Inflates the help text with the support address filled into its placeholder; the toolbar's
 * navigation icon acts as back.
 */
package com.renrafen.vending.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renrafen.vending.R

/**
 * "Solve a problem" from the logged-out screens: where to find help, with the support address.
 */
class FaqFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_faq, container, false)
        // activity is null once the fragment is detached, and the click then does nothing.
        view.findViewById<Toolbar>(R.id.toolbar)!!.setNavigationOnClickListener { activity?.onBackPressed() }
        view.findViewById<TextView>(R.id.faqText)!!.text =
            getString(R.string.faq_help_text, getString(R.string.support_mail))
        return view
    }

    companion object {
        /**
         * Lets Java callers write FaqFragment.newInstance().
         */
        @JvmStatic
        fun newInstance() = FaqFragment()
    }
}
