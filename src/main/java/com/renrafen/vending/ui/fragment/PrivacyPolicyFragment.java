/*
 * Shows the privacy policy as HTML in a WebView, switching a spinner and an error notice as events
 * arrive on the bus. The fragment only renders; loading is left to its host activity.
 */
package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.ui.activity.PrivacyPolicyActivity;
import com.squareup.otto.Subscribe;

/**
 * Shows the privacy policy that its host, {@link PrivacyPolicyActivity}, loads and posts on the
 * bus, with a spinner while the request runs and a notice when it fails.
 */
public class PrivacyPolicyFragment extends Fragment {

    public static final String TAG = "PrivacyPolicyFragment";
    private static final String MASTER_ID = "MASTER_ID";

    private WebView webView;
    private View spinner;
    private View errorText;

    /**
     * The master id is stored in the arguments under MASTER_ID.
     */
    public static PrivacyPolicyFragment newInstance(int masterId) {
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        Bundle args = new Bundle();
        args.putInt(MASTER_ID, masterId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        // The views are kept in fields because the bus handlers update them after the view is
        // built.
        webView = view.findViewById(R.id.webView);
        spinner = view.findViewById(R.id.spinner);
        errorText = view.findViewById(R.id.errorText);
        return view;
    }

    // The host posts while it is resumed, so both are registered over the same span.
    @Override
    public void onResume() {
        super.onResume();
        BusManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusManager.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onPrivacyPolicyReceived(PrivacyPolicyActivity.PrivacyPolicyReceivedEvent event) {
        // On failure the notice is shown, but the content the event carries is still loaded below
        // it.
        errorText.setVisibility(event.success ? View.GONE : View.VISIBLE);
        // A null base URL makes the page's base about:blank, so relative links in the HTML have no
        // server to resolve against.
        webView.loadDataWithBaseURL(null, event.content, "text/html", "UTF-8", null);
    }

    @Subscribe
    public void onLoadingAnimation(LoadingAnimation event) {
        spinner.setVisibility(event.startAnimation ? View.VISIBLE : View.GONE);
    }
}
