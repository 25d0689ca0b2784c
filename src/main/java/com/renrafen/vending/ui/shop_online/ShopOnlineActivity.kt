/*
 * Shows the online shop's catalogue inside a single-fragment activity that is not full screen, and
 * titles the action bar. The base activity is handed a MatipayShoppingFragment built for the given
 * position, that fragment's tag, and this activity as the one to dispatch to.
 */
package com.renrafen.vending.ui.shop_online

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.SingleFragmentNoFullScreenActivity
import com.renrafen.vending.ui.fragment.MatipayShoppingFragment

/**
 * Online shop, opened from its banner on the home page: the shop's catalogue
 * (MatipayShoppingFragment).
 */
class ShopOnlineActivity : SingleFragmentNoFullScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ?. call skips the title when the activity has no action bar.
        supportActionBar?.setTitle(R.string.screen_shop_online)
    }

    override fun createFragment(position: Int): Fragment = MatipayShoppingFragment.newInstance(position)

    override fun getFragmentTag(position: Int): String = MatipayShoppingFragment.TAG

    override fun getActivityForDispatch(): Activity = this
}
