package com.renrafen.vending.ui.activity;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.ui.fragment.LoyaltyInfoFragment;

/**
 * The loyalty programme's settings (LoyaltyInfoFragment), opened by LoyaltyFragment with request 2:
 * once the user leaves the programme it closes with result 2, and the loyalty screen with it.
 */
public class LoyaltyInfoActivity extends LoyaltyPageActivity {

    @Override
    protected Fragment createFragment(int position) {
        return new LoyaltyInfoFragment();
    }

    @Override
    protected String getFragmentTag(int position) {
        return LoyaltyInfoFragment.TAG;
    }
}
