package com.renrafen.vending.ui.fragment;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.manager.analytics.AnalyticsManager;

/**
 * Base of the fragments whose screen views are tracked: each time the fragment comes to the front
 * its screen name is sent to analytics.
 */
public abstract class TrackedFragment extends Fragment {

    /**
     * The name under which the screen is tracked. A null name is not tracked.
     */
    protected abstract String getScreenName();

    @Override
    public void onResume() {
        super.onResume();
        String screenName = getScreenName();
        if (screenName != null) {
            AnalyticsManager.getInstance(requireContext()).trackScreenView(requireActivity(), screenName);
        }
    }
}
