/*
 * Shows the club rules in a single fragment under a collapsing toolbar with a custom-font title.
 * An intent flag chooses between showing an accept button and offering plain up navigation. HTTP
 * responses arrive as bus messages, and the one whose requestId matches mClubRulesRequestId is
 * re-posted as a SocialRuleReceivedEvent for the fragment. That event carries the content on
 * success, or an empty string on failure. The HTTP manager registration lasts from onCreate to
 * onDestroy, while the bus subscription is only active between onResume and onPause.
 */
package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestSuccess;
import com.renrafen.vending.model.dto.SocialRulesResponse;
import com.renrafen.vending.ui.fragment.ClubRulesFragment;
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.squareup.otto.Subscribe;

public class ClubRulesActivity extends SingleFragmentActivity implements ErrorDialog.ErrorDialogListener {

    public static final String HAVE_TO_ACCEPT = "HAVE_TO_ACCEPT";

    /**
     * Request id that both response handlers compare against, so that replies to any other request
     * on the bus are ignored.
     */
    private int mClubRulesRequestId;
    private String mVersion = "";

    @Override
    protected Fragment createFragment(int position) {
        return ClubRulesFragment.newInstance(position);
    }

    @Override
    protected String getFragmentTag(int position) {
        return ClubRulesFragment.TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // http listener
        HttpManager.getInstance().registerHttpManager(this);

        // The layout from getLayoutResId must contain acceptButton and collapsing_toolbar, because
        // both are used here without a null check.
        Button acceptButton = (Button) findViewById(R.id.acceptButton);
        acceptButton.setText(R.string.privacy_policy_accept_button);
        acceptButton.setEnabled(true);
        acceptButton.setOnClickListener(view -> {});

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        Typeface tf = ResourcesCompat.getFont(this, R.font.gilroy_regular);

        // set custom font title in collapsing toolbar
        SpannableStringBuilder SS = new SpannableStringBuilder(getString(R.string.club_rules));
        // The font span covers the whole title, from 0 to its length. Being exclusive-inclusive,
        // it would also cover text later appended at the end.
        SS.setSpan (new CustomTypefaceSpan("", tf), 0, SS.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        collapsingToolbarLayout.setTitle(SS);

        //have to accept?
        boolean haveToAcceptFlag = getIntent().getBooleanExtra(HAVE_TO_ACCEPT, true);

        // The flag defaults to true when the extra is missing. A caller must pass false explicitly
        // to get the read-only view with up navigation.
        if(haveToAcceptFlag) {

            // no up navigation, show the accept button
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            acceptButton.setVisibility(View.VISIBLE);
        }
        else {

            // up navigation, hide the accept button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            acceptButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register to bus
        BusManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        // unregister from bus
        BusManager.getInstance().unregister(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // http listener
        HttpManager.getInstance().unregisterHttpManager(this);

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 13 finishes this screen whatever the result code is.
        if(requestCode == 13)
            ClubRulesActivity.this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // prev page
            this.finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back always reports RESULT_CANCELED with an empty intent before the default handling closes
     * the activity. The up button, by contrast, finishes without setting any result.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    @Subscribe
    public void onHttpSuccessResponse(VolleyRequestSuccess<?> message) {
        // A matching response is cast to SocialRulesResponse. The request with this id must
        // therefore produce that type, or the cast throws.
        if (message.requestId == mClubRulesRequestId) {
            SocialRulesResponse socialRulesResponse = (SocialRulesResponse) message.response;
            String content = socialRulesResponse.getContent();
            // send message to inform the fragment
            BusManager.getInstance().post(new SocialRuleReceivedEvent(true, content));
        }
    }

    @Subscribe
    public void onHttpErrorResponse(VolleyRequestFailed message) {
        // A failure is reported as success false with an empty string rather than null, so the
        // fragment can read content either way.
        if (message.requestId == mClubRulesRequestId)
            // send message to inform the fragment
            BusManager.getInstance().post(new SocialRuleReceivedEvent(false, ""));
    }

    @Override
    public void onDismiss(ErrorDialog dialogFragment) {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_web_documents;
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }

    /**
     * Inner, non-static event class posted on the bus. When success is false, content is always
     * the empty string.
     */
    public class SocialRuleReceivedEvent {
        public boolean success;
        public String content;

        public SocialRuleReceivedEvent(boolean success, String content) {
            this.success = success;
            this.content = content;
        }
    }
}
