/*
 * A WebView created in code shows the HTML carried by the events that ClubRulesActivity posts on
 * the Otto bus. The fragment listens only between onResume and onPause, by which time its view
 * exists.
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

import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.ui.activity.ClubRulesActivity;
import com.squareup.otto.Subscribe;

/**
 * Shows the club rules that its host, {@link ClubRulesActivity}, relays on the bus.
 */
public class ClubRulesFragment extends Fragment {

    public static final String TAG = "ClubRulesFragment";

    private WebView webView;

    public static ClubRulesFragment newInstance(int position) {
        return new ClubRulesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built without a layout; this field is what the bus handler writes into.
        webView = new WebView(inflater.getContext());
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so events posted before resume or while paused don't
        // reach this fragment.
        BusManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusManager.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onSocialRuleReceived(ClubRulesActivity.SocialRuleReceivedEvent event) {
        // With a null base URL the HTML is loaded as data, with no page for relative links to
        // resolve against.
        webView.loadDataWithBaseURL(null, event.content, "text/html", "UTF-8", null);
    }
}
