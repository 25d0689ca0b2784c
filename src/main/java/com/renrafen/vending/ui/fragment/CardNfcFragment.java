/*
 * Shows a plain screen for the NFC card and takes over back while its view lives, passing the
 * return to the host activity through CardNfcListener.
 */
package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.ui.utils.PlainScreenKt;

/**
 * The user's NFC card, a destination of the main page. Back hands the return to the host, which
 * implements CardNfcListener.
 */
public class CardNfcFragment extends Fragment {

    /**
     * The host implements this to go back to home; it is the only call the fragment makes on its
     * host.
     */
    public interface CardNfcListener {
        void onBackToHome();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.screen_plain, container, false);
        PlainScreenKt.bindPlainScreen(root, R.string.screen_card_nfc, null);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view's lifecycle, so the callback goes away with the view and isn't added
        // twice when the view is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is enabled either way, so with a host that doesn't implement the
                // listener, back is consumed and nothing happens.
                if (requireActivity() instanceof CardNfcListener) {
                    ((CardNfcListener) requireActivity()).onBackToHome();
                }
            }
        });
    }
}
