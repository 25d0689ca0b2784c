package com.renrafen.vending.ui.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renrafen.vending.R;

/**
 * Activity that shows one fragment, made by createFragment, with a toolbar as its action bar. In
 * this layout the fragment fills the whole screen and the toolbar lies over it.
 */
public abstract class SingleFragmentActivity extends NfcIntentListenerActivity {

    /**
     * The fragment shown in R.id.fragmentContainer. The position is always 0.
     */
    protected abstract Fragment createFragment(int position);

    protected abstract String getFragmentTag(int position);

    /**
     * The layout must hold R.id.toolbar and R.id.fragmentContainer.
     */
    protected int getLayoutResId() {
        return R.layout.activity_single_fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setSupportActionBar(findViewById(R.id.toolbar));

        // After a recreation the fragment manager has already restored the fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, createFragment(0), getFragmentTag(0))
                    .commit();
        }
    }

    public void changeToolbarBackground(int colorResId) {
        findViewById(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, colorResId));
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }
}
