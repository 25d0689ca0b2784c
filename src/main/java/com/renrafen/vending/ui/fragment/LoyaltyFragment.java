package com.renrafen.vending.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.ui.activity.LoyaltyInfoActivity;
import com.renrafen.vending.ui.utils.PlainScreenKt;

/**
 * The loyalty programme's screen, shown by LoyaltyActivity. Its entry opens the programme's
 * settings with request 2, whose result 2 (the user left the programme) closes LoyaltyActivity.
 */
public class LoyaltyFragment extends Fragment {

    public static final String TAG = "LoyaltyFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_loyalty, container, false);
        PlainScreenKt.bindPlainScreen(root, R.string.screen_loyalty, null);
        root.findViewById(R.id.loyaltyInfoButton).setOnClickListener(v ->
                requireActivity().startActivityForResult(new Intent(getActivity(), LoyaltyInfoActivity.class), 2));
        return root;
    }
}
