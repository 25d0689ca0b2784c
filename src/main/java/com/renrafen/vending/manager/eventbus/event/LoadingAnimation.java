/*
 * An event with one final boolean, startAnimation, fixed by its constructor.
 */
package com.renrafen.vending.manager.eventbus.event;

public class LoadingAnimation {
    public final boolean startAnimation;

    public LoadingAnimation(boolean startAnimation) {
        this.startAnimation = startAnimation;
    }
}
