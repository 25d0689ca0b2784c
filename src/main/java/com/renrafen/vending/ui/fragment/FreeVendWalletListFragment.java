/*
 * Shows a vertical list of free-vend credits per machine category, with one row for each category
 * whose count is nonzero. onCreateView calls fillData, which reads each count from static UserDAO
 * getters and builds rows pairing an icon URL, a localized name and the count. setupRecyclerView
 * then wraps those rows in a FreeVendWalletListAdapter with a vertical LinearLayoutManager. The
 * rows are read once per view creation, so the list reflects the counts at that moment.
 */
package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.SingleFreeVendWalletListRow;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.ui.adapter.FreeVendWalletListAdapter;
import com.renrafen.vending.ui.widget.recyclerview.RecyclerViewEmptySupport;
import com.renrafen.vending.util.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class FreeVendWalletListFragment extends TrackedFragment {

    public static final String TAG = FreeVendWalletListFragment.class.getSimpleName();

    private static final String ARG_SECTION_NUMBER = "section_number";

    private RecyclerViewEmptySupport mFreeVendWalletListRecylerView;
    private FreeVendWalletListAdapter mFreeVendWalletListAdapter;
    /**
     * Starts empty and is replaced by fillData in onCreateView before the adapter is built.
     */
    private List<SingleFreeVendWalletListRow> mSingleFreeVendWalletListRows = new ArrayList<>();
    private LinearLayoutManager layoutParams;

    /**
     * Stores the section number in the arguments under ARG_SECTION_NUMBER.
     */
    public static FreeVendWalletListFragment newInstance(int sectionNumber) {
        FreeVendWalletListFragment fragment = new FreeVendWalletListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_FreeVendWalletListFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_free_vend_wallet_list, container, false);

        // Must precede setupRecyclerView, which hands this list to the adapter.
        this.mSingleFreeVendWalletListRows = fillData();
        this.mFreeVendWalletListRecylerView = root.findViewById(R.id.freeVendRecyclerView);
        // Tells RecyclerView that item changes never alter its own size, so it can skip relayout
        // on adapter updates.
        this.mFreeVendWalletListRecylerView.setHasFixedSize(true);

        setupRecyclerView();

        return root;
    }

    /**
     * Needs the recycler view and row list already assigned; each call builds a new adapter and
     * layout manager.
     */
    public void setupRecyclerView() {
        mFreeVendWalletListAdapter = new FreeVendWalletListAdapter(getActivity(), this.mSingleFreeVendWalletListRows);
        layoutParams = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        this.mFreeVendWalletListRecylerView.setLayoutManager(layoutParams);

        // Disable nested scrolling
        mFreeVendWalletListRecylerView.setNestedScrollingEnabled(false);

        this.mFreeVendWalletListRecylerView.setAdapter(mFreeVendWalletListAdapter);
    }

    /**
     * Rows always come in the order warm, cold, snack, mixed, non-food, recycle, and any zero
     * count is skipped: counts of 2, 0 and 5 for warm, cold and snack give two rows. Only zero is
     * filtered, so a negative count would still appear.
     */
    private List<SingleFreeVendWalletListRow> fillData() {
        List<SingleFreeVendWalletListRow> elm = new ArrayList<>();

        int warmNum = UserDAO.getWarmFreeVendNum();
        int coldNum = UserDAO.getColdFreeVendNum();
        int snackNum = UserDAO.getSnackFreeVendNum();
        int mixedNum = UserDAO.getMixedFreeVendNum();
        int nonFoodtNum = UserDAO.getNonFoodFreeVendNum();
        int recycleNum = UserDAO.getFreeRecycleNum();

        // Base comes from the "vending.server" system property or its default, followed by a fixed
        // asset folder and the density string from WidgetUtil.getMonitorDensity plus a slash; each
        // row appends its own file name.
        String ICON_PATH = System.getProperty("vending.server", "https://assets.example:443") + "/smart-vending-webapp/assets/img/brand-99/notifications/android/preview/"
                + WidgetUtil.getMonitorDensity(getActivity()) + "/";

        if (warmNum != 0)
            elm.add(new SingleFreeVendWalletListRow.Builder()
                    .setIcon(ICON_PATH + "coffee.png")
                    .setName(getString(R.string.vm_type_warm))
                    .setNumber(warmNum)
                    .build());

        if (coldNum != 0)
            elm.add(new SingleFreeVendWalletListRow.Builder()
                    .setIcon(ICON_PATH + "cold.png")
                    .setName(getString(R.string.vm_type_cold))
                    .setNumber(coldNum)
                    .build());

        if (snackNum != 0)
            elm.add(new SingleFreeVendWalletListRow.Builder()
                    .setIcon(ICON_PATH + "snack.png")
                    .setName(getString(R.string.vm_type_snack))
                    .setNumber(snackNum)
                    .build());

        if (mixedNum != 0)
            elm.add(new SingleFreeVendWalletListRow.Builder()
                    .setIcon(ICON_PATH + "mixed.png")
                    .setName(getString(R.string.vm_type_mixed))
                    .setNumber(mixedNum)
                    .build());

        if (nonFoodtNum != 0)
            elm.add(new SingleFreeVendWalletListRow.Builder()
                    .setIcon(ICON_PATH + "nofood.png")
                    .setName(getString(R.string.vm_type_non_food))
                    .setNumber(nonFoodtNum)
                    .build());

        // The recycle row uses tritech.png as its icon file.
        if (recycleNum != 0)
            elm.add(new SingleFreeVendWalletListRow.Builder()
                    .setIcon(ICON_PATH + "tritech.png")
                    .setName(getString(R.string.vm_type_recycle))
                    .setNumber(recycleNum)
                    .build());

        // Returns an empty list when every count is zero.
        return elm;
    }
}
