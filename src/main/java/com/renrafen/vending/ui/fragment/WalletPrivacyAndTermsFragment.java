/*
 * Shows a wallet's consent switches (privacy policy, promotions with and without profiling,
 * third-party data transfer and an optional statistical-research switch) with styled labels, in
 * one of two modes picked by the ABOUT_INFO argument. In settings mode the saved choices for the
 * brand are loaded from Realm, and each tap is sent at once to the host context through
 * UpdateWalletPrivacyAndTermsInterface while a spinner covers the screen. In the other mode
 * nothing is sent per tap; the confirm button, enabled only while the privacy switch is on, posts
 * one ConfirmWalletPrivacy built from all switches. Replies come back over the Otto bus, which the
 * fragment joins only between onResume and onPause: they hide the spinner, refresh a label, flip
 * the last tapped switch back, or finish a promotional change the user had to confirm.
 * mSwitchSelected and mWithProfiling are written by the click handlers and read by those later bus
 * handlers, so a tap must come before its reply.
 */
package com.renrafen.vending.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.binaryfork.spanny.Spanny;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.CrashlyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.ConfirmWalletPrivacy;
import com.renrafen.vending.manager.eventbus.event.HandlePrivacyAndTermsMsgEvent;
import com.renrafen.vending.manager.eventbus.event.OpenChooseWalletBottomSheetEvent;
import com.renrafen.vending.manager.eventbus.event.OpenPromoAuthWalletDialog;
import com.renrafen.vending.manager.eventbus.event.PromoAuthAccessWalletEvent;
import com.renrafen.vending.manager.eventbus.event.PromoAuthWalletEvent;
import com.renrafen.vending.manager.eventbus.event.RemoveLoadingSpinnerEvent;
import com.renrafen.vending.manager.eventbus.event.RollbackSwitchSelected;
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.activity.PrivacyPolicyActivity;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

/**
 * Needs an arguments bundle before its view is created: onCreateView and the click handlers read
 * getArguments() without a null check.
 */
public class WalletPrivacyAndTermsFragment extends TrackedFragment {
    public static final String TAG = WalletPrivacyAndTermsFragment.class.getName();
    private TextView mPrivacy, mPromoMsg, mWalletName, mThirdPartMsg, mPromoWithoutProfilingMsg;
    private TextView mStatisticSearchMsg;
    private SwitchCompat mPrivacyPolicySwitch, mPromoSwitch, mThirdPartSwitch, mPromoWithoutProfilingSwitch;
    private SwitchCompat mStatisticSearchSwitch;
    private ProgressBar mSpinner;
    private ImageView mOverlay, mPrivacyButton;
    private ConstraintLayout mConfirmButton, mSwitchWalletIcon, mPrivacyRow;
    private Toolbar toolbar;
    /**
     * Switch the user last tapped in settings mode. The rollback and promotional-confirmation
     * handlers flip it or resend its state. It stays null until the first tap.
     */
    private SwitchCompat mSwitchSelected;
    /**
     * Argument keys. ABOUT_INFO selects settings mode. WALLET_BRAND picks the Realm records, and
     * it is passed on together with BLE_NAME in every update.
     */
    public static final String ABOUT_INFO = "ABOUT_INFO";
    public static final String WALLET_BRAND = "WALLET_BRAND";
    public static final String BLE_NAME = "BLE_NAME";
    public static final String SWITCH_WALLET_TYPE      = "SWITCH_WALLET_TYPE";
    /**
     * Host context cast to the interface, set only in settings mode. Only settings-mode paths call
     * it, so it is not read while null.
     */
    private UpdateWalletPrivacyAndTermsInterface privacyAndTermsListener;
    /**
     * True when the last promotional tap was on the profiling switch and false for the one without
     * profiling. onPromoAuthWalletEvent uses it to choose which listener method to call.
     */
    private boolean mWithProfiling;


    /**
     * Implemented by the host activity. Each method receives the switch's new checked state plus
     * the brand and BLE name. The fragment shows its spinner before each call, and only a later
     * RemoveLoadingSpinnerEvent hides it again.
     */
    public interface UpdateWalletPrivacyAndTermsInterface{
        void updateWalletPromo(boolean checked, String walletBrand, String bleName);
        void updateWalletPromoWithoutProfiling(boolean checked, String walletBrand, String bleName);
        void updateWalletThirdPartSwitch(boolean checked, String walletBrand, String bleName);
        void updateWalletStatisticSearch(boolean checked, String walletBrand, String bleName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts from here to onPause, so @Subscribe handlers run only while the
        // fragment is resumed, and events posted while it is paused do not reach it.
        BusManager.getInstance().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast happens only in settings mode. A host that lacks the interface fails here with
        // ClassCastException, but only when ABOUT_INFO is true.
        if ((getArguments() != null) && (getArguments().getBoolean(ABOUT_INFO))){
            privacyAndTermsListener = (UpdateWalletPrivacyAndTermsInterface)context;
        }
    }

    /**
     * Copies the saved consents for the brand onto the switches. If either the consent record or
     * the user is missing, the switches keep their layout defaults. setChecked does not fire the
     * click listeners, so loading sends no updates. The exception is only printed, and the Realm
     * instance is closed by try-with-resources.
     */
    private void handlePrivacyAndTermsSettings(){
        try (Realm r = Realm.getDefaultInstance()) {
            PrivacyAndTermsRealmEntity privacyAndTerms = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(getArguments().getString(WALLET_BRAND), r);
            UserRealmEntity user = UserDAO.getUser(r);
            if ((privacyAndTerms != null) && (user != null)) {
                mPrivacyPolicySwitch.setChecked(privacyAndTerms.getLegalContentAccepted());

                // The statistical-research views may be absent from the layout, so every use of
                // them is null-checked.
                if(mStatisticSearchSwitch != null) {
                    mStatisticSearchSwitch.setChecked(privacyAndTerms.getPersonalDataElaboration());
                }

                mPromoSwitch.setChecked(privacyAndTerms.getPromotionalCommunication());
                mPromoWithoutProfilingSwitch.setChecked(privacyAndTerms.getPromotionalNoProfilingCommunication());
                mThirdPartSwitch.setChecked(privacyAndTerms.getPersonalDataTransfer());
            }
            if(mStatisticSearchSwitch != null) {
                // Re-rendered after loading because this label's text depends on the switch's
                // checked state.
                handleStatistcSearchMsg();
            }
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the label as the base text, then a hint in the primary color that appears only while
     * the switch is off (empty string when it is on), then " optional" in bold at 80% size.
     * Example: with the switch checked, the result is the agreement text followed by the styled "
     * optional".
     */
    private void handleStatistcSearchMsg() {
        if(mStatisticSearchMsg != null) {
            Spanny spanny = new Spanny(getString(R.string.statistic_research_agreement))
                    .append((mStatisticSearchSwitch.isChecked()) ? "" : getString(R.string.statistic_research_agreement_check_info), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)))
                    .append(" " + getString(R.string.optional), new CustomTypefaceSpan(R.font.gilroy_bold, getContext()), new RelativeSizeSpan(.8f), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
            mStatisticSearchMsg.setText(spanny);
        }
    }

    /**
     * Neither label reads any switch state, so the calls from the promotional click listeners
     * render the same text again.
     */
    private void handlePromoMsg(){
        // the same span instances are applied to both messages
        Object[] optionalSpans = {new CustomTypefaceSpan(R.font.gilroy_bold, getContext()), new RelativeSizeSpan(.8f), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary))};
        Spanny spanny = new Spanny(getString(R.string.promo_agreement_checked_wallet))
                .append(" " + getString(R.string.optional), optionalSpans);
        mPromoMsg.setText(spanny);

        Spanny spannyProfiling = new Spanny(getString(R.string.promo_without_profiling_msg))
                .append(" " + getString(R.string.optional), optionalSpans);
        mPromoWithoutProfilingMsg.setText(spannyProfiling);

    }

    /**
     * Gives the third-party label the same styled " optional" suffix; the text does not depend on
     * the switch.
     */
    private void handleThirdPartMsg(){
        Spanny spanny = new Spanny(getString(R.string.third_part_agreement))
                .append(" " + getString(R.string.optional), new CustomTypefaceSpan(R.font.gilroy_bold, getContext()), new RelativeSizeSpan(.8f), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        mThirdPartMsg.setText(spanny);
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, the mirror of the registration in onResume.
        BusManager.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_privacy_terms, container, false);

        mPrivacy = view.findViewById(R.id.privacyPolicy_msg);
        mPromoMsg = view.findViewById(R.id.promo_msg);
        mStatisticSearchMsg = view.findViewById(R.id.static_search_msg);
        mConfirmButton = view.findViewById(R.id.confirmButton);
        mPrivacyPolicySwitch = view.findViewById(R.id.privacyPolicy_switch);
        mPromoSwitch = view.findViewById(R.id.promo_switch);
        mStatisticSearchSwitch = view.findViewById(R.id.static_search_switch);
        mOverlay = view.findViewById(R.id.overlay);
        mSpinner = view.findViewById(R.id.spinner);
        mWalletName = view.findViewById(R.id.walletName);
        mSwitchWalletIcon = view.findViewById(R.id.switchWalletIcon);
        mThirdPartSwitch = view.findViewById(R.id.third_part_switch);
        mThirdPartMsg = view.findViewById(R.id.third_part_msg);
        mPromoWithoutProfilingMsg = view.findViewById(R.id.promo_without_profiling_msg);
        mPromoWithoutProfilingSwitch = view.findViewById(R.id.promo_without_profiling_switch);
        toolbar = view.findViewById(R.id.toolbar);
        mPrivacyRow = view.findViewById(R.id.privacy_row);
        mPrivacyButton = view.findViewById(R.id.privacy_button);
        // Setting any click listener, even null, makes the view clickable, so the overlay swallows
        // touches meant for the views under it while the spinner shows.
        mOverlay.setOnClickListener(null);


        // Title in plain style; the message goes on a new line, underlined and bold.
        Spanny spanny = new Spanny(getString(R.string.privacy_title)).append("\n" + getString(R.string.privacy_msg), new UnderlineSpan(), new CustomTypefaceSpan(R.font.gilroy_bold, getContext()));
        mPrivacy.setText(spanny);

        handlePromoMsg();
        handleStatistcSearchMsg();
        handleThirdPartMsg();
        handleWalletName();

        // Saved state is applied before any listener is attached.
        if (getArguments().getBoolean(ABOUT_INFO)) {
            handlePrivacyAndTermsSettings();
        }

        if (getArguments().getBoolean(ABOUT_INFO)) {
            // In settings mode the privacy switch cannot be toggled, the confirm button is hidden,
            // and the wallet icon asks over the bus to open the wallet chooser.
            mPrivacyPolicySwitch.setEnabled(false);
            mSwitchWalletIcon.setVisibility(View.VISIBLE);
            mConfirmButton.setVisibility(View.GONE);

            mSwitchWalletIcon.setOnClickListener(view1 -> BusManager.getInstance().post(new OpenChooseWalletBottomSheetEvent(null))
            );
        } else {
            // In the other mode there is no wallet chooser or privacy button, and the confirm
            // button is shown.
            mSwitchWalletIcon.setVisibility(View.GONE);
            mSwitchWalletIcon.setOnClickListener(null);
            mPrivacyButton.setVisibility(View.GONE);
            mPrivacyPolicySwitch.setVisibility(View.VISIBLE);
            mConfirmButton.setVisibility(View.VISIBLE);
        }

        // Posts the consents directly only when both promotional switches are on. Otherwise it
        // asks for confirmation with OpenPromoAuthWalletDialog(true); onPromoAuthAccessWalletEvent
        // posts the same ConfirmWalletPrivacy when that answer confirms.
        mConfirmButton.setOnClickListener(v -> {
            if (mPromoSwitch.isChecked() && mPromoWithoutProfilingSwitch.isChecked()){
                showLoadingSpinner(View.VISIBLE);
                if (getArguments() != null && getArguments().getString(WALLET_BRAND) != null) {
                    BusManager.getInstance().post(new ConfirmWalletPrivacy(getPrivacyAndTermsModel(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME)));
                }
            }else{
                BusManager.getInstance().post(new OpenPromoAuthWalletDialog(true));
            }
        });

        // This text, the privacy row and the privacy button all open the same policy screen for
        // the brand with HAVE_TO_ACCEPT false.
        mPrivacy.setOnClickListener(view12 -> {
            Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
            intent.putExtra("HAVE_TO_ACCEPT", false);
            intent.putExtra(WALLET_BRAND, getArguments().getString(WALLET_BRAND));
            startActivity(intent);
        });

        mPrivacyRow.setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
            intent.putExtra("HAVE_TO_ACCEPT", false);
            intent.putExtra(WALLET_BRAND, getArguments().getString(WALLET_BRAND));
            startActivity(intent);
        });

        mPrivacyButton.setOnClickListener(view12 -> {
            Intent intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
            intent.putExtra("HAVE_TO_ACCEPT", false);
            intent.putExtra(WALLET_BRAND, getArguments().getString(WALLET_BRAND));
            startActivity(intent);
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Returning true for ACTION_MOVE keeps drags from reaching the switch, so it can change
        // only by a tap, and every tap runs the click listener below.
        mPromoSwitch.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);

        // The switch has already flipped when this runs, so isChecked() is the new state. In
        // settings mode with a connection, switching on is sent at once, while switching off first
        // asks for confirmation; onPromoAuthWalletEvent handles the answer. Without a connection,
        // the flip is undone and an alert is shown. In the other mode only the label is redrawn.
        mPromoSwitch.setOnClickListener(view12 -> {
            mWithProfiling = true;
            if (getArguments().getBoolean(ABOUT_INFO)) {
                if(OSUtils.hasInternetConnection(getActivity())) {
                    mSwitchSelected = mPromoSwitch;

                    if (!mSwitchSelected.isChecked()) {
                        BusManager.getInstance().post(new OpenPromoAuthWalletDialog(false));
                    } else {
                        showLoadingSpinner(View.VISIBLE);
                        privacyAndTermsListener.updateWalletPromo(mPromoSwitch.isChecked(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME));
                    }
                }else{
                    // Undoes the toggle the tap already made, because nothing was sent.
                    mPromoSwitch.setChecked(!mPromoSwitch.isChecked());
                    AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(),
                            new Alert.FullscreenWithMessage(R.string.notice_dialog_title,getString(R.string.error_no_internet_connection),R.string.generic_close,null,null,null,null), null);
                }
            } else {
                handlePromoMsg();
            }
        });

        // Same flow as the profiling switch, but it marks mWithProfiling false, so a confirmed
        // change goes to updateWalletPromoWithoutProfiling.
        mPromoWithoutProfilingSwitch.setOnClickListener(view12 -> {
            mWithProfiling = false;
            if (getArguments().getBoolean(ABOUT_INFO)) {
                if(OSUtils.hasInternetConnection(getActivity())) {
                    mSwitchSelected = mPromoWithoutProfilingSwitch;
                    if (!mSwitchSelected.isChecked()) {
                        BusManager.getInstance().post(new OpenPromoAuthWalletDialog(false));
                    } else {
                        showLoadingSpinner(View.VISIBLE);
                        privacyAndTermsListener.updateWalletPromoWithoutProfiling(mPromoWithoutProfilingSwitch.isChecked(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME));
                    }

                }else{
                    mPromoWithoutProfilingSwitch.setChecked(!mPromoWithoutProfilingSwitch.isChecked());
                    AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(),
                           new Alert.FullscreenWithMessage(R.string.notice_dialog_title,getString(R.string.error_no_internet_connection),R.string.generic_close,null,null,null,null), null);
                }
            } else {
                handlePromoMsg();
            }
        });

        if(mStatisticSearchSwitch != null) {
            mStatisticSearchSwitch.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);

            // The statistical-research choice is sent at once in both directions, with no
            // confirmation dialog. The switch is kept in mSwitchSelected so that
            // RollbackSwitchSelected can undo it. In the other mode the label is redrawn because
            // its hint depends on the checked state.
            mStatisticSearchSwitch.setOnClickListener(view12 -> {
                if (getArguments().getBoolean(ABOUT_INFO)) {
                    if(OSUtils.hasInternetConnection(getActivity())) {
                        showLoadingSpinner(View.VISIBLE);
                        mSwitchSelected = mStatisticSearchSwitch;
                        privacyAndTermsListener.updateWalletStatisticSearch(mSwitchSelected.isChecked(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME));
                    }else{
                        mStatisticSearchSwitch.setChecked(!mStatisticSearchSwitch.isChecked());
                        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(),
                                new Alert.FullscreenWithMessage(R.string.notice_dialog_title,getString(R.string.error_no_internet_connection),R.string.generic_close,null,null,null,null), null);
                    }
                } else {
                    handleStatistcSearchMsg();
                }
            });
        }

        mThirdPartSwitch.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);

        // Sent at once like the statistical-research switch. In the other mode a tap does nothing
        // beyond the toggle itself, since this label does not depend on the switch.
        mThirdPartSwitch.setOnClickListener(view1 -> {
            if (getArguments().getBoolean(ABOUT_INFO)) {
                if(OSUtils.hasInternetConnection(getActivity())) {
                    showLoadingSpinner(View.VISIBLE);
                    mSwitchSelected = mThirdPartSwitch;
                    privacyAndTermsListener.updateWalletThirdPartSwitch(mSwitchSelected.isChecked(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME));
                }else{
                    mThirdPartSwitch.setChecked(!mThirdPartSwitch.isChecked());
                    AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(),new Alert.FullscreenWithMessage(R.string.notice_dialog_title,getString(R.string.error_no_internet_connection),R.string.generic_close,null,null,null,null), null);
                }
            }
        });

        mPrivacyPolicySwitch.setOnTouchListener((v, event) -> event.getActionMasked() == MotionEvent.ACTION_MOVE);

        // The privacy switch alone gates the confirm button. The call right after it covers the
        // initial state, including state loaded from Realm.
        mPrivacyPolicySwitch.setOnClickListener(view13 -> enableButton());
        enableButton();

        return view;

    }

    private void enableButton() {
        if (mPrivacyPolicySwitch.isChecked()) {
            mConfirmButton.setEnabled(true);
        } else {
            mConfirmButton.setEnabled(false);
        }
    }

    /**
     * Snapshot of every switch for ConfirmWalletPrivacy. When the statistical-research switch is
     * absent, personal-data elaboration keeps the model's default.
     */
    private WalletPrivacyAndTermsModel getPrivacyAndTermsModel() {
        WalletPrivacyAndTermsModel privacyAndTermsModel = new WalletPrivacyAndTermsModel();
        privacyAndTermsModel.setLegalContentAccepted(mPrivacyPolicySwitch.isChecked());

        if(mStatisticSearchSwitch != null) {
            privacyAndTermsModel.setPersonalDataElaboration(mStatisticSearchSwitch.isChecked());
        }

        privacyAndTermsModel.setPromotionalCommunication(mPromoSwitch.isChecked());
        privacyAndTermsModel.setPromotionalNoProfilingCommunication(mPromoWithoutProfilingSwitch.isChecked());
        privacyAndTermsModel.setPersonalDataTransfer(mThirdPartSwitch.isChecked());

        return privacyAndTermsModel;
    }

    /**
     * Any failure, including a missing wallet that leaves the entity null, is printed and
     * reported, and the name label keeps its layout text.
     */
    private void handleWalletName() {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity walletRealmEntity = UserWalletDAO.getWalletByBrand(getArguments().getString(WALLET_BRAND), realm);
            mWalletName.setText(walletRealmEntity.getWalletName());
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsManager.INSTANCE.reportException(e);
        }
    }

    /**
     * Sets no arguments. The caller must call setArguments before the view is created, because
     * onCreateView reads them without a check.
     */
    public static WalletPrivacyAndTermsFragment newInstance() {
        return new WalletPrivacyAndTermsFragment();
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_PrivacyAndTerms);
    }

    /**
     * The overlay and the spinner always share one visibility, so input stays blocked for as long
     * as the spinner shows.
     */
    private void showLoadingSpinner(int visibility) {
        mOverlay.setVisibility(visibility);
        mSpinner.setVisibility(visibility);
    }

    @Subscribe
    public void onRemoveLoadingSpinnerEvent(RemoveLoadingSpinnerEvent event){
        removeLoadingSpinner();
    }

    @Subscribe
    public void onHandlePrivacyAndTermsMsgEvent(HandlePrivacyAndTermsMsgEvent event){
        handleStatistcSearchMsg();
    }

    @Subscribe
    public void onRollbackSwitchSelected(RollbackSwitchSelected event){
        if(mSwitchSelected != null) {
            mSwitchSelected.setChecked(!mSwitchSelected.isChecked());
        }
    }

    @Subscribe
    public void onPromoAuthWalletEvent(PromoAuthWalletEvent event) {
        if(event.confirm) {
            showLoadingSpinner(View.VISIBLE);

            if(mWithProfiling) {
                privacyAndTermsListener.updateWalletPromo(mSwitchSelected.isChecked(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME));
            }else{
                privacyAndTermsListener.updateWalletPromoWithoutProfiling(mSwitchSelected.isChecked(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME));
            }
        } else {
            mSwitchSelected.setChecked(!mSwitchSelected.isChecked());
        }
    }

    @Subscribe
    public void onPromoAuthAccessWalletEvent(PromoAuthAccessWalletEvent event){
        if(event.confirm){
            showLoadingSpinner(View.VISIBLE);
            if (getArguments() != null && getArguments().getString(WALLET_BRAND) != null) {
                BusManager.getInstance().post(new ConfirmWalletPrivacy(getPrivacyAndTermsModel(), getArguments().getString(WALLET_BRAND), getArguments().getString(BLE_NAME)));
            }
        }
    }

    /**
     * Public so the host can hide the spinner directly as well as through
     * RemoveLoadingSpinnerEvent.
     */
    public void removeLoadingSpinner() {
        showLoadingSpinner(View.GONE);
    }
}
