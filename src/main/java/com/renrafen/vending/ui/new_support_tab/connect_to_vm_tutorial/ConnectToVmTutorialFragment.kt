package com.renrafen.vending.ui.new_support_tab.connect_to_vm_tutorial

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.utils.bindPlainScreen

/**
 * Tutorial on connecting to a vending machine, a destination of the support tab.
 */
class ConnectToVmTutorialFragment : Fragment(R.layout.screen_plain) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.bindPlainScreen(R.string.screen_connect_to_vm_tutorial)
    }
}
