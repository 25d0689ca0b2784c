package com.renrafen.vending.ui.activity;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.ui.fragment.LoyaltyTableConversionFragment;

/**
 * The loyalty conversion table (LoyaltyTableConversionFragment): how much must be spent for the stars.
 */
public class LoyaltyTableConversionActivity extends LoyaltyPageActivity {

    @Override
    protected Fragment createFragment(int position) {
        return LoyaltyTableConversionFragment.newInstance(null, null);
    }

    @Override
    protected String getFragmentTag(int position) {
        return LoyaltyTableConversionFragment.TAG;
    }
}
