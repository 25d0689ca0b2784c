/*
 * Shows the detail of one loyalty catalog item and lets the user unlock it. onCreateView binds the
 * views, reveals the upper card, then reads the item id, type and user points from the arguments
 * and fetches the item through SmartVendingClient. The response fills the card text, icon,
 * progress bar and HTML body, and wires the unlock button. For a PROMO_DISCOUNT item whose brand
 * privacy record refuses promotional communication, a consent dialog comes first; accepting it
 * saves the consent remotely and in Realm before the unlock request. Every Rx subscription goes
 * into one CompositeDisposable cleared with the view, and showOverlayCatalogItem toggles the
 * shared loading overlay throughout.
 */
package com.renrafen.vending.ui.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.model.dto.LoyaltyCatalogItemResponse;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.model.dto.UserProfile;
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel;
import com.renrafen.vending.model.type.LoyaltyCatalogItemType;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.ui.activity.SuccessAnimationActivity;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.os.UpdateProfileUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.Objects;

import kotlin.Unit;

/**
 * Needs arguments CATALOG_ITEM_ID (int), CATALOG_ITEM_TYPE (string) and USER_CATALOG_POINTS (a
 * string that must parse as an integer, or fillCatalogItemCard throws NumberFormatException).
 */
public class CatalogItemDetailFragment extends TrackedFragment {

    public static final String TAG = CatalogItemDetailFragment.class.getSimpleName();

    /**
     * Holds the fetch, consent update and unlock subscriptions so that onDestroyView can dispose
     * them and no callback touches views that no longer exist.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private WebView mCatalogItemDetailsContainer;
    private RelativeLayout mFooterCatalogItem;
    private CardView mCardDetailId;
    private ImageView mOverlayCatalogItem;
    private ProgressBar mSpinnerCatalogItem;
    private TextView mCatalogItemThreashold;
    private RelativeLayout mUnlockCatalogItemButton;
    private ImageView mStarIcon;
    private ProgressBar mStarProgress;
    private ImageView mCardDetailImage;
    private TextView mCardDetailText;
    private TextView mCardDescriptionTitle;
    private TextView mCardDescriptionText;
    private TextView mMissingPoints;
    private ImageView mProgressStarBar;
    private ConstraintLayout mProgressImageContainer;
    private ConstraintLayout mCardDetailContainer;
    private ImageView mProgressCompleteBar;
    private TextView mToolbarTitle;
    private Guideline mGuideline;
    /**
     * Null until the item response arrives; fillCatalogItemCard sets it from the server rather
     * than from the CATALOG_ITEM_TYPE argument, and the description, icon, consent check and
     * unlock request all read it.
     */
    LoyaltyCatalogItemType mCatalogItemType;
    /**
     * Text built by handleUpperCardDescription; shown on the card and sent again as the prize
     * label in the analytics event after a successful unlock.
     */
    private String mCardDesc;
    private int mUpdatePrivacyAndTermsId;
    /**
     * Pending user-level consent: built by updatePromo, sent by updateUserPrivacy and written to
     * the local store only after the server accepts it.
     */
    private UserPrivacyAndTermsModel mUserPrivacyAndTermsModelTmp;
    /**
     * Pending wallet-level consent, the counterpart of the user model for brands other than "99".
     */
    private WalletPrivacyAndTermsModel mWalletPrivacyAndTermsModelTmp;
    /**
     * Kept as a string and parsed with Integer.valueOf wherever it is needed, so a null or
     * non-numeric value fails only once the item response is processed.
     */
    private String mUserCatalogPoints;
    /**
     * Point threshold from the response; parsed for the progress maximum, the missing-points sum,
     * the completed progress and the analytics event.
     */
    private String threashold;

    /**
     * Encoding and MIME type passed to WebView.loadDataWithBaseURL for the item's HTML body.
     */
    private static final String ENCODING = "utf-8";
    private static final String MIME_TYPE = "text/html";
    /**
     * Fragment tag used to check for an existing error dialog, so repeated failures show at most
     * one dialog at a time.
     */
    private static final String UNLOCK_CATALOG_ITEM_ERROR_TAG = "UNLOCK_CATALOG_ITEM_ERROR_TAG";

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_CatalogItemDetailFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is limited to the resumed state by the matching unregister in onPause, so
        // bus events reach this fragment only while it is in the foreground.
        BusManager.getInstance().register(this);
        // Logged on every resume, so returning to this screen logs the view again.
        AnalyticsManager.getInstance(requireContext()).trackLoyaltyPrizeDetail(requireActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // clear() rather than dispose() keeps the container usable, so a recreated view can add
        // new subscriptions to the same field.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_catalog_item_details, container, false);

        mCatalogItemDetailsContainer = v.findViewById(R.id.catalogItemDetailsContainer);
        mFooterCatalogItem = v.findViewById(R.id.footerCatalogItem);
        mCardDetailId = v.findViewById(R.id.cardDetailId);
        mOverlayCatalogItem = v.findViewById(R.id.overlayCatalogItem);
        mSpinnerCatalogItem = v.findViewById(R.id.spinnerCatalogItem);
        mCatalogItemThreashold = v.findViewById(R.id.catalog_item_threashold);
        mUnlockCatalogItemButton = v.findViewById(R.id.unlock_catalog_item_button);
        mStarIcon = v.findViewById(R.id.point_icon);
        mStarProgress = v.findViewById(R.id.starProgress);
        mCardDetailImage = v.findViewById(R.id.cardDetailImage);
        mCardDetailText = v.findViewById(R.id.cardDetailText);
        mCardDescriptionTitle = v.findViewById(R.id.cardDescriptionTitle);
        mCardDescriptionText = v.findViewById(R.id.cardDescriptionText);
        mMissingPoints = v.findViewById(R.id.catalog_item_threashold3);
        mProgressStarBar = v.findViewById(R.id.point_icon3);
        mProgressImageContainer = v.findViewById(R.id.progressImageContainer);
        mCardDetailContainer = v.findViewById(R.id.cardDescriptionContainer);
        mProgressCompleteBar = v.findViewById(R.id.complete_icon);
        mToolbarTitle = v.findViewById(R.id.toolbarTitle_txt);
        mGuideline = v.findViewById(R.id.guideline);
        // Both calls need the view fields bound just above; getDetailsData also needs the overlay
        // views, because it shows the overlay at once.
        handleUpperCard();
        getDetailsData();

        return v;
    }

    /**
     * Reveals the parts of the card that need no data; the details container, footer, star icon
     * and card itself stay hidden until fillCatalogItemCard runs.
     */
    private void handleUpperCard() {
        mStarProgress.setVisibility(View.VISIBLE);
        mCardDetailImage.setVisibility(View.VISIBLE);
        mCardDetailText.setVisibility(View.VISIBLE);
        mCardDescriptionTitle.setVisibility(View.VISIBLE);
        mCardDescriptionText.setVisibility(View.VISIBLE);
        mProgressImageContainer.setVisibility(View.VISIBLE);
        mCardDetailContainer.setVisibility(View.VISIBLE);
        mMissingPoints.setVisibility(View.VISIBLE);
        mProgressStarBar.setVisibility(View.VISIBLE);
        mToolbarTitle.setVisibility(View.VISIBLE);
    }

    private void getDetailsData() {
        // The overlay goes up before any network check, so it shows even while the offline dialog
        // is open.
        showOverlayCatalogItem(true);

        // requireArguments throws if the fragment has no arguments, which is what lets the
        // following getArguments calls go unchecked; getInt gives 0 when the key is absent.
        int catalogItemId = requireArguments().getInt("CATALOG_ITEM_ID");
        String catalogItemType = getArguments().getString("CATALOG_ITEM_TYPE");
        mUserCatalogPoints = getArguments().getString("USER_CATALOG_POINTS");
        callGetCatalogItem(Integer.toString(catalogItemId), catalogItemType);
    }

    private void callGetCatalogItem(String catalogItemId, String catalogItemType) {
        // With no connection no request is made; the full-screen dialog's retry callback calls
        // this method again with the same id and type, repeating the check. It returns
        // Unit.INSTANCE because the dialog takes a Kotlin function.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        callGetCatalogItem(catalogItemId, catalogItemType);
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null
            );
            return;
        }
        // The request runs on the io scheduler and results come back on the main thread; every
        // outcome hides the overlay, repeated hides are harmless, and a failed fetch shows no
        // message.
        disposables.add(
                SmartVendingClient.INSTANCE.getLoyaltyCatalogItem(
                                requireContext(), catalogItemId, catalogItemType)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> showOverlayCatalogItem(true))
                        .doOnTerminate(() -> showOverlayCatalogItem(false))
                        .doOnError(e -> showOverlayCatalogItem(false))
                        .subscribe(response -> {
                            showOverlayCatalogItem(false);
                            fillCatalogItemCard(response);
                        }, e -> showOverlayCatalogItem(false))
        );
    }

    /**
     * Runs when the user accepts the promotional consent dialog built in fillCatalogItemCard.
     * requireNonNull throws if there is no current wallet brand.
     */
    public void promoLoyaltyAcceptedEvent() {
        showOverlayCatalogItem(true);
        String brand = Objects.requireNonNull(UserWalletDAO.getCurrentWalletBrand());
        // Brand "99" updates the user-level privacy record; any other brand updates the privacy
        // record of that wallet brand.
        if (!brand.equals("99")) {
            updateWalletPromo(brand);
        } else {
            updatePromo();
        }
    }

    /**
     * Copies the current app-level consent flags, forces promotional communication to true and
     * sends the result with the user's id. The Realm is closed when the block ends, which is safe
     * because callPrivacyAndTermsUpdate only starts an asynchronous request and keeps no Realm
     * objects.
     */
    private void updatePromo(){
        try (Realm backgroundThreadRealm = Realm.getDefaultInstance()) {
            UserRealmEntity userResponse = UserDAO.getUser(backgroundThreadRealm);
            PrivacyAndTermsRealmEntity currentPrivacy = PrivacyAndTermsDAO.getAppPrivacyAndTerms(backgroundThreadRealm);
            mUserPrivacyAndTermsModelTmp = new UserPrivacyAndTermsModel();
            mUserPrivacyAndTermsModelTmp.setLegalContentAccepted(currentPrivacy.getLegalContentAccepted());
            mUserPrivacyAndTermsModelTmp.setPersonalDataTransfer(currentPrivacy.getPersonalDataTransfer());
            mUserPrivacyAndTermsModelTmp.setPromotionalCommunication(true);
            mUserPrivacyAndTermsModelTmp.setPersonalDataElaboration(currentPrivacy.getPersonalDataElaboration());
            callPrivacyAndTermsUpdate(userResponse.getUserId());

        } catch (UserNotFoundException e) {
            // A missing user is only printed; no update or unlock request follows.
            e.printStackTrace();
        }
    }

    /**
     * userId is parsed with Integer.valueOf, so a non-numeric id throws NumberFormatException
     * before any request.
     */
    private void callPrivacyAndTermsUpdate(String userId){
        if (OSUtils.hasInternetConnection(requireActivity())) {
            UserProfile userUpdate = new UserProfile();
            userUpdate.setUserPrivacy(mUserPrivacyAndTermsModelTmp);
            userUpdate.setUserId(Integer.valueOf(userId));
            updateUserPrivacy(userUpdate);
        } else {
            // Offline: the overlay is hidden and a notice shown, with no retry; the user has to
            // tap unlock again.
            showOverlayCatalogItem(false);
            AlertDialogManager.INSTANCE.showNewAlertDialog(
                    requireActivity(),
                    new Alert.FullscreenWithMessage(
                            R.string.notice_dialog_title,
                            getString(R.string.error_no_internet_connection),
                            R.string.generic_close,
                            null,
                            null,
                            null,
                            null
                    ),
                    null
            );
        }
    }

    /**
     * Builds the edit payload from the profile and sends it with the stored OAuth access token. On
     * success the consent is saved locally first, then unlockCatalogItem starts the separate
     * unlock request, so the unlock is attempted only after consent is stored.
     */
    private void updateUserPrivacy(UserProfile userPrivacy) {
        disposables.add(
                SmartVendingClient.INSTANCE.updateProfileForEditing(
                                requireContext(),
                                UpdateProfileUtil.INSTANCE.generateProfileFromUser(userPrivacy),
                                UserDAO.getOAuthTokens().get("accessToken")
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {})
                        .doOnTerminate(() -> showOverlayCatalogItem(false) )
                        .doOnError(e -> showOverlayCatalogItem(false))
                        .subscribe(response -> {
                            // salviamo il nuovo stato del consenso nel db
                            PrivacyAndTermsDAO.updateUserPrivacy(mUserPrivacyAndTermsModelTmp, getActivity());
                            unlockCatalogItem();
                        }, e -> {
                            showOverlayCatalogItem(false);
                            // The tag lookup keeps a second failure from stacking another error
                            // dialog over the first.
                            if (getFragmentManager().findFragmentByTag(UNLOCK_CATALOG_ITEM_ERROR_TAG) == null) {
                                ErrorDialog
                                        .newInstance(getString(R.string.unlock_catalog_item_error_message), getString(R.string.unlock_catalog_item_error_title))
                                        .show(getFragmentManager(), UNLOCK_CATALOG_ITEM_ERROR_TAG);
                            }
                        })
        );
    }

    /**
     * Reads the privacy record of the given brand, copies its flags including the non-profiling
     * promotional one, forces promotional communication to true, then sends it.
     */
    private void updateWalletPromo(String currentWalletBrand){
        try (Realm backgroundRealm = Realm.getDefaultInstance()) {
            PrivacyAndTermsRealmEntity currentPrivacy = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(currentWalletBrand, backgroundRealm);
            mWalletPrivacyAndTermsModelTmp = new WalletPrivacyAndTermsModel();
            mWalletPrivacyAndTermsModelTmp.setLegalContentAccepted(currentPrivacy.getLegalContentAccepted());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataTransfer(currentPrivacy.getPersonalDataTransfer());
            mWalletPrivacyAndTermsModelTmp.setPromotionalNoProfilingCommunication(currentPrivacy.getPromotionalNoProfilingCommunication());
            mWalletPrivacyAndTermsModelTmp.setPromotionalCommunication(true);
            mWalletPrivacyAndTermsModelTmp.setPersonalDataElaboration(currentPrivacy.getPersonalDataElaboration());
            callWalletPrivacyAndTermsUpdate(currentWalletBrand);
        }
    }

    private void callWalletPrivacyAndTermsUpdate(String brandString) {
        if (OSUtils.hasInternetConnection(requireActivity())){
            updateWalletPrivacy(mWalletPrivacyAndTermsModelTmp, null);
        } else {
            // Offline: the overlay is hidden and a notice shown, with no retry, as in
            // callPrivacyAndTermsUpdate.
            showOverlayCatalogItem(false);
            AlertDialogManager.INSTANCE.showNewAlertDialog(
                    requireActivity(),
                    new Alert.FullscreenWithMessage(
                            R.string.notice_dialog_title,
                            getString(R.string.error_no_internet_connection),
                            R.string.generic_close,
                            null,
                            null,
                            null,
                            null
                    ),
                    null
            );
        }
    }

    /**
     * A completion-only call (the success handler takes no value). On success the consent is
     * stored under the brand of the current wallet, read from a fresh Realm, and then the unlock
     * request starts.
     */
    private void updateWalletPrivacy(WalletPrivacyAndTermsModel walletPrivacy, String walletId) {
        disposables.add(
                SmartVendingClient.INSTANCE.updateWalletPrivacy(requireContext(), walletPrivacy, walletId, null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> showOverlayCatalogItem(true))
                        .doOnTerminate(() -> showOverlayCatalogItem(false))
                        .subscribe(() -> {
                            // update Realm
                            try (Realm r = Realm.getDefaultInstance()) {
                                PrivacyAndTermsDAO.updateWalletPrivacyByBrand(walletPrivacy, UserWalletDAO.getCurrentWallet(r).getWalletBrand());
                                unlockCatalogItem();
                            }

                        }, e -> {
                            showOverlayCatalogItem(false);
                            if (getFragmentManager().findFragmentByTag(UNLOCK_CATALOG_ITEM_ERROR_TAG) == null) {
                                ErrorDialog
                                        .newInstance(getString(R.string.unlock_catalog_item_error_message), getString(R.string.unlock_catalog_item_error_title))
                                        .show(getFragmentManager(), UNLOCK_CATALOG_ITEM_ERROR_TAG);
                            }
                        })
        );
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay and spinner in the layout, so toggling them
     * never moves the other views.
     */
    private void showOverlayCatalogItem(boolean show) {
        if (show) {
            mOverlayCatalogItem.setVisibility(View.VISIBLE);
            mSpinnerCatalogItem.setVisibility(View.VISIBLE);
        } else {
            mOverlayCatalogItem.setVisibility(View.INVISIBLE);
            mSpinnerCatalogItem.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the card from the response and decides whether unlocking is possible. It also sets
     * mCatalogItemType, which handleUpperCardDescription and handleUpperCardIcon read, so those
     * calls must stay after that assignment.
     */
    private void fillCatalogItemCard(LoyaltyCatalogItemResponse catalogItem) {
        mCatalogItemDetailsContainer.setVisibility(View.VISIBLE);
        mFooterCatalogItem.setVisibility(View.VISIBLE);
        mStarIcon.setVisibility(View.VISIBLE);

        // if catalogItem.type is ONE_SHOT_GIFT or PROMO_DISCOUNT determine it from the response
        mCatalogItemType = catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemType();

        threashold = catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemPointThreshold();
        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current maximum; points above the threshold are clamped to it.
        mStarProgress.setMax(Integer.parseInt(threashold));
        mStarProgress.setProgress(Integer.valueOf(mUserCatalogPoints));

        mCardDesc = handleUpperCardDescription(catalogItem);
        handleUpperCardIcon(catalogItem);

        // Example: threshold "100" and user points "60" give 40 missing points; points above the
        // threshold give a negative number, which is displayed as it is.
        int missingPoints = Integer.valueOf(threashold) - Integer.valueOf(mUserCatalogPoints);


        mCatalogItemThreashold.setText(threashold);
        mMissingPoints.setText(String.valueOf(missingPoints));

        // The server's unlockable flag, not the points sum, decides whether the button does
        // anything; the button stays visible either way.
        if (catalogItem.getLoyaltyCatalogItem().isLoyaltyCatalogItemUnlockable()) {
            // Fills the bar to the threshold, whatever the user's actual points are.
            progressComplete(Integer.valueOf(threashold));
            mUnlockCatalogItemButton.setVisibility(View.VISIBLE);
            mUnlockCatalogItemButton.setEnabled(true);
            mUnlockCatalogItemButton.setOnClickListener(view -> {
                // controlla se l'utente ha autorizzato l'invio delle promo e in caso mostra il modale di richiesta autorizzazione
                try (Realm backgroundThreadRealm = Realm.getDefaultInstance()) {
                    // A Realm is opened per click to read the current brand's privacy record. Only
                    // a PROMO_DISCOUNT item with a record whose promotional flag is false asks for
                    // consent; a missing record or any other item type unlocks directly.
                    PrivacyAndTermsRealmEntity privacyAndTerms = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(UserWalletDAO.getCurrentWalletBrand(), backgroundThreadRealm);
                    if (privacyAndTerms != null && !privacyAndTerms.getPromotionalCommunication() && mCatalogItemType.equals(LoyaltyCatalogItemType.PROMO_DISCOUNT)) {
                        AlertDialogManager.INSTANCE.showAdvDialog(getActivity(),
                                R.string.promo_auth_loyalty_title,
                                R.string.promo_auth_loyalty_message,
                                R.string.acceptButton,
                                (dialog, which) -> promoLoyaltyAcceptedEvent(),
                                R.string.promo_auth_loyalty_ko,
                                (dialog, which) -> {
                                },
                                null,
                                false);
                    } else {
                        unlockCatalogItem();
                    }
                }
            });
        } else {
            // Not unlockable: the button stays visible but disabled, and the listener is removed
            // so an earlier listener cannot fire.
            mUnlockCatalogItemButton.setVisibility(View.VISIBLE);
            mUnlockCatalogItemButton.setEnabled(false);
            mUnlockCatalogItemButton.setOnClickListener(null);
        }

        mCardDetailId.setVisibility(View.VISIBLE);

        mCardDescriptionText.setText(catalogItem.getLoyaltyCatalogItemDetailMessage());

        // The asset folder is the base URL, so relative references in the item HTML resolve
        // against the app's dialog_web assets; the history URL is null.
        mCatalogItemDetailsContainer.loadDataWithBaseURL("file:///android_asset/dialog_web/", catalogItem.getLoyaltyCatalogItemHtml(), MIME_TYPE, ENCODING, null);
    }

    /**
     * Checks the connection with OSUtils, then callUnlockCatalogItem checks again with
     * NetworkConnectionMonitor. The item id is read again from the arguments, while the type is
     * the name of the enum taken from the response.
     */
    private void unlockCatalogItem() {
        if (!OSUtils.hasInternetConnection(requireActivity())) {
            AlertDialogManager.INSTANCE.showNewAlertDialog(
                    requireActivity(),
                    new Alert.FullscreenWithMessage(
                            R.string.notice_dialog_title,
                            getString(R.string.error_no_internet_connection),
                            R.string.generic_close,
                            null,
                            null,
                            null,
                            null
                    ),
                    null
            );
        } else {
            showOverlayCatalogItem(true);
            String catalogItemId = Integer.toString(getArguments().getInt("CATALOG_ITEM_ID"));
            callUnlockCatalogItem(catalogItemId, mCatalogItemType.name());
        }
    }

    private void callUnlockCatalogItem(String catalogItemId, String catalogItemType) {
        // Offline: the retry callback calls this method again with the same id and type, repeating
        // the connection check before any request.
        if (!NetworkConnectionMonitor.Network.isConnected()) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    () -> {
                        callUnlockCatalogItem(catalogItemId, catalogItemType);
                        return Unit.INSTANCE;
                    },
                    null,
                    null,
                    null,
                    null
            );
            return;
        }

        // On success it logs the collected prize with the id, description, current brand and
        // threshold, then opens the success animation through the activity's
        // startActivityForResult with request code 0, passing on the original CATALOG_ITEM_TYPE
        // argument.
        disposables.add(
                SmartVendingClient.INSTANCE.unlockCatalogItem(requireContext(), catalogItemId, catalogItemType)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> showOverlayCatalogItem(true))
                        .doOnTerminate(() -> showOverlayCatalogItem(false))
                        .doOnError(e -> showOverlayCatalogItem(false))
                        .subscribe(() -> {
                            showOverlayCatalogItem(false);
                            Intent intent = new Intent(getActivity(), SuccessAnimationActivity.class);
                            AnalyticsManager.getInstance(requireContext()).logLoyaltyPrizeCollected(
                                    String.valueOf(requireArguments().getInt("CATALOG_ITEM_ID")),
                                    mCardDesc,
                                    UserWalletDAO.getCurrentWalletBrand(),
                                    Integer.parseInt(threashold)
                            );
                            intent.putExtra("CATALOG_ITEM_TYPE", requireArguments().getString("CATALOG_ITEM_TYPE"));
                            requireActivity().startActivityForResult(intent, 0);
                        }, e -> {
                            showOverlayCatalogItem(false);
                            // Same single-dialog guard as in the privacy updates; the button stays
                            // enabled, so the user can try again.
                            if (getFragmentManager().findFragmentByTag(UNLOCK_CATALOG_ITEM_ERROR_TAG) == null) {
                                ErrorDialog
                                        .newInstance(getString(R.string.unlock_catalog_item_error_message), getString(R.string.unlock_catalog_item_error_title))
                                        .show(getFragmentManager(), UNLOCK_CATALOG_ITEM_ERROR_TAG);
                            }
                        })
        );
    }

    /**
     * Builds the upper-card text, puts it in mCardDetailText and returns it for analytics. Any
     * item type other than the two handled, or an unknown one-shot VM type, leaves the text empty.
     */
    private String handleUpperCardDescription(LoyaltyCatalogItemResponse catalogItem) {
        // Computed up front for every item, though only the PROMO_DISCOUNT text uses it.
        String catalogItemDiscountVMType = FormatUtil.getCatalogItemMessageByType(catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemDiscountVMType(), getContext());
        int oneShotVmType = catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemOneShotVmType();
        String cardDesc = "";
        if (mCatalogItemType.equals(LoyaltyCatalogItemType.PROMO_DISCOUNT)) {
            // The percent sign comes from replacing "|" after formatting, so it never passes
            // through String.format as a format specifier.
            cardDesc = String
                    .format(getString(R.string.loyalty_upper_card_desc), catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemDiscount(), catalogItemDiscountVMType)
                    .replace("|", "%");
        } else if (mCatalogItemType.equals(LoyaltyCatalogItemType.ONE_SHOT_GIFT)) {
            // The warm gift number is both the count in the text and the quantity that picks the
            // plural form; for example 1 picks the singular of loyalty_name_one_shot_hot when the
            // VM type is 1.
            int warmGiftQuantity = catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemWarmGiftNum();
            if (oneShotVmType == 1) {
                cardDesc = String.format(getString(R.string.loyalty_upper_card_desc_free),
                        catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemWarmGiftNum(),
                        getResources().getQuantityString(R.plurals.loyalty_name_one_shot_hot, warmGiftQuantity, warmGiftQuantity)
                );
            } else if (oneShotVmType == 2) {
                cardDesc = String.format(getString(R.string.loyalty_upper_card_desc_free),
                        catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemWarmGiftNum(),
                        getResources().getQuantityString(R.plurals.loyalty_name_one_shot_cold, warmGiftQuantity, warmGiftQuantity)
                );
            } else if (oneShotVmType == 3) {
                // VM type 3 uses a plain string instead of a plural, so the snack name does not
                // change with the quantity.
                cardDesc = String.format(getString(R.string.loyalty_upper_card_desc_free),
                        catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemWarmGiftNum(),
                        getString(R.string.loyalty_name_one_shot_snack)
                );
            } else if (oneShotVmType == 4) {
                cardDesc = String.format(getString(R.string.loyalty_upper_card_desc_free),
                        catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemWarmGiftNum(),
                        getResources().getQuantityString(R.plurals.loyalty_name_one_shot_mixed, warmGiftQuantity, warmGiftQuantity)
                );
            } else if (oneShotVmType == 5) {
                cardDesc = String.format(getString(R.string.loyalty_upper_card_desc_free),
                        catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemWarmGiftNum(),
                        getResources().getQuantityString(R.plurals.loyalty_name_one_shot_nofood, warmGiftQuantity, warmGiftQuantity)
                );
            }
        }
        mCardDetailText.setText(cardDesc);
        return cardDesc;
    }

    /**
     * Both item types map VM types 1 to 5 onto the same five icons; any other value leaves the
     * image as set in the layout.
     */
    private void handleUpperCardIcon(LoyaltyCatalogItemResponse catalogItem) {
        if (mCatalogItemType.equals(LoyaltyCatalogItemType.PROMO_DISCOUNT)) {
            int type = catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemDiscountVMType();
            if (type == 1) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_coffee_big_icon));
            } else if (type == 2) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_cold_big_icon));
            }
            else if (type == 3) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_snack_big_icon));
            }
            else if (type == 4) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_mix_big_icon));
            }
            else if (type == 5) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_nofood_big_icon));
            }
        } else if (mCatalogItemType.equals(LoyaltyCatalogItemType.ONE_SHOT_GIFT)) {
            int oneShotVmType = catalogItem.getLoyaltyCatalogItem().getLoyaltyCatalogItemOneShotVmType();
            if (oneShotVmType == 1) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_coffee_big_icon));
            } else if (oneShotVmType == 2) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_cold_big_icon));
            }
            else if (oneShotVmType == 3) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_snack_big_icon));
            }
            else if (oneShotVmType == 4) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_mix_big_icon));
            }
            else if (oneShotVmType == 5) {
                mCardDetailImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.arg_nofood_big_icon));
            }
        }
    }

    /**
     * With the maximum equal to the threshold, setting the progress to the threshold fills the
     * bar. The SRC_IN filter tints it green, the complete icon appears, and the guideline moves to
     * 1.0, the far edge of its parent.
     */
    private void progressComplete(int progress) {
        mStarProgress.setProgress(progress);
        mStarProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.green_success), PorterDuff.Mode.SRC_IN);
        mProgressCompleteBar.setVisibility(View.VISIBLE);
        mGuideline.setGuidelinePercent(1.0f);
    }
}
