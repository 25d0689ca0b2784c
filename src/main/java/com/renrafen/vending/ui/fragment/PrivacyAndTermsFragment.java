/*
 * Both modes share four consent switches, a birth-date field, a confirm button and a spinner. Taps
 * either go straight to the host through UpdatePrivacyAndTermsInterface or post a request on the
 * bus and wait for the answer. switchSelected remembers the last switch tapped, so PromoAuthEvent,
 * StatisticAuthEvent and RollbackSwitchSelected all act on that switch. The spinner is shown by
 * each update() or confirm() and hidden only by RemoveLoadingSpinnerEvent. Bus answers reach the
 * fragment only while it is resumed, because it registers in onResume and unregisters in onPause.
 */
package com.renrafen.vending.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.ConfirmUserPrivacy;
import com.renrafen.vending.manager.eventbus.event.CorrectAgeInsertedEvent;
import com.renrafen.vending.manager.eventbus.event.ErrorAgeInsertedEvent;
import com.renrafen.vending.manager.eventbus.event.OpenPromoAuthDialog;
import com.renrafen.vending.manager.eventbus.event.PromoAuthAccessEvent;
import com.renrafen.vending.manager.eventbus.event.PromoAuthEvent;
import com.renrafen.vending.manager.eventbus.event.RemoveLoadingSpinnerEvent;
import com.renrafen.vending.manager.eventbus.event.RollbackSwitchSelected;
import com.renrafen.vending.manager.eventbus.event.StatisticAuthEvent;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import io.realm.Realm;

/**
 * The app's own consents (brand "99"), hosted by PrivacyAndTermsActivity. With ABOUT_INFO the
 * stored consents are shown and each change goes to the host at once (turning promotions or
 * statistics off is confirmed first); otherwise the user picks them with a birth date and confirms
 * them all together (ConfirmUserPrivacy).
 */
public class PrivacyAndTermsFragment extends Fragment {

    public static final String TAG = "PrivacyAndTermsFragment";
    private static final String ABOUT_INFO = "ABOUT_INFO";

    /** Implemented by the host in ABOUT_INFO mode; each call carries the switch's new state. */
    public interface UpdatePrivacyAndTermsInterface {
        void updatePromo(boolean promotionalCommunication);
        void updateStatisticSearch(boolean personalDataElaboration);
        void updateThirdPartSwitch(boolean personalDataTransfer);
    }

    /** Asks the host for the birth date picker, preset from the date shown (dd/MM/yyyy). */
    public static class OpenDatePickerEvent {
        public final String date;

        public OpenDatePickerEvent(String date) {
            this.date = date;
        }
    }

    private UpdatePrivacyAndTermsInterface listener;
    private CompoundButton privacySwitch, promoSwitch, statisticSwitch, thirdPartSwitch;
    private CompoundButton switchSelected;
    private EditText editBirth;
    private View confirmButton, spinner;

    /**
     * The fragment is returned without arguments, so it starts in the pick-and-confirm mode with
     * an empty birth date unless the caller sets arguments afterwards.
     */
    public static PrivacyAndTermsFragment newInstance() {
        return new PrivacyAndTermsFragment();
    }

    private boolean isAboutInfo() {
        // getBoolean falls back to false, so arguments without ABOUT_INFO select the
        // pick-and-confirm mode as well.
        return getArguments() != null && getArguments().getBoolean(ABOUT_INFO);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener stays null when the host does not implement the interface; only update()
        // reads it.
        if (context instanceof UpdatePrivacyAndTermsInterface) {
            listener = (UpdatePrivacyAndTermsInterface) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here rather than in onCreate means events posted while the fragment is
        // paused are not delivered to it.
        BusManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        BusManager.getInstance().unregister(this);
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_terms, container, false);
        privacySwitch = view.findViewById(R.id.privacyPolicy_switch);
        promoSwitch = view.findViewById(R.id.promo_switch);
        statisticSwitch = view.findViewById(R.id.static_search_switch);
        thirdPartSwitch = view.findViewById(R.id.third_part_switch);
        editBirth = view.findViewById(R.id.editBirth);
        confirmButton = view.findViewById(R.id.confirmButton);
        spinner = view.findViewById(R.id.spinner);

        if (isAboutInfo()) {
            // The getters are read inside the try because the Realm instance is closed when the
            // block ends.
            try (Realm realm = Realm.getDefaultInstance()) {
                PrivacyAndTermsRealmEntity privacy = PrivacyAndTermsDAO.getAppPrivacyAndTerms(realm);
                // With no stored app consents the switches keep the states the layout gives them.
                if (privacy != null) {
                    privacySwitch.setChecked(privacy.getLegalContentAccepted());
                    promoSwitch.setChecked(privacy.getPromotionalCommunication());
                    statisticSwitch.setChecked(privacy.getPersonalDataElaboration());
                    thirdPartSwitch.setChecked(privacy.getPersonalDataTransfer());
                }
            }
            // The legal-content consent is shown but cannot be withdrawn from this screen.
            privacySwitch.setEnabled(false);
            editBirth.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            // Turning promotions or statistics off asks first; the answer comes back as
            // PromoAuthEvent / StatisticAuthEvent. Anything else goes to the host at once.
            promoSwitch.setOnClickListener(v -> {
                // switchSelected is set before the branch, so a later answer or rollback flips
                // this switch and no other.
                switchSelected = promoSwitch;
                // A CompoundButton toggles before its click listener runs, so isChecked is already
                // the new state. For example, tapping promotions from on to off finds false here
                // and opens the "CHANGE_PROMO" dialog instead of updating.
                if (promoSwitch.isChecked()) update();
                else BusManager.getInstance().post(new OpenPromoAuthDialog("CHANGE_PROMO"));
            });
            statisticSwitch.setOnClickListener(v -> {
                switchSelected = statisticSwitch;
                if (statisticSwitch.isChecked()) update();
                else BusManager.getInstance().post(new OpenPromoAuthDialog("CHANGE_STATISTIC"));
            });
            // The third-party transfer switch never asks for confirmation, in either direction.
            thirdPartSwitch.setOnClickListener(v -> {
                switchSelected = thirdPartSwitch;
                update();
            });
        } else {
            // With no birth date in the arguments, getString yields null and the field is shown
            // empty.
            if (getArguments() != null) editBirth.setText(getArguments().getString("BIRTH_DAY_FROM_FB"));
            // The current text is passed so the picker can open on the date already chosen.
            editBirth.setOnClickListener(v -> BusManager.getInstance().post(new OpenDatePickerEvent(editBirth.getText().toString())));
            privacySwitch.setOnClickListener(v -> enableButton());
            // Without promotions the user is asked to confirm; a yes comes back as
            // PromoAuthAccessEvent and confirms the same way.
            confirmButton.setOnClickListener(v -> {
                if (promoSwitch.isChecked()) confirm();
                else BusManager.getInstance().post(new OpenPromoAuthDialog("ACCEPT_LEGAL_CONTENT"));
            });
            // This sets the button's first state; it stays disabled until the privacy switch is on
            // and a birth date is present.
            enableButton();
        }
        return view;
    }

    private void enableButton() {
        confirmButton.setEnabled(privacySwitch.isChecked() && editBirth.getText().length() > 0);
    }

    private void update() {
        spinner.setVisibility(View.VISIBLE);
        // The switches are compared by reference. Any value other than the promotions and
        // statistics switches falls through to the third-party update.
        if (switchSelected == promoSwitch) listener.updatePromo(promoSwitch.isChecked());
        else if (switchSelected == statisticSwitch) listener.updateStatisticSearch(statisticSwitch.isChecked());
        else listener.updateThirdPartSwitch(thirdPartSwitch.isChecked());
    }

    private void confirm() {
        spinner.setVisibility(View.VISIBLE);
        UserPrivacyAndTermsModel model = new UserPrivacyAndTermsModel();
        model.setLegalContentAccepted(privacySwitch.isChecked());
        model.setPromotionalCommunication(promoSwitch.isChecked());
        model.setPersonalDataElaboration(statisticSwitch.isChecked());
        model.setPersonalDataTransfer(thirdPartSwitch.isChecked());
        // The date is sent exactly as displayed, which onCorrectAgeInsertedEvent writes as
        // dd/MM/yyyy.
        model.setDateOfBirth(editBirth.getText().toString());
        BusManager.getInstance().post(new ConfirmUserPrivacy(model));
    }

    /** A declined confirmation undoes the tap that asked for it. */
    private void answered(boolean confirm) {
        // Flipping the switch back restores the state it had before the tap. For example,
        // promotions on, tapped to off, answer no, so it returns to on and nothing is sent.
        if (confirm) update();
        else switchSelected.setChecked(!switchSelected.isChecked());
    }

    @Subscribe
    public void onPromoAuthEvent(PromoAuthEvent event) {
        answered(event.confirm);
    }

    @Subscribe
    public void onStatisticAuthEvent(StatisticAuthEvent event) {
        answered(event.confirm);
    }

    @Subscribe
    public void onPromoAuthAccessEvent(PromoAuthAccessEvent event) {
        // A declined answer sends nothing and leaves the form as it is, so the user can switch
        // promotions on or confirm again.
        if (event.confirm) confirm();
    }

    @Subscribe
    public void onCorrectAgeInsertedEvent(CorrectAgeInsertedEvent event) {
        // The month arrives zero-based and is shifted by one. For example, day 5, month 0, year
        // 1990 becomes "05/01/1990". Locale.ROOT keeps the digits ASCII whatever the device
        // language.
        editBirth.setText(String.format(Locale.ROOT, "%02d/%02d/%04d", event.dayOfMonth, event.monthOfYear + 1, event.year));
        enableButton();
    }

    @Subscribe
    public void onErrorAgeInsertedEvent(ErrorAgeInsertedEvent event) {
        // A rejected date leaves the field's text unchanged; the button state is only recomputed.
        enableButton();
    }

    @Subscribe
    public void onRemoveLoadingSpinnerEvent(RemoveLoadingSpinnerEvent event) {
        spinner.setVisibility(View.GONE);
    }

    @Subscribe
    public void onRollbackSwitchSelected(RollbackSwitchSelected event) {
        // The guard covers a rollback that arrives before any switch has been tapped.
        if (switchSelected != null) switchSelected.setChecked(!switchSelected.isChecked());
    }
}
