/*
 * Hosts one catalog item detail fragment and passes it three values from the launching intent as
 * fragment arguments. It listens on the event bus only between onResume and onPause. The toolbar
 * is transparent and shows only an up arrow. It closes itself when a child activity started with
 * request code 0 reports back, and it passes only result codes 1 and 3 on to its own caller.
 */
package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.ui.fragment.CatalogItemDetailFragment;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;

/**
 * Activity used to display the {@link com.renrafen.vending.ui.fragment.CatalogItemDetailFragment}
 */
public class CatalogItemDetailActivity extends SingleFragmentActivity implements ErrorDialog.ErrorDialogListener {

    /**
     * Result codes read in onActivityResult for request code 0. Codes 0 and 2 only finish this
     * activity, while code 1 is also returned to the caller.
     */
    public static final int FROM_CATALOG_ITEM = 0;
    public static final int FROM_PROMO_AUTH = 1;
    public static final int FROM_CANCEL_LOYALTY = 2;

    @Override
    protected void onResume() {
        super.onResume();
        // register to bus
        BusManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregister from bus
        BusManager.getInstance().unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title and logo are hidden and only the up arrow is kept, which onOptionsItemSelected
        // turns into finish().
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // accessibility: content description for the up button
        getSupportActionBar().setHomeActionContentDescription(R.string.back_to_prev_page);

        changeToolbarBackground(R.color.transparent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // go back to prev activity
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Fragment createFragment(int position) {

        // get needed data to fragment
        int catalogItemId = getIntent().getIntExtra("CATALOG_ITEM_ID", -1);
        String catalogItemType = getIntent().getStringExtra("CATALOG_ITEM_TYPE");
        String userCatalogPoints = getIntent().getStringExtra("USER_CATALOG_POINTS");

        // The three values are copied under the same keys they had in the intent. A missing id
        // therefore reaches the fragment as -1, and missing strings reach it as null.
        Bundle b = new Bundle();
        b.putInt("CATALOG_ITEM_ID", catalogItemId);
        b.putString("CATALOG_ITEM_TYPE", catalogItemType);
        b.putString("USER_CATALOG_POINTS", userCatalogPoints);

        CatalogItemDetailFragment catalogItemDetailFragment = new CatalogItemDetailFragment();
        catalogItemDetailFragment.setArguments(b);

        return catalogItemDetailFragment;
    }

    @Override
    protected String getFragmentTag(int position) {
        return CatalogItemDetailFragment.TAG;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 is handled. Any other request code, or a result code not listed
        // below such as -1, leaves the activity open.
        if (requestCode == 0) {
            switch (resultCode) {
                // FROM_CATALOG_ITEM is 0, which is also the value of RESULT_CANCELED. A child that
                // closes without setting a result therefore finishes this activity too.
                case FROM_CATALOG_ITEM:
                    // go back
                    finish();
                    break;

                case FROM_PROMO_AUTH:
                // Codes 1 and 3 are returned unchanged through setResult before finishing. For
                // example, a child that returns 3 makes this activity return 3 to whoever launched
                // it.
                case 3:
                    // return the result to the sender
                    setResult(resultCode);

                    // go back returning to sender
                    finish();
                    break;

                case FROM_CANCEL_LOYALTY:
                    // go back
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onDismiss(ErrorDialog dialogFragment) {

    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }
}
