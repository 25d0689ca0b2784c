package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.model.singlerow.SingleRowTransactionsHistory;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;
import com.renrafen.vending.ui.adapter.TransactionsHistoryAdapter;
import com.renrafen.vending.ui.utils.PlainScreenKt;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.UtilityExtensionKt;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/**
 * The user's transactions in the current wallet, as this device stored them (purchases, charges and
 * reversals at the machines, recharges, credit received and sent), listed by
 * TransactionsHistoryAdapter with their date and credit change. Back posts
 * TransHistActionMenuYetClosed, on which the main page returns to its home tab.
 */
public class TransactionsHistoryFragment extends Fragment {

    /** Posted when back is pressed here with no action menu open. */
    public static class TransHistActionMenuYetClosed {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_transactions_history, container, false);
        PlainScreenKt.bindPlainScreen(root, R.string.screen_transactions_history, null);
        RecyclerView list = root.findViewById(R.id.transactionsHistoryList);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new TransactionsHistoryAdapter(requireContext(), getTransactionRows()));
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

    private List<SingleRowTransactionsHistory> getTransactionRows() {
        List<SingleRowTransactionsHistory> rows = new ArrayList<>();
        String walletBrand = UserWalletDAO.getCurrentWalletBrand();
        try (Realm realm = Realm.getDefaultInstance()) {
            for (LastTransactionRealm transaction : UserDAO.getAllLastTransactions(realm)) {
                if (walletBrand != null && walletBrand.equals(transaction.getWalletBrand())) {
                    rows.add(new SingleRowTransactionsHistory(transaction,
                            FormatUtil.convertDateToFriendlyFormat(transaction.getTimestamp(), requireContext()),
                            UtilityExtensionKt.toFormattedAmount(transaction.getCurrentCredit().subtract(transaction.getPreviousCredit()))));
                }
            }
        }
        return rows;
    }
}
