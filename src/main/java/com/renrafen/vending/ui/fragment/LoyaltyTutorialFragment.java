/*
 * Loads the loyalty terms as HTML from the server and shows them in a WebView. onCreateView shows
 * the progress bar, takes the screen type from the SCREEN_TYPE extra of the host activity's intent
 * and requests those screens. On success the fifth screen's description is rendered and the
 * progress bar is hidden; on failure the host activity finishes with RESULT_CANCELED. The request
 * is cleared with the view, and without a connection a retry prompt is shown instead.
 */
package com.renrafen.vending.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.ui.adapter.SlideshowSlideItem;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class LoyaltyTutorialFragment extends TrackedFragment {
    public static final String TAG = LoyaltyTutorialFragment.class.getSimpleName();
    private int mGetScreensId;
    private ProgressBar mProgressBar;
    private List<SlideshowSlideItem> itemList = new ArrayList<>();
    private WebView webView;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public static LoyaltyTutorialFragment newInstance() {
        Bundle args = new Bundle();
        LoyaltyTutorialFragment loyaltyFirstAccessFragment = new LoyaltyTutorialFragment();
        loyaltyFirstAccessFragment.setArguments(args);
        return loyaltyFirstAccessFragment;
    }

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

    @Override
    public void onDestroyView() {
        // Disposing here keeps a late response from writing into a WebView that is no longer
        // attached.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty_tutorial, container, false);
        mProgressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.loyalty_tutorial);
        mProgressBar.setVisibility(View.VISIBLE);
        // Reads the extra from the activity's intent, so a null screen type is passed through when
        // the activity was started without it.
        getScreens(getActivity().getIntent().getStringExtra("SCREEN_TYPE"), requireContext());

        AnalyticsManager.getInstance(requireContext()).trackLoyaltyTermsPage(requireActivity());

        return view;
    }

    private void getScreens(String screenType, Context context) {
        if (NetworkConnectionMonitor.Network.isConnected()) {
            // Runs on the io scheduler and delivers results on the main thread, where the WebView
            // may be touched.
            disposables.add(SmartVendingClient.INSTANCE.getScreens(context, screenType)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> {
                    })
                    .doOnTerminate(() -> {
                    })
                    .doOnError(throwable -> {
                    })
                    .subscribe(screensResponse -> {
                        // The loyalty terms are the description of the fifth screen
                        String encodedHtml = Base64.encodeToString(screensResponse.getScreens()[4].getDescription().getBytes(), Base64.NO_PADDING);
                        // The HTML is Base64-encoded and loaded with the base64 encoding so that
                        // characters such as # or % are not read as URL syntax; getBytes uses the
                        // platform default charset. If the response has fewer than five screens,
                        // the index failure is routed to the error callback below.
                        webView.loadData(encodedHtml, "text/html", "base64");
                        webView.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    }, throwable -> {
                        // Any failure, including one thrown while rendering, finishes the host
                        // activity with RESULT_CANCELED and an empty intent.
                        Intent intent = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, intent);
                        getActivity().finish();
                    }));
        } else {
            // Retry repeats the connectivity check and the request; the progress bar stays visible
            // in the meantime.
            Function0<Unit> retryAction = () -> {
                getScreens(screenType, context);
                return Unit.INSTANCE;
            };
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    retryAction,
                    null,
                    null,
                    null,
                    null
            );
        }
    }

    @Override
    protected String getScreenName() {
        return null;
    }
}
