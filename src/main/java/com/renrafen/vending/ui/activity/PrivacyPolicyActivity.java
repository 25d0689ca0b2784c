/*
 * Shows the privacy policy in its fragment. onCreate sets up the accept button and collapsing
 * toolbar, then fetches the policy for the brand in the WALLET_BRAND extra. The fetch posts
 * LoadingAnimation events around the request, then a PrivacyPolicyReceivedEvent on the app bus
 * carrying the page content, or success false with empty content on error. This activity is
 * registered on the bus only while resumed. HAVE_TO_ACCEPT, true when absent, decides whether the
 * user must press accept to leave: in that mode the up arrow is hidden and back does nothing.
 */
package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.LoadingAnimation;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.ui.fragment.PrivacyPolicyFragment;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;

/**
 * Container activity for {@link PrivacyPolicyFragment}.
 * This class is a subclass of {@link SingleFragmentActivity}.
 */
public class PrivacyPolicyActivity extends SingleFragmentActivity
        implements ErrorDialog.ErrorDialogListener {
    /**
     * Intent extra key; when the extra is missing, every read here defaults to true, meaning
     * acceptance is required.
     */
    public static final String HAVE_TO_ACCEPT = "HAVE_TO_ACCEPT";

    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Bus payload posted by getPrivacyPolicy; success false always comes with empty content.
     */
    public class PrivacyPolicyReceivedEvent {
        public PrivacyPolicyReceivedEvent(boolean success, String page) {
            this.success = success;
            this.content = page;
        }

        public boolean success;
        public String content;
    }

    @Override
    protected Fragment createFragment(int masterId) {
        return PrivacyPolicyFragment.newInstance(masterId);
    }

    @Override
    protected String getFragmentTag(int mContentId) {
        return PrivacyPolicyFragment.TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the registration spans the whole
        // activity lifetime.
        HttpManager.getInstance().registerHttpManager(this);
        Button accept = findViewById(R.id.acceptButton);
        accept.setText(R.string.privacy_policy_accept_button);
        accept.setEnabled(true);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting only closes the screen; no result is set.
                finish();
            }
        });

        // The brand is passed on as read, including null when the extra is absent.
        String brandOpe = getIntent().getStringExtra("WALLET_BRAND");
        getPrivacyPolicy(brandOpe);

        CollapsingToolbarLayout collapsingToolbar =
                findViewById(R.id.collapsing_toolbar);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.gilroy_regular);
        collapsingToolbar.setCollapsedTitleTypeface(typeface);
        collapsingToolbar.setExpandedTitleTypeface(typeface);
        collapsingToolbar.setTitle(getString(R.string.privacy_policy));

        if (getIntent().getBooleanExtra(HAVE_TO_ACCEPT, true)) {
            // Assumes the base class has set up a support action bar; in accept mode the up arrow
            // is hidden so only the button leaves.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            accept.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            accept.setVisibility(View.GONE);
        }
    }

    private void getPrivacyPolicy(final String brandOpe) {

        // When offline, no request is made. A full-screen error is shown whose retry action calls
        // this method again with the same brand. The lambda returns Unit.INSTANCE because the
        // callback is a Kotlin function type.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    PrivacyPolicyActivity.this,
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        getPrivacyPolicy(brandOpe);
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null
            );
            return;
        }

        // Runs on the io scheduler with callbacks on the main thread, and is added to disposables
        // so onDestroy can cancel it.
        disposables.add(
                SmartVendingClient.INSTANCE.getPrivacyPolicy(PrivacyPolicyActivity.this, brandOpe)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            BusManager.getInstance().post(new LoadingAnimation(true));
                        })
                        .doOnTerminate(() -> {
                            BusManager.getInstance().post(new LoadingAnimation(false));
                        })
                        .doOnError(e -> {
                            BusManager.getInstance().post(new LoadingAnimation(false));
                        })
                        .subscribe(pageContentResponse -> {
                            String mPolicyPage = pageContentResponse.getContent();
                            BusManager.getInstance().post(new PrivacyPolicyReceivedEvent(true, mPolicyPage));
                        }, e -> {
                            // A failure is reported as an event with success false and empty
                            // content rather than a dialog.
                            BusManager.getInstance().post(new PrivacyPolicyReceivedEvent(false, ""));
                        })
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        BusManager.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        HttpManager.getInstance().unregisterHttpManager(this);
        // dispose() cancels any pending fetch. After this, anything added to the container is
        // disposed at once, which is fine because the activity is being destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDismiss(ErrorDialog dialog) {
        // Nothing to do here
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // Back works only when acceptance is not required. With HAVE_TO_ACCEPT true or missing,
        // the press is swallowed.
        if (!getIntent().getBooleanExtra(HAVE_TO_ACCEPT, true))
            super.onBackPressed();
        return;
    }

    @Override
    protected int getLayoutResId() {
        // onCreate dereferences acceptButton and collapsing_toolbar without null checks, so this
        // content layout must provide both.
        return R.layout.activity_web_documents;
    }

}
