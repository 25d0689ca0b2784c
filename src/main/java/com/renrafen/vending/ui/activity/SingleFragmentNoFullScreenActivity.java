package com.renrafen.vending.ui.activity;

import com.renrafen.vending.R;

/**
 * A SingleFragmentActivity whose fragment starts below the toolbar instead of under it.
 */
public abstract class SingleFragmentNoFullScreenActivity extends SingleFragmentActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_single_fragment_no_full_screen;
    }
}
