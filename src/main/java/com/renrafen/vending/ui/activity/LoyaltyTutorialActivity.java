package com.renrafen.vending.ui.activity;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.ui.fragment.LoyaltyTutorialFragment;

/**
 * The loyalty rules (LoyaltyTutorialFragment), for the screens of the SCREEN_TYPE extra.
 */
public class LoyaltyTutorialActivity extends LoyaltyPageActivity {

    @Override
    protected Fragment createFragment(int position) {
        return LoyaltyTutorialFragment.newInstance();
    }

    @Override
    protected String getFragmentTag(int position) {
        return LoyaltyTutorialFragment.TAG;
    }
}
