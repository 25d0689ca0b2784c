package com.renrafen.vending.ui.fragment

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.storeUnsentPurchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The main page's transaction history destination. */
@RunWith(RobolectricTestRunner::class)
class TransactionsHistoryFragmentTest {

    private var controller: ActivityController<MainPageActivity>? = null

    @After
    fun tearDown() {
        runCatching { controller?.pause()?.stop()?.destroy() }
        MainPageActivity.stopScheduledServerTask()
    }

    @Test
    fun aStoredPurchaseIsListed() {
        logInAtBackend("+393330000081")
        storeUnsentPurchase("9.40", 3)
        goOnline()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainPageActivity::class.java)
            .putExtra("doAutomaticLogin", false).putExtra("LEGAL_CONTENT_ACCEPTED", true).putExtra("EXTRA_DO_NOT_CONNECT", true)
            .putExtra("FIRST_ACCESS", false).putExtra("NEW_USER", false).putExtra("hasToInsertCustomPinCode", false)
        controller = Robolectric.buildActivity(MainPageActivity::class.java, intent).setup()
        val activity = controller!!.get()
        (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment)
            .navController.navigate(R.id.newTransactionHistoryFragment)
        shadowOf(Looper.getMainLooper()).idle()

        val list = (activity.currentFragment as TransactionsHistoryFragment).requireView()
            .requireViewById<RecyclerView>(R.id.transactionsHistoryList)
        assertEquals(1, list.childCount)
        val row = list.getChildAt(0)
        assertEquals(activity.getString(R.string.vending_machine_purchase_hist_trans), row.requireViewById<TextView>(R.id.text1).text)
        assertEquals("-0.60€", row.requireViewById<TextView>(R.id.creditSent).text.toString())
    }
}
