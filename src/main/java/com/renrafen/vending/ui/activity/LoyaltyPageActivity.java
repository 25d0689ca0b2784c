package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * A page of the loyalty programme: the fragment under a toolbar with no
 * title and an up arrow that closes the page.
 */
public abstract class LoyaltyPageActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }
}
