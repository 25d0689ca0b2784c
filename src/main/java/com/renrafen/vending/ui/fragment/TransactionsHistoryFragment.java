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
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.ui.utils.PlainScreenKt;

/**
 * The user's transactions. Back posts TransHistActionMenuYetClosed, on which the main page
 * returns to its home tab.
 */
public class TransactionsHistoryFragment extends Fragment {

    /** Posted when back is pressed here with no action menu open. */
    public static class TransHistActionMenuYetClosed {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.screen_plain, container, false);
        PlainScreenKt.bindPlainScreen(root, R.string.screen_transactions_history, null);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                BusManager.getInstance().post(new TransHistActionMenuYetClosed());
            }
        });
    }
}
