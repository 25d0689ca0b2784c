/*
 * Checks that BusManager delivers an event posted from a background thread on the main looper's
 * thread, not on the posting thread. The test registers a Subscriber, posts from a background
 * thread and joins it, checks that nothing has been delivered yet, then drains the main looper and
 * compares threads. Unregistering in finally keeps the singleton bus from reaching this subscriber
 * in later tests.
 */
package com.renrafen.vending.manager.eventbus

import android.os.Looper
import com.renrafen.vending.manager.eventbus.event.NewPromoEvent
import com.squareup.otto.Subscribe
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BusManagerTest {

    class Subscriber {
        /**
         * Stays null until the handler runs, then holds the thread it ran on.
         */
        var deliveredOn: Thread? = null

        @Subscribe
        fun onNewPromo(event: NewPromoEvent) {
            deliveredOn = Thread.currentThread()
        }
    }

    @Test
    fun eventPostedFromABackgroundThreadIsDeliveredOnTheMainThread() {
        val subscriber = Subscriber()
        BusManager.getInstance().register(subscriber)
        try {
            thread { BusManager.getInstance().post(NewPromoEvent()) }.join()
            // Null here shows the post was queued rather than handled on the background thread.
            assertNull(subscriber.deliveredOn)

            // Runs the tasks waiting on the main looper, which is where the queued delivery
            // happens.
            shadowOf(Looper.getMainLooper()).idle()

            assertSame(Looper.getMainLooper().thread, subscriber.deliveredOn)
        } finally {
            BusManager.getInstance().unregister(subscriber)
        }
    }
}
