/*
 * Shows a first-access screen for the loyalty program. It lists preview cards built from the
 * catalog response held by the host activity, and it only lets the user join after they tick a
 * consent check. onCreateView wires the views, then calls setupRecyclerView to create the adapter
 * over the shared card list, then calls fillCatalogItemsCard to populate that list. Joining calls
 * the accept-loyalty endpoint through RxJava; its subscription lives in a CompositeDisposable that
 * onDestroyView clears. Taps on a card open a detail screen, and that screen and LoyaltyActivity
 * are both started through the host activity, so their results go back to it.
 */
package com.renrafen.vending.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.model.dto.LoyaltyCatalogItem;
import com.renrafen.vending.model.dto.LoyaltyCatalogResponse;
import com.renrafen.vending.model.singlerow.SingleCatalogItemCard;
import com.renrafen.vending.model.singlerow.SingleCatalogItemDiscountCard;
import com.renrafen.vending.model.singlerow.SingleCatalogItemOneShotCard;
import com.renrafen.vending.model.type.LoyaltyCatalogItemType;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.ui.activity.CatalogItemDetailActivity;
import com.renrafen.vending.ui.activity.LoyaltyActivity;
import com.renrafen.vending.ui.activity.LoyaltyFirstAccessActivity;
import com.renrafen.vending.ui.activity.PrivacyPolicyActivity;
import com.renrafen.vending.ui.adapter.CatalogItemCardAdapter;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.comparator.LoyaltyCatalogItemComparator;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public class LoyaltyFirstAccessFragment extends TrackedFragment {

    public static final String TAG = "LoyaltyFirstAccessFragment";

    /**
     * Request code for the catalog item detail screen, passed to the host activity's
     * startActivityForResult.
     */
    public static final int FROM_LOYALTY = 0x01;
    /**
     * Intent extra keys that the detail screen receives: item id, the user's points as a string,
     * and the item type as its toString form.
     */
    public static final String CATALOG_ITEM_ID = "CATALOG_ITEM_ID";
    public static final String USER_CATALOG_POINTS = "USER_CATALOG_POINTS";
    public static final String CATALOG_ITEM_TYPE = "CATALOG_ITEM_TYPE";

    private RecyclerView mCatalogItemsRecyclerView;
    /**
     * Backing list of cards handed to the adapter in setupRecyclerView; fillCatalogItemsCard
     * clears and refills it before notifying the adapter.
     */
    private List<SingleCatalogItemCard> mSingleCatalogItemCardList = new ArrayList<>();
    private LinearLayoutManager layoutParams;
    private CatalogItemCardAdapter mCatalogItemAdapter;
    private TextView mLoyaltyPrivacyLink;
    private ImageButton checkButton;
    private Button joinButton;

    private NestedScrollView mNestedScrollView;
    /**
     * Holds the join request's subscription; clearing it in onDestroyView means the success and
     * error callbacks are not delivered after the view is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected String getScreenName() {
        // The analytics screen name comes from a string resource.
        return getString(R.string.Analytics_LoyaltyFirstAccessFragment);
    }

    @Override
    public void onResume() {
        // Bus registration here is paired with unregistration in onPause, so the fragment only
        // receives bus events while resumed. The onboarding event is tracked on every resume, not
        // once.
        super.onResume();
        BusManager.getInstance().register(this);
        AnalyticsManager.getInstance(requireContext()).trackLoyaltyOnBoarding(requireActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    public LoyaltyFirstAccessFragment() {
        // Required empty public constructor
    }

    public static LoyaltyFirstAccessFragment newInstance(String catalogItemId, String catalogItemType) {
        LoyaltyFirstAccessFragment fragment = new LoyaltyFirstAccessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loyalty_first_access, container, false);

        mCatalogItemsRecyclerView = view.findViewById(R.id.catalogItemsListFirstAccess);

        mLoyaltyPrivacyLink = view.findViewById(R.id.privacy_text);

        layoutParams = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mCatalogItemsRecyclerView.setLayoutManager(layoutParams);
        mCatalogItemsRecyclerView.setNestedScrollingEnabled(false); //Needed to show all card in the nestedScrollView
        mCatalogItemsRecyclerView.setAdapter(mCatalogItemAdapter);

        checkButton = view.findViewById(R.id.check_btn);
        joinButton = view.findViewById(R.id.join_btn);
        mNestedScrollView = view.findViewById(R.id.nestedScrollView);

        // The tag string is the only record of the consent state; the click listener reads it to
        // decide which way to toggle.
        checkButton.setTag("mp_check_ko_dark");
        // Casts the host to LoyaltyFirstAccessActivity, so this fragment must be hosted by that
        // activity or a ClassCastException is thrown. The response it returns is read right away
        // by fillCatalogItemsCard.
        LoyaltyCatalogResponse loyaltyCatalogResponse = ((LoyaltyFirstAccessActivity) getActivity()).getLoyaltyCatalogResponse();

        mNestedScrollView.setNestedScrollingEnabled(false);

        checkButton.setOnClickListener(clickedView -> {
            // Each tap flips the state, and the join button is enabled only in the checked state.
            // For example, tag "mp_check_ko_dark" becomes "mp_check_ok_dark" with join enabled,
            // and a second tap reverts both.
            if (checkButton.getTag().toString().equalsIgnoreCase("mp_check_ko_dark")) {
                checkButton.setImageResource(R.drawable.mp_check_ok_dark);
                checkButton.setTag("mp_check_ok_dark");
                joinButton.setEnabled(true);
            } else {
                checkButton.setImageResource(R.drawable.mp_check_ko_dark);
                checkButton.setTag("mp_check_ko_dark");
                joinButton.setEnabled(false);
            }
        });

        joinButton.setOnClickListener((clickedView) -> acceptLoyaltyTutorial());

        mLoyaltyPrivacyLink.setOnClickListener(clickedView -> {
            Intent privacyLink = new Intent(getActivity(), PrivacyPolicyActivity.class);
            // Opens the privacy policy for reading only, passing false for acceptance and the
            // current wallet brand.
            privacyLink.putExtra("HAVE_TO_ACCEPT", false);
            privacyLink.putExtra("WALLET_BRAND", UserWalletDAO.getCurrentWalletBrand());
            startActivity(privacyLink);
        });

        // Must run before fillCatalogItemsCard, which calls notifyDataSetChanged on the adapter
        // created here.
        setupRecyclerView();
        fillCatalogItemsCard(loyaltyCatalogResponse);

        return view;
    }

    /**
     * With no connection, shows a full-screen error whose retry action calls this method again, so
     * the connectivity check repeats on each retry. The Kotlin callback must return Unit.INSTANCE.
     */
    private void acceptLoyaltyTutorial() {
        if(!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        acceptLoyaltyTutorial();

                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null
            );
        } else {
            // Work runs on the io scheduler and results arrive on the main thread, where the
            // dialogs and activity launches below need to run.
            disposables.add(SmartVendingClient.INSTANCE.acceptLoyaltyProgram(requireContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> {
                    })
                    .doOnTerminate(() -> {

                    }).doOnError(throwable -> {

                    })
                    .subscribe(() -> {
                        // On success, logs the enablement with the wallet brand and sends the
                        // loyalty service flag "true".
                        AnalyticsManager.getInstance(requireContext()).logLoyaltyEnabledEvent(UserWalletDAO.getCurrentWalletBrand());
                        AnalyticsManager.getInstance(requireContext()).trackServicesLoyalty(String.valueOf(true));

                        Intent loyaltyIntent = new Intent(getActivity(), LoyaltyActivity.class);
                        // Started from the host activity with request code 3, so the host
                        // activity's onActivityResult receives the result, not this fragment.
                        getActivity().startActivityForResult(loyaltyIntent, 3);
                    }, throwable -> {
                        // Any failure of the request shows the generic error alert; there is no
                        // retry path here, unlike the offline case.
                        AlertDialogManager.INSTANCE.showGenericErrorAlert(requireActivity());
                    }));
        }
    }

    /**
     * Builds a new adapter over mSingleCatalogItemCardList with a false flag and rebinds it,
     * together with a fresh vertical layout manager, to the recycler view.
     */
    public void setupRecyclerView() {
        mCatalogItemAdapter = new CatalogItemCardAdapter(getContext(),
                mSingleCatalogItemCardList, false);
        layoutParams = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        mCatalogItemsRecyclerView.setLayoutManager(layoutParams);
        mCatalogItemsRecyclerView.setNestedScrollingEnabled(false);
        mCatalogItemsRecyclerView.setAdapter(mCatalogItemAdapter);
    }


    private void callCatalogItemDetailActivity(String userCatalogPoints, LoyaltyCatalogItem loyaltyCatalogItem) {
        // Exits early with a notice dialog when offline, so the detail screen is only opened with
        // a connection.
        if(!OSUtils.hasInternetConnection(getActivity())){
            AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(), new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection), R.string.generic_close, null, null,  null, null), null);
            return;
        }

        Intent catalogItemIntent = new Intent(getActivity(), CatalogItemDetailActivity.class);
        catalogItemIntent.putExtra(CATALOG_ITEM_ID, loyaltyCatalogItem.getLoyaltyCatalogItemId());
        catalogItemIntent.putExtra(USER_CATALOG_POINTS, userCatalogPoints);
        catalogItemIntent.putExtra(CATALOG_ITEM_TYPE, loyaltyCatalogItem.getLoyaltyCatalogItemType().toString());
        // Launched through the host activity with FROM_LOYALTY, so the result is delivered to that
        // activity.
        getActivity().startActivityForResult(catalogItemIntent, FROM_LOYALTY);
    }

    //here add all the possible CatalogItemCardType
    private void fillCatalogItemsCard(LoyaltyCatalogResponse loyaltyCatalogResponse) {
        // Clearing first means that calling this again replaces the cards instead of appending to
        // them.
        mSingleCatalogItemCardList.clear();
        String userCatalogPoints = loyaltyCatalogResponse.getLoyaltyUserPoints();
        List<LoyaltyCatalogItem> catalogItemList = loyaltyCatalogResponse.getLoyaltyCatalogItemList();
        // Sorts the response's own list in place, so the host activity's response object is left
        // in the sorted order.
        Collections.sort(catalogItemList, new LoyaltyCatalogItemComparator());

        //Filling single card with data needed
        int counter = 0;
        for (LoyaltyCatalogItem catalogItem : catalogItemList) {
            // Every item gets the user's points, including items that do not become cards.
            catalogItem.setLoyaltyUserCatalogPoints(userCatalogPoints);

            // Only the first two items after sorting are considered. The counter grows for every
            // item, so an item of another type in the first two takes a slot without adding a
            // card. For example, sorted [PROMO_DISCOUNT, other, ONE_SHOT_GIFT] yields one card.
            if (counter < 2) {

                if (catalogItem.getLoyaltyCatalogItemType().equals(LoyaltyCatalogItemType.PROMO_DISCOUNT)) {
                    SingleCatalogItemDiscountCard singleCatalogItemDiscountCard = new SingleCatalogItemDiscountCard();
                    singleCatalogItemDiscountCard.setLoyaltyCatalogItemType(catalogItem.getLoyaltyCatalogItemType());
                    singleCatalogItemDiscountCard.setmCatalogItemDiscountVMType(catalogItem.getLoyaltyCatalogItemDiscountVMType());
                    singleCatalogItemDiscountCard.setmCatalogItemMessage(FormatUtil.getCatalogItemMessageByType(catalogItem.getLoyaltyCatalogItemDiscountVMType(), getContext()));
                    singleCatalogItemDiscountCard.setmCatalogItemPointThreshold(catalogItem.getLoyaltyCatalogItemPointThreshold());
                    singleCatalogItemDiscountCard.setmCatalogItemDays(catalogItem.getLoyaltyCatalogItemDays());
                    singleCatalogItemDiscountCard.setmCatalogItemDiscount(catalogItem.getLoyaltyCatalogItemDiscount());
                    singleCatalogItemDiscountCard.setmCatalogItemUnlockable(catalogItem.isLoyaltyCatalogItemUnlockable());
                    singleCatalogItemDiscountCard.setmCatalogItemImageUrl(catalogItem.getLoyaltyCatalogItemImageUrl());
                    singleCatalogItemDiscountCard.setmUserCatalogPoints(catalogItem.getLoyaltyUserCatalogPoints());

                    // The listener captures this item and the response's points string, so each
                    // card opens its own detail screen.
                    singleCatalogItemDiscountCard.setmCatalogItemOnClickListener(view -> {
                        callCatalogItemDetailActivity(userCatalogPoints, catalogItem);
                    });

                    mSingleCatalogItemCardList.add(singleCatalogItemDiscountCard);
                } else if (catalogItem.getLoyaltyCatalogItemType().equals(LoyaltyCatalogItemType.ONE_SHOT_GIFT)) {
                    SingleCatalogItemOneShotCard singleCatalogItemOneShotCard = new SingleCatalogItemOneShotCard();
                    singleCatalogItemOneShotCard.setLoyaltyCatalogItemType(catalogItem.getLoyaltyCatalogItemType());
                    singleCatalogItemOneShotCard.setLoyaltyCatalogItemWarmGiftNum(catalogItem.getLoyaltyCatalogItemWarmGiftNum());
                    singleCatalogItemOneShotCard.setLoyaltyCatalogItemOneShotVmType(catalogItem.getLoyaltyCatalogItemOneShotVmType());
                    // The message text is chosen through the discount VM type getter, the same
                    // call used for discount cards.
                    singleCatalogItemOneShotCard.setmCatalogItemMessage(FormatUtil.getCatalogItemMessageByType(catalogItem.getLoyaltyCatalogItemDiscountVMType(), getContext()));
                    singleCatalogItemOneShotCard.setmCatalogItemPointThreshold(catalogItem.getLoyaltyCatalogItemPointThreshold());
                    singleCatalogItemOneShotCard.setmCatalogItemUnlockable(catalogItem.isLoyaltyCatalogItemUnlockable());
                    singleCatalogItemOneShotCard.setmCatalogItemImageUrl(catalogItem.getLoyaltyCatalogItemImageUrl());
                    singleCatalogItemOneShotCard.setmUserCatalogPoints(catalogItem.getLoyaltyUserCatalogPoints());

                    singleCatalogItemOneShotCard.setmCatalogItemOnClickListener(view -> {
                        callCatalogItemDetailActivity(userCatalogPoints, catalogItem);
                    });

                    mSingleCatalogItemCardList.add(singleCatalogItemOneShotCard);
                }
            }
            counter++;
        }
        // The adapter was built over the same list instance, so this full refresh is what makes
        // the rebuilt cards appear.
        mCatalogItemAdapter.notifyDataSetChanged();
    }


}
