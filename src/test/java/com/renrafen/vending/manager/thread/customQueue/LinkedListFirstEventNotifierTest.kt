/*
 * Checks that LinkedListFirstEventNotifier calls onAddElementQueue on every add and onIsEmptyQueue
 * once the last element is polled, and that poll returns elements in insertion order.
 */
package com.renrafen.vending.manager.thread.customQueue

import org.junit.Assert.assertEquals
import org.junit.Test

class LinkedListFirstEventNotifierTest {

    @Test
    fun theListenerHearsEachDialogQueuedAndTheQueueLeftEmpty() {
        val heard = mutableListOf<String>()
        val queue = LinkedListFirstEventNotifier<String>(object : LinkedListFirstEventNotifier.OnFirstEventQueueListener {
            override fun onAddElementQueue() { heard += "added" }
            override fun onIsEmptyQueue() { heard += "empty" }
        })

        queue.add("first connection")
        queue.add("first purchase")
        assertEquals("first connection", queue.poll())
        assertEquals("first purchase", queue.poll())

        // Polling the first of the two leaves one queued, so "empty" is heard only once.
        assertEquals(listOf("added", "added", "empty"), heard)
    }
}
