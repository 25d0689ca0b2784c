package com.renrafen.vending.ui.main_page.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.allViews
import com.renrafen.vending.ui.activity.MainPageActivity
import com.renrafen.vending.util.network.goOnline
import com.renrafen.vending.util.network.idleMainUntil
import com.renrafen.vending.util.network.logInAtBackend
import com.renrafen.vending.util.network.testBackend
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the tests of the screens opened from the home page share: the main page after the
 * automatic login, its rows tapped, and the screens started as the app starts them (closed after
 * each test).
 */
abstract class HomeServiceRows {

    protected val opened = ArrayList<Activity>()

    @After
    fun tearDown() {
        opened.forEach { it.finish() }
        MainPageActivity.stopScheduledServerTask()
    }

    protected fun View.text(text: String) = allViews.filterIsInstance<TextView>().firstOrNull { text in it.text.toString() }

    /** Taps the row that shows the text, once it is shown. */
    protected fun tap(root: View, text: String) {
        idleMainUntil { root.text(text)?.isShown == true }
        var row: View = root.text(text)!!
        while (!row.hasOnClickListeners()) row = row.parent as View
        // the home page ignores taps within a second of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        row.performClick()
    }

    /** The user's main page, started after the automatic login; [setUp] runs once they have logged in at the backend. */
    protected fun homePage(phone: String, setUp: () -> Unit = {}): MainPageActivity {
        logInAtBackend(phone)
        setUp()
        testBackend.trustDevice(phone)
        goOnline()
        return Robolectric.buildActivity(MainPageActivity::class.java).setup().get().also { opened += it }
    }

    /** The next screen the activity opened, once it has opened one. */
    protected fun next(activity: Activity): Intent {
        idleMainUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** The user's wallet offers the service: its row on the home page (after the automatic login) opens it. */
    protected fun openService(phone: String, service: String, setUp: () -> Unit = {}): Intent {
        val home = homePage(phone) { setUp(); testBackend.addServices(phone, "10", service) }
        tap(home.window.decorView, service)
        return next(home)
    }

    protected fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { opened += it }
    }
}
