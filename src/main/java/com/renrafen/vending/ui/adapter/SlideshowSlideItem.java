package com.renrafen.vending.ui.adapter;

/**
 * A slide of a tutorial's slideshow. LoyaltyTutorialFragment keeps a list of them and shows its
 * terms page only, so no slide is filled.
 */
public class SlideshowSlideItem {
}
