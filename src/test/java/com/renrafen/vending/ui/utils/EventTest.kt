package com.renrafen.vending.ui.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EventTest {

    @Test
    fun contentIsHandedOutOnlyOnce() {
        val event = Event("show dialog")

        assertEquals("show dialog", event.contentIfNotHandledOrReturnNull)
        // A second observer (e.g. the screen recreated on rotation) gets nothing.
        assertNull(event.getContentIfNotHandledOrReturnNull())
    }
}
