/*
 * Lists the shop catalog as cards and shows a product's page when a card is tapped. Requests go
 * through HttpManager, which returns a request id. The replies come back on the bus as
 * VolleyRequestSuccess or VolleyRequestFailed events and are matched to the stored catalog id or
 * product-detail id, each with its own spinner overlay. Because the fragment listens to the bus
 * only while resumed, onPause notes whether the catalog overlay is still up, and onResume requests
 * the catalog again in that case. The catalog is requested only when a current wallet exists.
 */
package com.renrafen.vending.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestSuccess;
import com.renrafen.vending.model.dto.CatalogProductsResponse;
import com.renrafen.vending.model.dto.EcommDetailResponse;
import com.renrafen.vending.model.dto.Product;
import com.renrafen.vending.model.singlerow.SingleIdeaShoppingCard;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.ui.adapter.MatipayShoppingCardAdapter;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ConfirmPurchaseMatipayShoppingDialog;
import com.renrafen.vending.ui.widget.recyclerview.RecyclerViewEmptySupport;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class MatipayShoppingFragment extends TrackedFragment implements ConfirmPurchaseMatipayShoppingDialog.OnPurchaseButtonClickedListener{

    public static final String TAG = MatipayShoppingFragment.class.getSimpleName();
    private static final String ARG_SECTION_NUMBER = "section_number";
    private RecyclerViewEmptySupport mRecyclerViewEmptySupport;
    private LinearLayoutManager layoutParams;
    private List<SingleIdeaShoppingCard> mSingleIdeaShoppingCard = new ArrayList<>();
    /**
     * Id of the latest catalog request; a reply with any other id is not treated as the catalog.
     */
    private int mGetCatalogId;
    private ImageView mOverlay;
    private ProgressBar mSpinner;
    private MatipayShoppingCardAdapter mMatipayShoppingCardAdapter;
    /**
     * Id of the latest product-detail request, matched the same way as the catalog id.
     */
    private int mGetProductDetailId;
    private ImageView mOverlayCardInfo;
    private ProgressBar mSpinnerCardInfo;
    private TextView mEmptyText;
    /**
     * Set in onPause when the catalog overlay is still visible, which means no catalog reply has
     * been handled yet.
     */
    private boolean mCatalogInterrupted;

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_IdeaShopping);
    }

    public static MatipayShoppingFragment newInstance(int sectionNumber) {
        MatipayShoppingFragment fragment = new MatipayShoppingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusManager.getInstance().register(this);
        // The first load comes from onCreateView, so this only re-requests a catalog whose reply
        // could have been missed while unregistered.
        if (mCatalogInterrupted) {
            getCatalog();
        }
    }

    private void getCatalog() {
        // Reset first, so that a later pause recomputes it from the overlay.
        mCatalogInterrupted = false;
        showOverlay(true);
        // Only the id is kept; HttpManager sends the request and its result arrives through
        // onHttpResponseSuccess or onHttpResponseError.
        mGetCatalogId = HttpManager.getInstance().doRequest().getCatalogProducts();
    }

    private void getProductDetail(String productCode) {
        showOverlayCardInfo(true);
        // Overwrites the previous detail id, so if two cards are tapped quickly, only the reply to
        // the last tap opens a page.
        mGetProductDetailId = HttpManager.getInstance().doRequest().getEcommDetail(productCode);
    }

    private void showOverlay(boolean show) {
        if (show){
            mSpinner.setVisibility(View.VISIBLE);
            mOverlay.setVisibility(View.VISIBLE);
        } else {
            mSpinner.setVisibility(View.GONE);
            mOverlay.setVisibility(View.GONE);
        }
    }

    private void showOverlayCardInfo(boolean show) {
        if (show){
            mSpinnerCardInfo.setVisibility(View.VISIBLE);
            mOverlayCardInfo.setVisibility(View.VISIBLE);
        } else {
            mSpinnerCardInfo.setVisibility(View.GONE);
            mOverlayCardInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
        // The overlay is hidden only when a catalog reply is handled, so a visible overlay here
        // means the reply is still pending; the null check covers a pause before the view was
        // created.
        mCatalogInterrupted = mOverlay != null && mOverlay.getVisibility() == View.VISIBLE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_idea_shopping, container, false);
        mRecyclerViewEmptySupport = view.findViewById(R.id.cardsList);
        mEmptyText = view.findViewById(R.id.bodyRow);
        // The list_empty view is attached as the list's empty view; refreshShoppingCard sets its
        // text according to whether a wallet exists.
        mRecyclerViewEmptySupport.setEmptyView(view.findViewById(R.id.list_empty));
        mOverlay =  view.findViewById(R.id.overlay);
        mSpinner =  view.findViewById(R.id.spinner);
        mOverlayCardInfo =  view.findViewById(R.id.overlayCardInfo);
        mSpinnerCardInfo =  view.findViewById(R.id.spinnerCardInfo);
        // The adapter and all overlay views must be ready before refreshShoppingCard, since
        // getCatalog shows the overlay at once.
        setupRecyclerView();
        refreshShoppingCard();
        return view;
    }

    private void refreshShoppingCard() {
        try(Realm realm = Realm.getDefaultInstance()){
            // Without a current wallet no catalog is requested, and the empty view reports that
            // shopping is not enabled.
            if (UserWalletDAO.getCurrentWallet(realm) != null){
                mEmptyText.setText(R.string.idea_shopping_list_empty);
                getCatalog();
            } else {
                mEmptyText.setText(R.string.ecommerce_shopping_not_enabled);
            }
        }
    }

    public void setupRecyclerView() {
        mMatipayShoppingCardAdapter = new MatipayShoppingCardAdapter(getContext(), mSingleIdeaShoppingCard);
        layoutParams = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerViewEmptySupport.setLayoutManager(layoutParams);
        mRecyclerViewEmptySupport.setNestedScrollingEnabled(false);
        mRecyclerViewEmptySupport.setAdapter(mMatipayShoppingCardAdapter);
    }

    @Subscribe
    public void onHttpResponseSuccess(VolleyRequestSuccess volleyRequestSuccess) {
        // The catalog id is checked before the product-detail id, and a reply matching neither is
        // ignored.
        if (volleyRequestSuccess.requestId == mGetCatalogId){
            showOverlay(false);
            fillCatalog(volleyRequestSuccess);
        } else if (volleyRequestSuccess.requestId == mGetProductDetailId){
            showOverlayCardInfo(false);
            EcommDetailResponse ecommDetailResponse = (EcommDetailResponse) volleyRequestSuccess.response;
            String html = ecommDetailResponse.getContent();
            // The page content is shown as HTML in a web view dialog.
            AlertDialogManager.INSTANCE.showWebViewContentDialog(getActivity(), html);
        }
    }

    @Subscribe
    public void onHttpResponseError(VolleyRequestFailed volleyRequestFailed) {
        // A failure only hides the matching overlay; the list keeps what it had and no message is
        // shown.
        if (volleyRequestFailed.requestId == mGetCatalogId){
            showOverlay(false);
        } else if (volleyRequestFailed.requestId == mGetProductDetailId){
            showOverlayCardInfo(false);
        }
    }

    private void fillCatalog(VolleyRequestSuccess volleyRequestSuccess) {
        // The list given to the adapter is emptied and refilled in place, then the adapter is
        // notified once, so a repeated catalog reply replaces the cards rather than appending to
        // them.
        mSingleIdeaShoppingCard.clear();
        CatalogProductsResponse catalogProductsResponse = (CatalogProductsResponse) volleyRequestSuccess.response;

        // Only price, image URL, code and currency are copied into each card; a tap asks for the
        // product's page.
        for (Product pr: catalogProductsResponse.getCatalog()) {
            SingleIdeaShoppingCard card = new SingleIdeaShoppingCard();
            card.setCardPrice(pr.getProductPrice());
            card.setCardUrl(pr.getProductImageUrl());
            card.setCardCode(pr.getProductCode());
            card.setCardCurrency(pr.getProductCurrency());
            // The listener captures this product's code, so a tap requests the detail of that
            // product.
            card.setCardOnClickListener(v -> getProductDetail(pr.getProductCode()));
            mSingleIdeaShoppingCard.add(card);
        }

        mMatipayShoppingCardAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPurchaseButtonClicked(ConfirmPurchaseMatipayShoppingDialog dialog, ConfirmPurchaseMatipayShoppingDialog.DismissAction action) {
        // Both buttons only dismiss the dialog; dismissAllowingStateLoss avoids an exception if
        // the state has already been saved.
        dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onCancelButtonClicked(ConfirmPurchaseMatipayShoppingDialog dialog) {
        dialog.dismissAllowingStateLoss();
    }
}
