package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.RemoveLoadingSpinnerEvent;
import com.renrafen.vending.manager.eventbus.event.ResetSwitchEvent;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

/**
 * The user's settings, a destination of the main page: sending and receiving credit (gift), the
 * social points and the deletion of the account. Each switch sends its new state ("Y" or "N") to
 * the host, which implements UpdateSettingInterface and saves it on the server; a spinner shows
 * until the host answers.
 */
public class SettingsFragment extends Fragment {

    public interface UpdateSettingInterface {
        void updateGift(String state);

        void updateSocial(String state);

        void onDeleteUser(String phoneNumber);
    }

    private SwitchCompat giftSwitch;
    private SwitchCompat socialSwitch;
    private View loadingSpinner;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        giftSwitch = root.findViewById(R.id.settingsSendGift);
        socialSwitch = root.findViewById(R.id.settingsSocial);
        loadingSpinner = root.findViewById(R.id.settingsLoading);
        resetGiftSwitch();
        socialSwitch.setOnCheckedChangeListener((button, checked) -> {
            loadingSpinner.setVisibility(View.VISIBLE);
            listener().updateSocial(state(checked));
        });
        root.findViewById(R.id.settingsDeleteAccount).setOnClickListener(v -> listener().onDeleteUser(phoneNumber()));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
    }

    /** Called by the host once the server has saved a setting. */
    public void removeLoadingSpinner() {
        loadingSpinner.setVisibility(View.GONE);
    }

    /** The server refused the change: the gift switch goes back to the saved state. */
    @Subscribe
    public void onRemoveLoadingSpinnerEvent(RemoveLoadingSpinnerEvent event) {
        removeLoadingSpinner();
        resetGiftSwitch();
    }

    @Subscribe
    public void onResetSwitchEvent(ResetSwitchEvent event) {
        if ("SETTINGS_SEND_GIFT".equals(event.type)) {
            removeLoadingSpinner();
            resetGiftSwitch();
        }
    }

    /** Shows the saved gift state: only "N" is off. The listener is off while it is set. */
    private void resetGiftSwitch() {
        giftSwitch.setOnCheckedChangeListener(null);
        giftSwitch.setChecked(!"N".equals(UserDAO.hasMicroCreditFunctionality()));
        giftSwitch.setOnCheckedChangeListener(this::onGiftChanged);
    }

    private void onGiftChanged(CompoundButton button, boolean checked) {
        loadingSpinner.setVisibility(View.VISIBLE);
        listener().updateGift(state(checked));
    }

    private static String state(boolean checked) {
        return checked ? "Y" : "N";
    }

    private UpdateSettingInterface listener() {
        return (UpdateSettingInterface) requireActivity();
    }

    private static String phoneNumber() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return UserDAO.getUser(realm).getMobile();
        } catch (UserNotFoundException e) {
            return null;
        }
    }
}
