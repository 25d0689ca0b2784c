package com.renrafen.vending.manager.thread.customQueue;

import java.util.LinkedList;

/**
 * FIFO of the "first event" dialogs: its listener hears of each element added and of the queue
 * left empty by a removal.
 */
public class LinkedListFirstEventNotifier<E> extends LinkedList<E> {

    private final OnFirstEventQueueListener listener;

    public LinkedListFirstEventNotifier(OnFirstEventQueueListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean add(E e) {
        boolean added = super.add(e);
        listener.onAddElementQueue();
        return added;
    }

    @Override
    public E poll() {
        E e = super.poll();
        if (e != null && isEmpty()) listener.onIsEmptyQueue();
        return e;
    }

    public interface OnFirstEventQueueListener {
        void onAddElementQueue();

        void onIsEmptyQueue();
    }
}
