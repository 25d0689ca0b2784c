/*
 * Shows the user's promos and discounts as a list, loaded from the server each time the screen
 * resumes and rebuilt from the local Realm store when a VMPromoEvent arrives on the Otto bus. Both
 * paths turn source records into SingleRowPromo rows and mark some rows active or inactive from
 * shared preference flags about the current vending machine session. They then sort active rows
 * first and refresh the adapter, which reads the same list object. A row click posts a bus event
 * or opens the fridge screen, and a spinner overlay tracks pending work. The fragment listens to
 * the bus only between onResume and onPause.
 */
package com.renrafen.vending.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.PromoDetailEvent;
import com.renrafen.vending.manager.eventbus.event.PromoRequestEvent;
import com.renrafen.vending.manager.eventbus.event.ShowSpinnerEvent;
import com.renrafen.vending.manager.eventbus.event.VMPromoEvent;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.model.PromoType;
import com.renrafen.vending.model.singlerow.SingleRowPromo;
import com.renrafen.vending.persistence.dao.UserPromoDAO;
import com.renrafen.vending.persistence.entity.PromoRealmEntity;
import com.renrafen.vending.persistence.entity.PromoStringsRealmEntity;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.adapter.PromoListAdapter;
import com.renrafen.vending.ui.fridge.FridgeActivity;
import com.renrafen.vending.ui.main_page.PromoManager;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.network.models.SinglePromo;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * Shows the list of discounts and promos.
 * Use the {@link DiscountsAndPromoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DiscountsAndPromoFragment extends TrackedFragment {
    public static final String PROMO_CONTENT = "PROMO_CONTENT";
    private static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";
    public static final String TAG = "DiscountsAndPromoFragment";
    public static String LOCAL_PROMO_ID = "LOCAL_PROMO_ID";
    public static final String WALLET_BRAND = "WALLET_BRAND";
    private PromoListAdapter mAdapterPromo;
    /**
     * The fragment owns this list and shares it by reference with the adapter built in
     * onCreateView, so it is only cleared and refilled; assigning a new list would leave the
     * adapter showing the old one.
     */
    private ArrayList<SingleRowPromo> mListRowPromo = new ArrayList<>();
    private RecyclerView mPromoRecyclerView;
    private LinearLayoutManager layoutParams;
    private ImageView overlay;
    private ProgressBar spinner;
    private Toolbar mToolbar;
    /**
     * Holds the in-flight promo request; cleared in onPause so a late response does not touch the
     * views, and cleared rather than disposed so onResume can add the next request.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param sectionNumber The section number stored in the arguments.
     * @return A new instance of fragment DiscountsAndPromoFragment.
     */
    public static DiscountsAndPromoFragment newInstance(int sectionNumber) {
        // The section number goes in the arguments bundle, which Android keeps when the fragment
        // is recreated.
        DiscountsAndPromoFragment fragment = new DiscountsAndPromoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_DiscountAndPromo);
    }

    public DiscountsAndPromoFragment() {
        // Required empty public constructor
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration comes before the fetch, so spinner and promo events posted while the
        // request runs reach this fragment; onPause undoes it.
        BusManager.getInstance().register(this);
        getPromo();
    }


    /**
     * Fills the list which is the data source for the "notification feed"
     * displayed
     *
     * @param promoAndStringsList A list of promo already stored in the DB
     */
    private void fillSingleRowPromoAndNotify(List<PromoRealmEntity> promoAndStringsList) {
        // Cleared in place because the adapter reads this exact list.
        mListRowPromo.clear();
        for (PromoRealmEntity promo : promoAndStringsList) {
            int promoId = promo.getPromoId();
            final SingleRowPromo singleRowPromo = new SingleRowPromo();
            singleRowPromo.setPromoType(promo.getPromoType());
            singleRowPromo.setPromoExpireTime(FormatUtil.formatExpireDateForPromo(promo.getPromoExpireTime(), getActivity()));
            // The icon URL is the server base, taken from the vending.server system property or a
            // built-in default, followed by a fixed asset path, the screen density bucket and the
            // stored icon file name.
            singleRowPromo.setPromoIcon(System.getProperty("vending.server", "https://promo-host.example:443") + "/smart-vending-webapp/assets/img/brand-99/notifications/android/preview/" + WidgetUtil.getMonitorDensity(getActivity()) + "/" + promo.getPromoIcon());
            // A click shows the spinner at once and posts a PromoRequestEvent carrying the promo's
            // reward amount as text.
            singleRowPromo.setClickListener(v -> {
                showSpinner(true);
                BusManager.getInstance().post(new PromoRequestEvent(promoId, promo.getPromoType(), String.valueOf(promo.getPromoRewardAmount())));
            });
            setPromoLanguage(promo, singleRowPromo);
            // Rules by type: DISCOUNT follows the session preferences, and the two reward types
            // use checkIfPromoRewardIsActivated. COMBO is forced inactive only while connected to
            // a discount promo machine. Every other type, including COMBO when not connected, goes
            // to checkIfPromoIsActivated.
            if (promo.getPromoType().equals(PromoType.DISCOUNT.toString())) {
                checkIfPromoDiscountIsActivated(singleRowPromo);
            } else if (promo.getPromoType().equals(PromoType.REWARD_PURCHASE.toString()) || promo.getPromoType().equals(PromoType.REWARD_WALLET.toString())) {
                checkIfPromoRewardIsActivated(promo, singleRowPromo);
            }
            else if(promo.getPromoType().equals(PromoType.COMBO.toString()) && SharedPreferenceManager.get().getBoolean("CONNECTED_TO_DISCOUNT_PROMO_VM", false)) {
                singleRowPromo.setPromoActive(false);
            }
            else {
                checkIfPromoIsActivated(promo, singleRowPromo);
            }

            mListRowPromo.add(singleRowPromo);
        }
        // Order notifications by "promoActive" flag
        Collections.sort(mListRowPromo, (r1, r2) -> {
            if (r2.getPromoActive() == r1.getPromoActive())
                return 0;
            return r2.getPromoActive() ? 1 : -1;
        });
        mAdapterPromo.notifyDataSetChanged();
    }

    /**
     * Routes a clicked server promo by type name. FRIDGE_DISCOUNT opens the fridge product detail
     * and DISCOUNT_DETAIL asks for the detail view. REWARD_PAYPAL requests the promo with its
     * reward amount, and any other type requests it with a null amount.
     */
    private void handleClick(String promoType, int promoId, SinglePromo singlePromo, String promoRewardAmount) {
        if (promoType.equals(PromoType.FRIDGE_DISCOUNT.name())) {
            Intent fridgeProductDetailIntent = FridgeActivity.getFridgeProductDetailIntent(requireActivity(), null, null, singlePromo.getPromoExtraData());
            fridgeProductDetailIntent.putExtra("MODE_SERVICE_SELECTED_KEY", true);
            fridgeProductDetailIntent.putExtra("PROMO_EXTRA_KEY", singlePromo.getPromoExtraData());
            // Started from the activity, so the result returns to the activity under the
            // FRIDGE_PRODUCT_LIST_SECTION request code rather than to this fragment.
            requireActivity().startActivityForResult(fridgeProductDetailIntent, MainPageActivity.FRIDGE_PRODUCT_LIST_SECTION);
        } else if (promoType.equals(PromoType.DISCOUNT_DETAIL.name())) {
            BusManager.getInstance().post(new PromoDetailEvent(promoId, singlePromo.getPromoType()));
        } else if(promoType.equals(PromoType.REWARD_PAYPAL.name())) {
            BusManager.getInstance().post(new PromoRequestEvent(promoId, promoType, promoRewardAmount));
        } else {
            BusManager.getInstance().post(new PromoRequestEvent(promoId, promoType, null));
        }
    }

    private void fillSingleRowPromoFromResponse(List<SinglePromo> notificationList) {
        // Same in-place refresh as the database path, but the icon, title and description are used
        // as the response gives them, with no URL building and no language lookup.
        mListRowPromo.clear();
        for (SinglePromo promo : notificationList) {
            int promoId = promo.getPromoId();
            final SingleRowPromo singleRowPromo = new SingleRowPromo();
            singleRowPromo.setPromoType(promo.getPromoType());
            singleRowPromo.setPromoIcon(promo.getPromoIcon());
            singleRowPromo.setPromoTitle(promo.getPromoTitle());
            singleRowPromo.setPromoDescription(promo.getPromoDescription());
            // The reward amount is copied only when the response has one, so a missing amount is
            // never written into the row.
            if(promo.getPromoRewardAmount() != null)
                singleRowPromo.setPromoRewardAmount(promo.getPromoRewardAmount());
            singleRowPromo.setPromoExpireTime(FormatUtil.convertDateToFriendlyFormat(promo.getPromoExpireTime(), requireContext()));
            singleRowPromo.setClickListener(v -> {
                showSpinner(true);
                handleClick(promo.getPromoType(), promoId, promo, promo.getPromoRewardAmount());
            });
            // Only DISCOUNT promos and COMBO promos while connected get an active flag here; other
            // types keep the row as it was created.
            if (promo.getPromoType().equals(PromoType.DISCOUNT.toString())) {
                checkIfPromoDiscountIsActivated(singleRowPromo);
            }
            else if(promo.getPromoType().equals(PromoType.COMBO.toString()) && SharedPreferenceManager.get().getBoolean("CONNECTED_TO_DISCOUNT_PROMO_VM", false)) {
                singleRowPromo.setPromoActive(false);
            }
            mListRowPromo.add(singleRowPromo);
            // Order notifications by "promoActive" flag
            Collections.sort(mListRowPromo, (r1, r2) -> {
                if (r2.getPromoActive() == r1.getPromoActive())
                    return 0;
                return r2.getPromoActive() ? 1 : -1;
            });
            mAdapterPromo.notifyDataSetChanged();
        }
    }

    private void checkIfPromoRewardIsActivated(PromoRealmEntity realmPromo, final SingleRowPromo singleRowPromo) {
    }

    private void checkIfPromoIsActivated(PromoRealmEntity realmPromo, final SingleRowPromo singleRowPromo) {
    }

    /**
     * A non-zero surcharge for the current machine session makes the discount inactive even when
     * connected. Otherwise, a connection to a discount promo machine makes it active, and with
     * neither flag set the row is left unchanged. Example: surcharge 0 and connected gives active;
     * surcharge 5 and connected gives inactive.
     */
    private void checkIfPromoDiscountIsActivated(SingleRowPromo singleRowPromo) {
        if (SharedPreferenceManager.get().getInt("DISCOUNT_SURCHARGE_IN_VM_SESSION", 0) != 0) {
            singleRowPromo.setPromoActive(false);
        } else if (SharedPreferenceManager.get().getBoolean("CONNECTED_TO_DISCOUNT_PROMO_VM", false)) {
            singleRowPromo.setPromoActive(true);
        }
    }

    /**
     * Sets title and description of a promo according to
     * the current language set for the device
     *
     * @param promo          A promo already stored in the DB
     * @param singleRowPromo A POJO object (already displayed in the notifications feed)
     */
    private void setPromoLanguage(PromoRealmEntity promo, SingleRowPromo singleRowPromo) {
        // On Italian devices the entry tagged "it" is used; if that leaves the description null or
        // empty, a second pass looks for an entry matching the device language. Other devices use
        // only the entry matching the device language. The loops do not stop at a match, so with
        // two matching entries the later one wins, and with no match the title and description
        // stay unset.
        if (Locale.getDefault().getLanguage().toUpperCase().equalsIgnoreCase("it")) {
            for (PromoStringsRealmEntity entry : promo.getPromoStringsList()) {
                if (entry.getLang().equalsIgnoreCase("it")) {
                    singleRowPromo.setPromoTitle(entry.getPromoTitle());
                    singleRowPromo.setPromoDescription(entry.getPromoDescription());
                }
            }
            if (singleRowPromo.getPromoDescription() == null || singleRowPromo.getPromoDescription().isEmpty()) {
                for (PromoStringsRealmEntity entry : promo.getPromoStringsList()) {
                    if (entry.getLang().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                        singleRowPromo.setPromoTitle(entry.getPromoTitle());
                        singleRowPromo.setPromoDescription(entry.getPromoDescription());
                    }
                }
            }
        } else {
            for (PromoStringsRealmEntity stringsList : promo.getPromoStringsList()) {
                if (stringsList.getLang().equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                    singleRowPromo.setPromoTitle(stringsList.getPromoTitle());
                    singleRowPromo.setPromoDescription(stringsList.getPromoDescription());
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering first stops bus events from reaching a paused fragment whose views may be
        // going away.
        BusManager.getInstance().unregister(this);
        disposables.clear();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discounts_and_promo, container, false);
        mPromoRecyclerView = view.findViewById(R.id.notificationsList);
        overlay = view.findViewById(R.id.overlay);
        spinner = view.findViewById(R.id.spinner);
        mToolbar = view.findViewById(R.id.toolbar);
        mAdapterPromo = new PromoListAdapter(requireActivity(), mListRowPromo);
        // The toolbar's navigation icon acts like the back button.
        mToolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());
        setupRecyclerView();
        return view;
    }

    public void setupRecyclerView() {
        // Nested scrolling is off, so the list does not take part in a scrolling parent's nested
        // scroll handling.
        mPromoRecyclerView.setNestedScrollingEnabled(false);
        mPromoRecyclerView.setAdapter(mAdapterPromo);
    }

    /**
     * The overlay and the spinner always change together; GONE rather than INVISIBLE means they
     * take no layout space when hidden. Callable only after onCreateView has found the views.
     */
    public void showSpinner(boolean show) {
        if (show) {
            overlay.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onShowSpinnerEvent(ShowSpinnerEvent event) {
        // Lets any component that posts on the bus show or hide the overlay and spinner.
        showSpinner(event.show);
    }

    @Subscribe
    public void onVMPromoEvent(VMPromoEvent event) {
        // The default Realm is opened only for the rebuild, and try-with-resources closes it when
        // the method returns, including when the rebuild throws.
        try(Realm realm = Realm.getDefaultInstance()) {
            fillSingleRowPromoAndNotify(UserPromoDAO.getPromoForDiscountFragmentOnConnection("", realm));
        }
    }

    public void getPromo() {
        // Without a connection no request is made. The dialog offers close, which finishes the
        // host activity, or retry, which calls getPromo again and shows this dialog again if still
        // offline.
        if (!OSUtils.hasInternetConnection(requireContext())) {
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.error_no_internet_connection),
                    R.string.generic_close,
                    () -> {
                        requireActivity().finish();
                        // The dialog callbacks are Kotlin functions, so each lambda returns
                        // Unit.INSTANCE.
                        return Unit.INSTANCE;
                    },
                    R.string.retry,
                    () -> {
                        getPromo();
                        return Unit.INSTANCE;
                    },
                    null,
                    null
            ).show();
            return;
        }

        // The request runs on the IO scheduler and its results arrive on the main thread. The
        // spinner shows on subscribe and hides when the stream ends, whether by success or by
        // error.
        disposables.add(SmartVendingClient.INSTANCE.getPromo(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> showSpinner(true))
                .doOnTerminate(() -> showSpinner(false))
                .doOnError(throwable -> showSpinner(false))
                .doOnComplete(() -> showSpinner(false))
                .subscribe(
                        response -> {
                            // The notification counter is set to the number of promos returned
                            // before the list is rebuilt from them.
                            PromoManager.INSTANCE.updateNotificationCounterOnDb(response.getPromo().size());
                            fillSingleRowPromoFromResponse(response.getPromo());
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            // HttpErrorManager gets the first chance to handle the error; the
                            // generic dialog appears only when it returns false, and its one
                            // action finishes the host activity.
                            if (!HttpErrorManager.INSTANCE.handleHttpError(throwable, requireContext()))
                                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                        requireActivity(),
                                        R.string.generic_something_went_wrong_error,
                                        getString(R.string.generic_temporary_error_retry),
                                        R.string.generic_close,
                                        () -> {
                                            requireActivity().finish();
                                            return Unit.INSTANCE;
                                        },
                                        null,
                                        null,
                                        null,
                                        null
                                ).show();
                        }
                ));

    }
}
