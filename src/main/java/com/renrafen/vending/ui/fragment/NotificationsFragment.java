/*
 * Shows a list of notifications fetched from the server in pages of 10 and renders them through
 * NotificationListAdapter as priority rows, ordinary rows and section headers. onCreateView wires
 * the views and adapter, onResume starts a fetch (optionally after a transaction recovery call)
 * and registers with the bus, and onPause unregisters, so bus events reach it only while resumed.
 * Fetch results go through fillView, older pages arrive as bus events and are appended, and row
 * clicks are dispatched by notification type to promo, OTP, survey, web popup or detail screens.
 * Results from the detail screen come back through onActivityResult, which patches and regroups
 * the list locally. List changes mutate the shared mListRowNotification in place and then notify
 * the adapter.
 */
package com.renrafen.vending.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.HttpErrorManager;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.bluetooth.VmModeManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.PullToRefreshNotificationEvent;
import com.renrafen.vending.manager.eventbus.event.SendStatusIdHttpError;
import com.renrafen.vending.manager.eventbus.event.SetOverlayOnRecyclerView;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.network.http.errors.ErrorCodes;
import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;
import com.renrafen.vending.manager.preferences.SharedPreferenceManager;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.model.ReceiptItem;
import com.renrafen.vending.model.TypeListNotificationDirection;
import com.renrafen.vending.model.VmMode;
import com.renrafen.vending.model.dto.NotificationElement;
import com.renrafen.vending.model.dto.NotificationsResponse;
import com.renrafen.vending.model.dto.TransactionEntity;
import com.renrafen.vending.model.dto.WalletNotificationModel;
import com.renrafen.vending.model.singlerow.BaseSingleRowNotification;
import com.renrafen.vending.model.singlerow.NotificationDetail;
import com.renrafen.vending.model.singlerow.NotificationHeaderModel;
import com.renrafen.vending.model.singlerow.SingleRowNotification;
import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.dao.NotificationsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;
import com.renrafen.vending.persistence.entity.NotificationRealmEntity;
import com.renrafen.vending.persistence.entity.VmScannedRealmEntity;
import com.renrafen.vending.persistence.realm.RealmManager;
import com.renrafen.vending.ui.activity.MainPageActivity;
import com.renrafen.vending.ui.adapter.NotificationListAdapter;
import com.renrafen.vending.ui.connection.ConnectionActivity;
import com.renrafen.vending.ui.connection.vm_connection.model.ReceiptModel;
import com.renrafen.vending.ui.new_promo_page.utils.PromoUtils;
import com.renrafen.vending.ui.notificationDetail.NewNotificationDetailActivity;
import com.renrafen.vending.ui.notificationDetail.utils.NotificationManager;
import com.renrafen.vending.ui.otp_foodstamps.OtpActivity;
import com.renrafen.vending.ui.survey.SurveyBottomSheet;
import com.renrafen.vending.ui.survey.model.SurveyUtils;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.custom.BaseLoadingListener;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.PromoRefusedDialog;
import com.renrafen.vending.ui.widget.recyclerview.RecyclerViewEmptySupport;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.SortingUtil;
import com.renrafen.vending.util.UtilityExtensionKt;
import com.renrafen.vending.util.ViewUtil;
import com.renrafen.vending.util.VmUtil;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.network.models.PurchaseListResponse;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import kotlin.Unit;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements the swipe-refresh listener itself, so a pull gesture on mSwipeRefreshLayout calls
 * onRefresh; screen tracking comes from TrackedFragment through getScreenName.
 */
public class NotificationsFragment extends TrackedFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "NotificationsFragment";
    /**
     * Request code passed to startActivityForResult for the detail screen and matched in
     * onActivityResult; the OTP screen uses 14 instead, and the two must stay distinct for the
     * result branches to work.
     */
    public static final int FROM_NOTIFICATION_DETAIL = 13;
    /**
     * Intent extra keys shared with the detail screen: the id key is read back from its result
     * data and sent for offline rows, the object key carries a NotificationDetail, and the type
     * key carries the type string.
     */
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static String NOTIFICATION_OBJ = "NOTIFICATION_OBJ";
    public static String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

    /**
     * Holds the most recently created paging listener; removeOnScrollListener can only detach the
     * instance stored here, so an older listener must be removed before setLastItemScrollListener
     * overwrites the field.
     */
    private RecyclerView.OnScrollListener onLastItemScrollListener;
    /**
     * Set in onAttach only when the host implements BaseLoadingListener and cleared in onDetach,
     * so every use checks for null before toggling the loading state.
     */
    private BaseLoadingListener listener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NotificationListAdapter mAdapterNotifications;
    private ProgressBar mSpinner;
    /**
     * Source of the start id for fetches: when null or empty a fetch starts from no id, otherwise
     * from the first element's id; onResume and refreshIfConnected clear it.
     */
    private List<NotificationElement> mNotificationList;
    /**
     * Rows given to the adapter, header models mixed with SingleRowNotification rows, so readers
     * check instanceof before casting. It is changed with clear and addAll and never reassigned,
     * so it stays the instance the adapter was built with.
     */
    private ArrayList<BaseSingleRowNotification> mListRowNotification = new ArrayList<>();
    private RecyclerViewEmptySupport mNotificationRecyclerView;
    /**
     * One-shot skip for onResume: onActivityResult sets it false after the detail screen so the
     * list patched by localUpdateList is not replaced by a fetch, and onResume consumes the skip
     * by setting it back to true.
     */
    private boolean isNotificationListToUpdate = true;
    /**
     * The vertical LinearLayoutManager, read by both scroll listeners for the first and last
     * completely visible positions.
     */
    private LinearLayoutManager layoutParams;
    private ProgressBar mProgressBarInteractive;
    private Toolbar toolbar;
    private View spinnerContainer;
    private ConstraintLayout mInternetErrorLayout;
    private LottieAnimationView mInternetErrorImage;
    private TextView mNotificationtextUtil;
    /**
     * Gate for the back callback and the toolbar arrow; cleared while a fetch or a row click is
     * being handled and set again when it ends.
     */
    public boolean backEnabled = false;
    /**
     * Time of the last accepted back action, shared by the back callback and the toolbar arrow so
     * a second tap within 1000 ms is ignored by both.
     */
    private long mLastClickTime = 0;

    /**
     * Collects the Rx subscriptions created by fetches.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Runs the recovery call that sendNotificationRequest and purchase-list clicks wait on before
     * fetching or opening the detail screen.
     */
    private final RecoveryTransactionManager recoveryTransactionManager = new RecoveryTransactionManager();
    private Context context;
    private SurveyBottomSheet surveyBottomSheet;

    /**
     * Injected from outside this class; PROMO clicks store the clicked promo id in it before
     * navigating to the promo details screen.
     */
    @Inject
    PromoUtils promoUtils;

    /**
     * Argument key written by newInstance.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Creates the fragment with its section number stored in the arguments bundle.
     */
    public static NotificationsFragment newInstance(int sectionNumber) {
        NotificationsFragment fragment = new NotificationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers the back handler with this fragment as lifecycle owner, so the dispatcher calls it
     * only while the fragment is started and drops it when the fragment is destroyed. The callback
     * is created enabled, so it consumes back presses even when backEnabled is false, and in that
     * case nothing happens.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backEnabled) {
                    // Debounce of 1000 ms: after an accepted press at 5000 ms elapsed, a press at
                    // 5600 ms is ignored (600 < 1000) and one at 6100 ms pops the back stack.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Uses getView(), so this relies on the fragment's view still existing when
                    // back is pressed.
                    NavController nc = Navigation.findNavController(getView());
                    nc.popBackStack();
                }
            }
        });

        // The host is kept as loading listener only if it implements the interface; otherwise the
        // field stays null and loading toggles are skipped.
        if (context instanceof BaseLoadingListener) {
            listener = (BaseLoadingListener) context;
        }
    }

    /**
     * Drops the host reference so later Rx callbacks, which check for null, stop toggling loading
     * on a detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Runs on every return to the screen: logs the visit, fetches with recovery unless a skip was
     * requested, clears one-time auto-accept flags, and only then registers for bus events.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Counts a visit on each resume, including returns from the detail and OTP screens.
        AnalyticsManager.getInstance(requireContext()).trackNotifications(requireActivity());

        // When the skip flag is set the locally patched list is kept and the flag is reset, so
        // only a single resume is skipped.
        if (isNotificationListToUpdate) {
            sendNotificationRequest(true);
        } else {
            isNotificationListToUpdate = true;
        }

        // reset the "just auto accepted" flag on the non-priority rows
        for (int i = 0; i < mListRowNotification.size(); i++) {
            BaseSingleRowNotification notification = mListRowNotification.get(i);
            if (notification instanceof SingleRowNotification) {
                SingleRowNotification singleRowNotification = (SingleRowNotification) notification;
                // Priority rows keep the flag; only ordinary rows are reset here, after the fetch
                // above has already been started.
                if (!singleRowNotification.isPriority() && singleRowNotification.isJustAutoAccepted()) {
                    singleRowNotification.setJustAutoAccepted(false);
                }
            }
        }
        // Redraws all rows so adapter bindings pick up the cleared flags.
        mAdapterNotifications.notifyDataSetChanged();

        // Registration here and unregistration in onPause keep bus deliveries limited to the
        // resumed state; the two calls must stay paired.
        BusManager.getInstance().register(this);

        // Cleared after the fetch call above, so the following fetch starts from no id.
        if (mNotificationList != null)
            mNotificationList.clear();
    }

    /**
     * Unregisters before super.onPause, so no bus event is handled once pausing begins.
     */
    @Override
    public void onPause() {
        BusManager.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Inflates the layout, stores the context that getNotifications checks, binds views, and
     * creates the adapter before setupRecyclerView attaches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        // getNotifications only runs once this is set, so fetch calls made before the view exists
        // do nothing.
        context = requireContext();

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        mNotificationRecyclerView = (RecyclerViewEmptySupport) rootView.findViewById(R.id.notificationsList);
        mNotificationRecyclerView.setEmptyView(rootView.findViewById(R.id.list_empty));
        // Declares that adapter updates do not change the RecyclerView's own size, so it can skip
        // re-measuring itself on each list change.
        mNotificationRecyclerView.setHasFixedSize(true);

        mProgressBarInteractive = rootView.findViewById(R.id.spinner);

        toolbar = rootView.findViewById(R.id.toolbar);
        spinnerContainer = rootView.findViewById(R.id.spinnerContainer);
        mInternetErrorLayout = rootView.findViewById(R.id.no_connection_layout);
        mInternetErrorImage = rootView.findViewById(R.id.alert_no_connection);
        mNotificationtextUtil = rootView.findViewById(R.id.notification_text);
        mSpinner = rootView.findViewById(R.id.progressBar);


        // Same backEnabled gate and 1000 ms debounce as the back callback. Inside MainPageActivity
        // it pops the navigation stack and shows the bottom bar again; other hosts get the
        // activity's own back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backEnabled)
                    return;

                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MainPageActivity) {
                    NavController nc = Navigation.findNavController(getView());
                    nc.popBackStack();
                    MainPageActivity pageActivity = (MainPageActivity) activity;
                    pageActivity.showBottomBarAfterNotifications();
                } else {
                    requireActivity().onBackPressed();
                }
            }
        });

        // Register the http manager
        HttpManager.getInstance().registerHttpManager(requireActivity());

        // Set up the layouts for the elements
        mAdapterNotifications = new NotificationListAdapter(getActivity(), mListRowNotification);
        setupRecyclerView();

        return rootView;
    }

    /**
     * Screen name reported by TrackedFragment, read from string resources.
     */
    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_NotificationsFragment);
    }

    /**
     * Shows or hides the overlay spinner over the list; the null check covers calls made before
     * onCreateView has bound the container.
     */
    private void handleOverlayLoadingOnRecyclerView(boolean show) {
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A pull gesture re-arms the paging listener, which onGetOlderNotificationsEvent removes when
     * the server has no older entries, then refreshes if a connection is present.
     */
    @Override
    public void onRefresh() {
        mNotificationRecyclerView.removeOnScrollListener(onLastItemScrollListener);
        setLastItemScrollListener();
        refreshIfConnected();
    }

    /**
     * Bus event posted by goToLastElement asking for the page that follows the given notification
     * id.
     */
    public class GetOlderNotifications {

        public String startId;

        public GetOlderNotifications(String startId) {
            this.startId = startId;
        }

    }

    /**
     * Bus event carrying the ids of rows whose status is "NEW", posted after rows are built.
     */
    public class UpdateViewNotificationStatus {

        public int[] idNotificationsArray;

        public UpdateViewNotificationStatus(int[] idNotificationsArray) {
            this.idNotificationsArray = idNotificationsArray;
        }

    }

    /**
     * Bus event carrying the ids of rows whose status is "READED_NOT_SEND", posted after rows are
     * built.
     */
    public class UpdateReadNotificationStatus {

        public int[] idReadedNotSendNotificationsArray;

        public UpdateReadNotificationStatus(int[] idReadedNotSendNotificationsArray) {
            this.idReadedNotSendNotificationsArray = idReadedNotSendNotificationsArray;
        }

    }

    //--------------------------- OnActivityResult --------------------------//
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles returns from the detail screen (request code 13) and from the OTP screen
        // (request code 14).
        super.onActivityResult(requestCode, resultCode, data);

        // From the detail screen: skip the next resume fetch, store the interactive flag as false,
        // hide the bottom spinner and attach a new paging listener. Result 5 patches the list
        // locally; results 1 and 2 switch MainPageActivity's tabs.
        if (requestCode == FROM_NOTIFICATION_DETAIL) {

            isNotificationListToUpdate = false;

            SharedPreferenceManager.get().save("EXE_INTERACTIVE_NOTIFICATION", false);

            removeSpinnerFromRecycler();

            setLastItemScrollListener();

            // Result 5 needs non-null data because its extras are read without a null check. A
            // CALLFRIEND_STARS result allows the resume fetch again and asks the activity to check
            // loyalty first access, and the list is then still patched locally.
            if (resultCode == 5) {
                if (data.getExtras() != null && data.hasExtra(NOTIFICATION_TYPE)
                        && data.getStringExtra(NOTIFICATION_TYPE).equals("CALLFRIEND_STARS")) {
                    isNotificationListToUpdate = true;
                    ((MainPageActivity) requireActivity()).checkLoyaltyFirstAccess();
                }
                localUpdateList(data);
            }

            // Checked after the result-5 branch, so for result 1 or 2 the list is not patched and
            // the resume fetch is still skipped.
            if (resultCode == 1) {
                ((MainPageActivity) requireActivity()).moveToServicesTab();
            } else if (resultCode == 2) {
                ((MainPageActivity) requireActivity()).moveToHomeTab();
            }

        } else if (requestCode == 14) {
            // OTP result 15 moves MainPageActivity to its home tab; other OTP results change
            // nothing here.
            if (resultCode == 15) {
                ((MainPageActivity) requireActivity()).moveToHomeTab();
            }
        }
    }

    /**
     * Applies the detail screen's outcome to the matching row and regroups the list without a
     * fetch. It walks positions with getValueAt(i) and mListRowNotification.get(i) together, so it
     * relies on both referring to the same row at each index.
     */
    private void localUpdateList(Intent data) {
        List<SingleRowNotification> tempListProtected = new ArrayList<>();
        List<SingleRowNotification> tempListNotProtected = new ArrayList<>();
        List<BaseSingleRowNotification> newlist = new ArrayList<>();

        for (int i = 0; i < mAdapterNotifications.getItemCount(); i++) {
            BaseSingleRowNotification baseSingleRowNotification = mAdapterNotifications.getValueAt(i);
            if (baseSingleRowNotification instanceof SingleRowNotification) {
                SingleRowNotification notification = (SingleRowNotification) baseSingleRowNotification;

                // The matched row leaves the priority group. Status comes from boolean extras
                // whose default is true: ACCEPTED unless NOTIFICATION_ACCEPTED is explicitly
                // false, then READ unless NOTIFICATION_READ is explicitly false, and REFUSED only
                // when both are false.
                if (notification.getNotificationId().equals(data.getStringExtra(NOTIFICATION_ID))) {
                    SingleRowNotification itemInListRowNotification = (SingleRowNotification) mListRowNotification.get(i);
                    itemInListRowNotification.setPriority(false);

                    if (data.getBooleanExtra("NOTIFICATION_ACCEPTED", true))
                        itemInListRowNotification.setTextStatus("ACCEPTED");
                    else if (data.getBooleanExtra("NOTIFICATION_READ", true)) {
                        itemInListRowNotification.setTextStatus("READ");
                        mAdapterNotifications.notifyItemChanged(Integer.parseInt(itemInListRowNotification.getNotificationId()));
                    } else {
                        itemInListRowNotification.setTextStatus("REFUSED");
                        // A refused row that has a welfare profile id is taken out of the list.
                        if (notification.getWelfareProfileId() != null) {
                            mListRowNotification.remove(i);
                        }
                    }
                }
            }
        }

        // Header rows are skipped here and rebuilt below. Example: [evidence header, A priority, B
        // priority, other header, C] with A just handled gives priority [B] and others [A, C],
        // regrouped as [evidence header, B, other header, A and C in SortingUtil's order].
        for (int i = 0; i < mListRowNotification.size(); i++) {
            if ((mAdapterNotifications.getValueAt(i)) instanceof SingleRowNotification) {
                if (((SingleRowNotification) mListRowNotification.get(i)).isPriority())
                    tempListProtected.add((SingleRowNotification) mListRowNotification.get(i));
                else
                    tempListNotProtected.add((SingleRowNotification) mListRowNotification.get(i));
            }
        }
        tempListProtected = SortingUtil.sortNotificationByTimestamp(tempListProtected);
        tempListNotProtected = SortingUtil.sortNotificationByTimestamp(tempListNotProtected);

        // The evidence header appears only when a priority row remains, and the other header only
        // when both groups are non-empty; a list with no priority rows has no headers at all.
        if (!tempListProtected.isEmpty()) {
            newlist.add(0, new NotificationHeaderModel(R.string.notification_evidence_text));
            newlist.addAll(tempListProtected);
        }
        if (!tempListNotProtected.isEmpty()) {
            if (!tempListProtected.isEmpty())
                newlist.add(newlist.size(), new NotificationHeaderModel(R.string.notification_other_text));
            newlist.addAll(tempListNotProtected);
        }
        mListRowNotification.clear();
        mListRowNotification.addAll(newlist);
        mAdapterNotifications.notifyDataSetChanged();

    }

    /**
     * Rebuilds the list from a fresh server response: priority rows under the evidence header,
     * then standard rows, with the other header between them only when both groups exist. Example:
     * priority [P1] and standard [S1, S2] give [evidence header, P1, other header, S1, S2];
     * priority [] and standard [S1] give just [S1]. It ends by posting the ids of NEW and
     * READED_NOT_SEND rows.
     */
    private void fillView(List<NotificationElement> standardList, List<NotificationElement> priorityList) {
        ArrayList<BaseSingleRowNotification> priorityRows = new ArrayList<>();
        // one of the two lists may be missing from the response
        if (standardList == null)
            standardList = new ArrayList<>();
        if (priorityList == null)
            priorityList = new ArrayList<>();

        // Both lists empty: the no-connection layout is reused to show the no-notifications text,
        // with its animation hidden.
        if (standardList.isEmpty() && priorityList.isEmpty()) {
            mInternetErrorLayout.setVisibility(View.VISIBLE);
            mInternetErrorImage.setVisibility(View.GONE);
            mNotificationtextUtil.setVisibility(View.VISIBLE);
            mNotificationtextUtil.setText(getString(R.string.no_notification_text));
        } else {
            mNotificationRecyclerView.setVisibility(View.VISIBLE);
            mInternetErrorLayout.setVisibility(View.GONE);
            mListRowNotification.clear();

            // Priority rows are collected in their own list and joined in front of the standard
            // rows after both loops; the other header is placed at index 0 of the standard rows so
            // it lands between the two groups.
            if (priorityList != null && !priorityList.isEmpty())
                priorityRows.add(0, new NotificationHeaderModel(R.string.notification_evidence_text));
            if (standardList != null && !standardList.isEmpty() && !priorityList.isEmpty())
                mListRowNotification.add(0, new NotificationHeaderModel(R.string.notification_other_text));

            for (final NotificationElement item : priorityList) {

                final SingleRowNotification notification = new SingleRowNotification();
                notification.setNotificationId(item.getId());
                notification.setHeaderText(item.getTitle());
                notification.setChipText(item.getLabel());
                notification.setType(item.getType());
                notification.setPromoId(item.getPromoId());
                notification.setRegTime(item.getRegTime());
                notification.setTextStatus(item.getStatus());
                notification.setTextDescription(item.getDescription());
                notification.setIconPath(item.getImage());
                notification.setCreditAmount(item.getCreditAmount());
                notification.setTransactionId(item.getTransactionId());
                notification.setFromUser(item.getFrom());
                notification.setWalletBrand(item.getBrand());
                notification.setRewardTimestamp(item.getRewardTimestamp());
                notification.setGiftNumber(item.getGiftNumber());
                notification.setPaymentMethodType(item.getPaymentMethodType());
                // Every priority row gets the priority flag and a click listener; welfare fields
                // are copied only when the element has a welfare profile id.
                notification.setPriority(true);
                notification.setLabel(item.getLabel());
                notification.setVmDescription(item.getVmDescription());
                // Welfare fields
                if (item.getWelfareProfileId() != null) {
                    notification.setWelfareProfileId(item.getWelfareProfileId());
                    notification.setSubscriptionAmount(item.getSubscriptionAmount());
                    notification.setJustAutoAccepted(item.getAutoAccepted());
                    notification.setSubscriptionFreeNumber(item.getSubscriptionFreeNumber());
                    notification.setSubscriptionPeriod(item.getSubscriptionPeriod());
                }
                // getType() must be non-null here since equals is called on it; the OTP code is
                // copied only for OTP rows.
                if (item.getType().equals("OTP")) {
                    notification.setOtp(item.getOtp());
                }
                if (item.getMergeProfileRequestTarget() != null) {
                    notification.setMergeProfileRequestTarget(item.getMergeProfileRequestTarget());
                }

                // Blocks touches and back while the click is handled; both are enabled again as
                // soon as handleItemClick returns. The list is copied out and back in unchanged,
                // and notifyDataSetChanged redraws every row.
                notification.setClickListener(v -> {
                    ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), false);
                    backEnabled = false;
                    handleItemClick(item, notification);
                    ArrayList<BaseSingleRowNotification> temp = new ArrayList<>();
                    temp.addAll(mListRowNotification);
                    mListRowNotification.clear();
                    mListRowNotification.addAll(temp);
                    mAdapterNotifications.notifyDataSetChanged();
                    ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true);
                    backEnabled = true;
                });
                priorityRows.add(notification);
            }

            for (final NotificationElement item : standardList) {

                final SingleRowNotification notification = new SingleRowNotification();
                notification.setNotificationId(item.getId());
                notification.setHeaderText(item.getTitle());
                notification.setChipText(item.getLabel());
                notification.setType(item.getType());
                notification.setPromoId(item.getPromoId());
                notification.setRegTime(item.getRegTime());
                notification.setTextStatus(item.getStatus());
                notification.setTextDescription(item.getDescription());
                notification.setIconPath(item.getImage());
                notification.setCreditAmount(item.getCreditAmount());
                notification.setTransactionId(item.getTransactionId());
                notification.setFromUser(item.getFrom());
                notification.setWalletBrand(item.getBrand());
                notification.setRewardTimestamp(item.getRewardTimestamp());
                notification.setGiftNumber(item.getGiftNumber());
                notification.setPaymentMethodType(item.getPaymentMethodType());
                notification.setLabel(item.getLabel());
                // Welfare fields
                notification.setWelfareProfileId(item.getWelfareProfileId());
                notification.setSubscriptionAmount(item.getSubscriptionAmount());
                notification.setJustAutoAccepted(item.getAutoAccepted());
                notification.setSubscriptionFreeNumber(item.getSubscriptionFreeNumber());
                notification.setSubscriptionPeriod(item.getSubscriptionPeriod());
                notification.setVmDescription(item.getVmDescription());
                notification.setMergeProfileRequestTarget(item.getMergeProfileRequestTarget());

                // Rows of type STANDARD, GENERAL and LOYALTY_STARS get no click listener; any
                // other type opens through handleItemClick like a priority row.
                if (!item.getType().equals("STANDARD") &&
                        !item.getType().equals("GENERAL") &&
                        !item.getType().equals("LOYALTY_STARS"))
                    notification.setClickListener(v -> {
                        ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), false);
                        backEnabled = false;
                        handleItemClick(item, notification);
                        ArrayList<BaseSingleRowNotification> temp = new ArrayList<>();
                        temp.addAll(mListRowNotification);
                        mListRowNotification.clear();
                        mListRowNotification.addAll(temp);
                        mAdapterNotifications.notifyDataSetChanged();
                        ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true);
                        backEnabled = true;
                    });
                if (item.getType().equals("OTP")) {
                    notification.setOtp(item.getOtp());
                }
                mListRowNotification.add(notification);
            }
        }

        // priority rows first, then the others
        ArrayList<BaseSingleRowNotification> newList = new ArrayList<>();
        // Priority rows go first, then the standard rows with their header, forming the final
        // order the adapter shows.
        newList.addAll(priorityRows);
        newList.addAll(mListRowNotification);
        mListRowNotification.clear();
        mListRowNotification.addAll(newList);
        mAdapterNotifications.notifyDataSetChanged();
        // The status scans run over the whole rebuilt list, and every row id must parse as an
        // integer.
        updateViewNotificationsStatus(mListRowNotification);
        updateReadNotificaionsStatus(mListRowNotification);
    }

    /**
     * Dispatches a row click by notification type; a null type does nothing, which also keeps the
     * switch on a null String from throwing.
     */
    private void handleItemClick(NotificationElement item, SingleRowNotification singleRow) {
        if (item.getType() != null) {
            switch (item.getType()) {
                // A PROMO row without a promo id, or shown outside MainPageActivity, reaches the
                // break and does nothing.
                case "PROMO":
                    if (item.getPromoId() != null) {

                        promoUtils.setClickedItem(item.getPromoId());

                        if (requireActivity() != null && requireActivity() instanceof MainPageActivity) {
                            ((MainPageActivity) requireActivity()).mNavHostFragment.getNavController()
                                    .navigate(R.id.promoDetailsFragment);
                            return;
                        }
                    }
                    break;
                // Started with request code 14, whose result 15 onActivityResult turns into a move
                // to the home tab.
                case "OTP":
                    Intent intentOtp = new Intent(getActivity(), OtpActivity.class);
                    intentOtp.putExtra("EXTRAS_RECHARGE_OTP", false);
                    intentOtp.putExtra("OTP_STRING", item.getOtp());
                    startActivityForResult(intentOtp, 14);
                    break;
                // Without a popup URL the click does nothing.
                case "POPUP_HTML":
                    if (item.getPopupUrl() != null) {
                        AlertDialogManager.INSTANCE.showWebViewUrlDialog(requireActivity(), item.getPopupUrl(),
                                getString(R.string.popup_html_error_title), getString(R.string.popup_html_error_message));
                    }
                    break;
                // Offline, touches and back are enabled again and a fullscreen dialog is shown
                // whose retry button runs this same method for the same row.
                case "GET_PURCHASES_LIST":
                    if (!OSUtils.hasInternetConnection(requireContext())) {
                        ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true);
                        backEnabled = true;
                        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(),
                                new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection)
                                        , R.string.retry, () -> {
                            handleItemClick(item, singleRow);
                            return null;
                        }, R.string.generic_close, null, null), null);
                        return;
                    }
                    // Online, a recovery call runs first with false as its first argument; both
                    // success callbacks open the detail screen, and onMoveToHome leaves the click
                    // without further action.
                    recoveryTransactionManager.makeRecoveryCall(false, requireActivity(), new RecoveryTransactionManager.RecoveryTransactionCallback() {
                        @Override
                        public void onRecoverySuccess(Activity activity) {
                            startNotificationDetailActivity(item, singleRow);
                        }

                        @Override
                        public void onMoveToHome() {
                        }

                        @Override
                        public void successWithNoNfcOrTransaction(Activity activity) {
                            startNotificationDetailActivity(item, singleRow);
                        }
                    });
                    break;
                // The survey list, dismiss callback and notification are stored on the SurveyUtils
                // singleton before the sheet is created. Dismissing refetches with recovery and
                // enables touches and back again; an absent or empty survey list shows the generic
                // error instead.
                case "BEGIN_SURVEY":
                    if (item.getSurveyList() != null && !item.getSurveyList().isEmpty()) {
                        SurveyUtils.INSTANCE.setSurveyList(item.getSurveyList());
                        SurveyUtils.INSTANCE.setDismissCallBack(() -> {
                            sendNotificationRequest(true);
                            ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true);
                            backEnabled = true;
                            return Unit.INSTANCE;
                        });
                        SurveyUtils.INSTANCE.setNotification(item);
                        // The sheet is shown only while the fragment is attached to its activity.
                        if (isAdded()) {
                            surveyBottomSheet = new SurveyBottomSheet(requireActivity());
                            surveyBottomSheet.show(getFragmentManager(), null);
                        }
                    } else {
                        showGenericErrorDialog();
                    }
                    break;
                // Every other type opens the detail screen.
                default:
                    startNotificationDetailActivity(item, singleRow);
                    break;
            }
        }
    }

    /**
     * Builds the object handed to the detail screen. Display fields come from the row, while the
     * BLE address, VM description, session token, welfare and merge fields come from the server
     * element; fillView never copies the address or token onto the row. The result returns to
     * onActivityResult under FROM_NOTIFICATION_DETAIL.
     */
    private void startNotificationDetailActivity(NotificationElement item, SingleRowNotification singleRow) {
        NotificationDetail notificationDetail = new NotificationDetail();
        notificationDetail.setNotificationId(singleRow.getNotificationId());
        notificationDetail.setCreditAmount(singleRow.getCreditAmount());
        notificationDetail.setTransactionId(singleRow.getTransactionId());
        notificationDetail.setRegTime(singleRow.getRegTime());
        notificationDetail.setRewardTimestamp(singleRow.getRewardTimestamp());
        notificationDetail.setTextDescription(singleRow.getTextDescription());
        notificationDetail.setTextTitle(singleRow.getHeaderText());
        notificationDetail.setTextStatus(singleRow.getTextStatus());
        notificationDetail.setType(singleRow.getType());
        notificationDetail.setWalletBrand(singleRow.getWalletBrand());
        notificationDetail.setGiftNumber(singleRow.getGiftNumber());
        notificationDetail.setIconPath(singleRow.getIconPath());
        notificationDetail.setFromUser(singleRow.getFromUser());
        notificationDetail.setPaymentMethodType(singleRow.getPaymentMethodType());
        notificationDetail.setBleAddress(item.getBleAddress());
        notificationDetail.setVmDescription(item.getVmDescription());
        notificationDetail.setSessionToken(item.getSessionToken());
        notificationDetail.setLabel(singleRow.getLabel());
        // Welfare fields
        notificationDetail.setWelfareProfileId(item.getWelfareProfileId());
        notificationDetail.setSubscriptionAmount(item.getSubscriptionAmount());
        notificationDetail.setSubscriptionFreeNumber(item.getSubscriptionFreeNumber());
        notificationDetail.setSubscriptionPeriod(item.getSubscriptionPeriod());
        notificationDetail.setMergeProfileRequestTarget(item.getMergeProfileRequestTarget());

        Intent intent = new Intent(getActivity(), NewNotificationDetailActivity.class);
        // The NotificationDetail travels as an intent extra, so it must be Parcelable or
        // Serializable for putExtra to accept it.
        intent.putExtra(NOTIFICATION_OBJ, notificationDetail);
        intent.putExtra(NOTIFICATION_TYPE, singleRow.getType());
        startActivityForResult(intent, FROM_NOTIFICATION_DETAIL);
    }

    private void getPurchaseList(NotificationElement notificationElement) {
        Disposable disposable = SmartVendingClient.INSTANCE.getPurchasesList(requireContext(), UserDAO.getLoggedUserId(),
                        UserWalletDAO.getCurrentWalletBrand(), notificationElement.getBleAddress(), notificationElement.getSessionToken(), notificationElement.getPaymentMethodType())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable1 -> {
                    if (listener != null)
                        listener.setLoading(true);
                })
                .doOnTerminate(() -> {
                    if (listener != null)
                        listener.setLoading(false);
                })
                .subscribe(purchaseListResponse -> {
                    ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true);
                    backEnabled = true;
                    handlePurchaseListResponse(purchaseListResponse, notificationElement.getBleAddress(), notificationElement.getSessionToken(), purchaseListResponse.getSupportRequestsEnabled());
                }, throwable -> {
                    ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true);
                    backEnabled = true;
                    throwable.printStackTrace();
                    if (!HttpErrorManager.INSTANCE.handleHttpError(throwable, requireContext())) {
                        showGenericErrorDialog();
                    }
                });
        disposables.add(disposable);
    }

    private void handlePurchaseListResponse(PurchaseListResponse response, String bleAddress, Long sessionToken, Boolean supportRequestsEnabled) {
        VmModeManager vmModeManager = new VmModeManager(requireContext().getResources());
        VmMode paymentMethod = vmModeManager.getOnlinePaymentMethod(response.getPaymentMethod(), false);
        if(response.getPaymentMethod().getPaymentMethodType().equalsIgnoreCase("WALLET") && response.getPaymentMethod().getPaymentMethodCredit() != null) {
            BigDecimal remoteCredit = response.getPaymentMethod().getPaymentMethodCredit();
            try(Realm localRealm = Realm.getDefaultInstance()) {
                RealmManager.INSTANCE.updateLocalCredit(remoteCredit, System.currentTimeMillis(), localRealm);
            }
        }
        if (paymentMethod == null || response.getPurchasesList().isEmpty()) {
            showGenericErrorDialog();
            return;
        }
        BigDecimal subTotal = response.getTotalAmount();
        List<ReceiptItem> itemList = new ArrayList<>();
        BigDecimal discountAmount = response.getRemainingAmount();

        for (PurchaseListResponse.ProductPurchase purchasesItem : response.getPurchasesList()) {
            itemList.add(new ReceiptItem.Remote(purchasesItem.getProductDes(), UtilityExtensionKt.toFormattedAmount(purchasesItem.getProductAmount()),
                    null, null, null, null, null));
        }

        Integer deviceType = null;
        String locationDescription = null;
        try(Realm localRealm = Realm.getDefaultInstance()) {
            VmScannedRealmEntity vmScannedRealmEntity = RealmManager.INSTANCE.getVmScannedByAddress(bleAddress, localRealm);
            if(vmScannedRealmEntity != null) {
                int actualType = FormatUtil.getTypeVM(vmScannedRealmEntity.getBleName());
                deviceType = VmUtil.INSTANCE.getDeviceTypeStringRes(actualType);
                locationDescription = vmScannedRealmEntity.getNameToShow();
            }
        }
        ReceiptModel receiptModel = new ReceiptModel(deviceType, locationDescription, bleAddress, sessionToken, paymentMethod, null, itemList, subTotal, discountAmount,
                supportRequestsEnabled, response.getReceiptRequestUrl(), true, null, null, null, null);
        Intent intent = ConnectionActivity.getReceiptNavigationIntent(requireActivity(), receiptModel);
        startActivity(intent);
    }

    /**
     * Shows a simple dialog with the generic error title, a retry hint and a close button.
     */
    private void showGenericErrorDialog() {
        AlertDialogManager.INSTANCE.showNewAlertDialog(requireActivity(),
                new Alert.Simple(R.string.generic_something_went_wrong_error, R.string.generic_temporary_error_retry, R.string.generic_close, null, null, null), null);
    }

    /**
     * Appends one older page from the server after the current rows, without headers or priority
     * flags, using the same clickable-type rule as standard rows. The caller passes a response
     * whose notification list is non-empty.
     */
    private void addOlderElement(NotificationsResponse notificationsResponse) {
        for (final NotificationElement item : notificationsResponse.getNotifications()) {

            SingleRowNotification notification = new SingleRowNotification();
            notification.setNotificationId(item.getId());
            notification.setHeaderText(item.getTitle());
            notification.setChipText(item.getLabel());
            notification.setType(item.getType());
            notification.setRegTime(item.getRegTime());
            notification.setTextStatus(item.getStatus());
            notification.setTextDescription(item.getDescription());
            notification.setIconPath(item.getImage());
            notification.setCreditAmount(item.getCreditAmount());
            notification.setTransactionId(item.getTransactionId());
            notification.setFromUser(item.getFrom());
            notification.setWalletBrand(item.getBrand());
            notification.setRewardTimestamp(item.getRewardTimestamp());
            notification.setGiftNumber(item.getGiftNumber());
            notification.setPaymentMethodType(item.getPaymentMethodType());
            notification.setLabel(item.getLabel());
            // Welfare fields
            notification.setWelfareProfileId(item.getWelfareProfileId());
            notification.setSubscriptionAmount(item.getSubscriptionAmount());
            notification.setJustAutoAccepted(item.getAutoAccepted());
            notification.setSubscriptionFreeNumber(item.getSubscriptionFreeNumber());
            notification.setSubscriptionPeriod(item.getSubscriptionPeriod());
            notification.setMergeProfileRequestTarget(item.getMergeProfileRequestTarget());

            if (!item.getType().equals("STANDARD") &&
                    !item.getType().equals("GENERAL") &&
                    !item.getType().equals("LOYALTY_STARS"))
                notification.setClickListener(v -> {
                    // Same handling as the listeners in fillView: touches and back blocked during
                    // handleItemClick, list copied back unchanged, all rows redrawn, then touches
                    // and back enabled.
                    ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), false);
                    backEnabled = false;
                    handleItemClick(item, notification);
                    ArrayList<BaseSingleRowNotification> temp = new ArrayList<>();
                    for (BaseSingleRowNotification i : mListRowNotification) {
                        temp.add(i);
                    }
                    mListRowNotification.clear();
                    mListRowNotification.addAll(temp);
                    mAdapterNotifications.notifyDataSetChanged();
                    ViewUtil.enableDisableTouchInViewOnUIThread(requireActivity(), true);
                    backEnabled = true;
                });
            if (item.getType().equals("OTP")) {
                notification.setOtp(item.getOtp());
            }
            mListRowNotification.add(notification);
        }
        mAdapterNotifications.notifyDataSetChanged();
        // The status scans cover the whole list, not only the appended page.
        updateViewNotificationsStatus(mListRowNotification);
        updateReadNotificaionsStatus(mListRowNotification);

    }

    /**
     * Appends older entries read from the local Realm database. The caller closes its Realm
     * instance right after this returns, so every value is copied into the row inside the loop.
     */
    private void addOlderElement(List<NotificationRealmEntity> olderList) {
        for (final NotificationRealmEntity item : olderList) {

            final SingleRowNotification notification = new SingleRowNotification();
            // Realm stores the id as an int, while rows hold ids as strings that the status scans
            // parse back.
            notification.setNotificationId(Integer.toString(item.getNotificationId()));
            notification.setType(item.getType());
            notification.setRegTime(item.getRegTime());
            notification.setTextStatus(item.getStatus());
            notification.setTextDescription(item.getDescription());
            notification.setIconPath(item.getIcon());
            notification.setCreditAmount(item.getCreditAmount());
            notification.setTransactionId(item.getTransactionId());
            notification.setFromUser(item.getFromUser());
            notification.setWalletBrand(item.getWalletBrand());
            notification.setRewardTimestamp(item.getRewardTimestamp());
            notification.setGiftNumber(item.getGiftNumber());
            notification.setPaymentMethodType(item.getPaymentMethodType());

            // The listener reads only the row, never the Realm entity, which is no longer usable
            // once the caller's Realm is closed. It opens the detail screen with just the id and
            // type extras, not a NotificationDetail.
            notification.setClickListener(v -> {
                Intent intent = new Intent(getActivity(), NewNotificationDetailActivity.class);
                intent.putExtra(NOTIFICATION_ID, notification.getNotificationId());
                intent.putExtra(NOTIFICATION_TYPE, notification.getType());
                mAdapterNotifications.notifyDataSetChanged();
                startActivityForResult(intent, FROM_NOTIFICATION_DETAIL);
            });
            // Offline rows are appended after the current ones; no header or priority flag is set
            // for them.
            mListRowNotification.add(notification);
        }
        mAdapterNotifications.notifyDataSetChanged();
        updateViewNotificationsStatus(mListRowNotification);
        updateReadNotificaionsStatus(mListRowNotification);
    }

    /**
     * Shows the bottom spinner, gives the refresh layout a 40 dp bottom margin to make room for
     * it, and asks for the next older page.
     */
    private void showSpinnerUnderRecycler() {
        mSpinner.setVisibility(View.VISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSwipeRefreshLayout.getLayoutParams();
        // Margins are converted from dp to pixels for the current display; the 90 dp top margin
        // matches the one removeSpinnerFromRecycler keeps.
        params.setMargins(0, WidgetUtil.fromDpToPx(getActivity(), 90), 0, WidgetUtil.fromDpToPx(getActivity(), 40));
        mSwipeRefreshLayout.setLayoutParams(params);

        // The paging listener calls this only while the spinner is hidden, and the page response
        // hides it again, so scrolling at the bottom does not post a request on every scroll
        // event.
        goToLastElement();

    }

    /**
     * Posts a request for the page after the last row's id; nothing happens when the list is empty
     * or its last row is a header.
     */
    private void goToLastElement() {
        if (mListRowNotification.size() <= 0)
            return;
        if (mListRowNotification.get(mListRowNotification.size() - 1) instanceof SingleRowNotification) {
            SingleRowNotification lastElementOfList = (SingleRowNotification) mListRowNotification.get(mListRowNotification.size() - 1);
            // The last row's id is the start id, so each page request continues from the row
            // currently at the end.
            BusManager.getInstance().post(new GetOlderNotifications(lastElementOfList.getNotificationId()));
        }
    }

    /**
     * Hides the bottom spinner and removes the 40 dp bottom margin while the 90 dp top margin
     * stays. The paging listener compares only against VISIBLE, so the next bottom scroll shows it
     * again.
     */
    private void removeSpinnerFromRecycler() {
        this.mSpinner.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSwipeRefreshLayout.getLayoutParams();
        params.setMargins(0, WidgetUtil.fromDpToPx(getActivity(), 90), 0, 0);
        mSwipeRefreshLayout.setLayoutParams(params);
    }

    /**
     * Collects the ids of rows still marked NEW and posts them in one event, or posts nothing when
     * there are none. Example: rows "7" NEW, "9" READ and "12" NEW give [7, 12]. Ids must be
     * integer strings, otherwise parseInt throws.
     */
    private void updateViewNotificationsStatus(List<BaseSingleRowNotification> listRowNotification) {
        int[] idNotificationsArray = new int[]{};

        for (BaseSingleRowNotification item : listRowNotification) {
            if (item instanceof SingleRowNotification) {
                SingleRowNotification picked = (SingleRowNotification) item;
                if ("NEW".equals(picked.getTextStatus())) {
                    // ArrayUtils.addAll returns a new array each time, so the local variable is
                    // replaced rather than grown in place.
                    idNotificationsArray = ArrayUtils.addAll(idNotificationsArray, Integer.parseInt(picked.getNotificationId()));
                }

            }
        }
        if (idNotificationsArray.length != 0)
            BusManager.getInstance().post(new UpdateViewNotificationStatus(idNotificationsArray));
    }

    /**
     * Same scan for rows marked READED_NOT_SEND, posting an UpdateReadNotificationStatus event
     * only when at least one is found.
     */
    private void updateReadNotificaionsStatus(List<BaseSingleRowNotification> listRowNotification) {
        int[] idReadedNotSendNotificationsArray = new int[]{};

        for (BaseSingleRowNotification item : listRowNotification) {
            if (item instanceof SingleRowNotification) {
                SingleRowNotification picked = (SingleRowNotification) item;
                if ("READED_NOT_SEND".equals(picked.getTextStatus())) {
                    idReadedNotSendNotificationsArray = ArrayUtils.addAll(idReadedNotSendNotificationsArray, Integer.parseInt(picked.getNotificationId()));
                }
            }
        }
        if (idReadedNotSendNotificationsArray.length != 0)
            BusManager.getInstance().post(new UpdateReadNotificationStatus(idReadedNotSendNotificationsArray));
    }

    /**
     * Attaches the layout manager, a listener that decides when pull-to-refresh is allowed, the
     * paging listener, and finally the adapter.
     */
    public void setupRecyclerView() {
        layoutParams = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mNotificationRecyclerView.setLayoutManager(layoutParams);
        mNotificationRecyclerView.setNestedScrollingEnabled(false);
        mNotificationRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pull-to-refresh stays enabled only while position 0 is completely visible; when
                // no item is fully visible the position is NO_POSITION (-1), which also disables
                // it, so pulling down mid-list scrolls instead of refreshing.
                mSwipeRefreshLayout.setEnabled(layoutParams.findFirstCompletelyVisibleItemPosition() == 0);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // The paging listener is attached before the adapter is set, so it is in place for the
        // first scroll callbacks.
        setLastItemScrollListener();
        mNotificationRecyclerView.setAdapter(mAdapterNotifications);
    }

    /**
     * Creates and attaches a paging listener that fires when the last row is completely visible.
     * Example: with 10 rows, once index 9 is fully on screen the bottom spinner appears and the
     * page after row 9's id is requested. Detaching an earlier listener is left to the caller.
     */
    private void setLastItemScrollListener() {
        onLastItemScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (layoutParams.findLastCompletelyVisibleItemPosition() == mListRowNotification
                        .size() - 1) {
                    // The visibility check stops repeated requests while a page is still loading.
                    if (mSpinner.getVisibility() != View.VISIBLE) {
                        showSpinnerUnderRecycler();
                    }
                }
            }
        };

        mNotificationRecyclerView
                .addOnScrollListener(onLastItemScrollListener);

    }

    /**
     * Swaps the paging listener for a new one; the null check covers events that arrive before
     * onCreateView has bound the RecyclerView.
     */
    private void refreshOnLastItemScrollListener() {
        if (mNotificationRecyclerView != null) {
            mNotificationRecyclerView.removeOnScrollListener(onLastItemScrollListener);
            setLastItemScrollListener();
        }
    }

    @Subscribe
    public void onRefreshLastItemScrollListener(MainPageActivity.OnRefreshLastItemScrollListener event) {
        // Bus request from MainPageActivity to re-arm paging.
        refreshOnLastItemScrollListener();
    }

    @Subscribe
    public void onGetNotificationsEvent(MainPageActivity.GetNotificationsEvent event) {
        // Bus request to refetch without a recovery call.
        sendNotificationRequest(false);
    }

    /**
     * Fetches the newest 10 notifications. Offline, the list is hidden and the no-connection
     * layout shown without a request. Online, the overlay spinner appears and the fetch starts at
     * once when NotificationManager reports the no-wallet case; otherwise, with recovery set, a
     * recovery call runs first and the fetch starts from its success callbacks.
     */
    public void sendNotificationRequest(Boolean recovery) {
        if (OSUtils.hasInternetConnection(requireActivity())) {
            handleOverlayLoadingOnRecyclerView(true);
            if (NotificationManager.INSTANCE.showNoContentIfNoWalletFound()) {
                // The start id is null when mNotificationList is null or empty, otherwise the
                // first element's id parsed as an integer; the same choice repeats in each branch
                // below.
                if (mNotificationList == null || mNotificationList.isEmpty()) {
                    getNotifications(null, 10, TypeListNotificationDirection.DOWN);
                } else {
                    getNotifications(Integer.parseInt(mNotificationList.get(0).getId()), 10, TypeListNotificationDirection.DOWN);
                }
            } else {
                if (recovery) {

                    // The recovery call gets true as its first argument here, while purchase-list
                    // clicks pass false.
                    recoveryTransactionManager.makeRecoveryCall(true, requireActivity(), new RecoveryTransactionManager.RecoveryTransactionCallback() {
                        @Override
                        public void onRecoverySuccess(Activity activity) {
                            if (mNotificationList == null || mNotificationList.isEmpty()) {
                                getNotifications(null, 10, TypeListNotificationDirection.DOWN);
                            } else {
                                getNotifications(Integer.parseInt(mNotificationList.get(0).getId()), 10, TypeListNotificationDirection.DOWN);
                            }

                            // The swipe indicator is stopped as soon as the fetch is started;
                            // getNotifications stops it again when the result arrives.
                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        @Override
                        public void onMoveToHome() {
                            // Moving home retries without recovery, which starts the fetch
                            // directly and does not come back to this callback.
                            sendNotificationRequest(false);
                        }

                        @Override
                        public void successWithNoNfcOrTransaction(Activity activity) {
                            if (mNotificationList == null || mNotificationList.isEmpty()) {
                                getNotifications(null, 10, TypeListNotificationDirection.DOWN);
                            } else {
                                getNotifications(Integer.parseInt(mNotificationList.get(0).getId()), 10, TypeListNotificationDirection.DOWN);
                            }

                            if (mSwipeRefreshLayout.isRefreshing()) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                } else {
                    if (mNotificationList == null || mNotificationList.isEmpty()) {
                        getNotifications(null, 10, TypeListNotificationDirection.DOWN);
                    } else {
                        getNotifications(Integer.parseInt(mNotificationList.get(0).getId()), 10, TypeListNotificationDirection.DOWN);
                    }

                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            mNotificationRecyclerView.setVisibility(View.GONE);
            mInternetErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the server fetch on an IO thread and handles the result on the main thread; nothing
     * happens before onCreateView has stored the context. Subscribing blocks touches and back and
     * turns loading on, termination turns loading off, and both outcomes enable touches and back
     * again.
     */
    private void getNotifications(Integer startId, int maxElem, TypeListNotificationDirection direction) {
        if (this.context != null) {
            Disposable disposable = SmartVendingClient.INSTANCE.getNotifications(requireContext(), startId, maxElem, direction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable1 -> {
                        ViewUtil.enableDisableTouchInView(requireActivity(), false);
                        backEnabled = false;
                        if (listener != null)
                            listener.setLoading(true);
                    })
                    .doOnTerminate(() -> {
                        if (listener != null)
                            listener.setLoading(false);
                    })
                    .subscribe(response -> {
                        handleOverlayLoadingOnRecyclerView(false);
                        // A response with both lists null leaves the current rows untouched; a
                        // single null list is treated as empty by fillView. Example: priority null
                        // and standard empty shows the no-notifications text.
                        List<NotificationElement> priorityStuff = response.getPriorityNotifications();
                        List<NotificationElement> standardStuff = response.getNotifications();
                        List<WalletNotificationModel> wallets = response.getWallets();
                        // Wallet data in the response is applied before the rows are rebuilt.
                        if (wallets != null)
                            NotificationManager.INSTANCE.updateWalletAfterAutoAcceptNotification(wallets);

                        if (priorityStuff != null || standardStuff != null) {
                            fillView(standardStuff, priorityStuff);
                        }

                        ViewUtil.enableDisableTouchInView(requireActivity(), true);
                        mSwipeRefreshLayout.setRefreshing(false);
                        backEnabled = true;

                    }, throwable -> {
                        // On error the no-connection layout is shown with its animation playing
                        // and the fetch-error text.
                        ViewUtil.enableDisableTouchInView(requireActivity(), true);
                        backEnabled = true;
                        mSwipeRefreshLayout.setRefreshing(false);
                        mInternetErrorLayout.setVisibility(View.VISIBLE);
                        mInternetErrorImage.setVisibility(View.VISIBLE);
                        mInternetErrorImage.playAnimation();
                        mNotificationtextUtil.setVisibility(View.VISIBLE);
                        mNotificationtextUtil.setText(getString(R.string.get_notifications_error));
                    });
            disposables.add(disposable);
        }
    }

    /**
     * Turns the user's locally stored last transactions into TransactionEntity objects. Only
     * records with creditSent 0, badRequest 0 and not rolled back are kept. The caller owns the
     * Realm, which must stay open while this reads from it, and the result is sorted by
     * TransactionEntity's own compareTo.
     */
    public ArrayList<TransactionEntity> getTransactionArray(Integer localUserId, Realm realm) {
        ArrayList<TransactionEntity> transactionArray = new ArrayList<>();
        List<TransactionEntity> trasferRetryOnly = new ArrayList<>();
        List<String> transactionsToDelete = new ArrayList<>();

        // Records are looked up by the user id converted to a string.
        List<LastTransactionRealm> lastTransactions = RealmManager.INSTANCE.getAllLastTransactionsByUserId(realm, String.valueOf(localUserId));

        for (LastTransactionRealm transaction : lastTransactions) {
            if (transaction.getCreditSent() == 0 && transaction.getBadRequest() == 0 && !transaction.getRollbacked()) {

                // Credit change of the transaction, current minus previous; positive means the
                // credit went up.
                BigDecimal oldCreditLong = transaction.getCurrentCredit().subtract(transaction.getPreviousCredit());

                TransactionEntity transactionEntity = new TransactionEntity();

                String transactionType = null;
                String note = null;

                Boolean ackWritten = null;
                Double welfareAmount = null;
                Integer welfareServiceId = null;
                Integer discount = null;
                Boolean freeVend = null;

                String bleAddress = null;
                String selection = null;

                String paymentId = null;
                String notificationId = null;
                String transactionId = null;
                String transferId = null;
                String walletBrand = null;

                // The type picks the transactionType label and which id is sent: payment id for
                // card, PayPal and e-commerce types, notification id for online recharges,
                // notification and transaction ids for CREDIT, transfer id for transfers.
                if (transaction.getType().equals(TypeTransaction.BRAINTREE_PAYPAL_RECHARGE) ||
                        transaction.getType().equals(TypeTransaction.BRAINTREE_CREDIT_CARD_RECHARGE)) {
                    paymentId = transaction.getPaymentId();
                    transactionType = "BRAINTREE";
                } else if (transaction.getType().equals(TypeTransaction.XPAY_PAYPAL_RECHARGE) ||
                        transaction.getType().equals(TypeTransaction.XPAY_CREDIT_CARD_RECHARGE)) {
                    paymentId = transaction.getPaymentId();
                    transactionType = "XPAY";
                } else if (transaction.getType().equals(TypeTransaction.FONDY_CREDIT_CARD_RECHARGE)) {
                    paymentId = transaction.getPaymentId();
                    transactionType = "FONDY";
                } else if (transaction.getType().equals(TypeTransaction.ADYEN_CREDIT_CARD_RECHARGE)) {
                    paymentId = transaction.getPaymentId();
                    transactionType = "ADYEN";
                } else if (transaction.getType().equals(TypeTransaction.CLOUDPAYMETNS_CREDIT_CARD_RECHARGE)) {
                    paymentId = transaction.getPaymentId();
                    transactionType = "CLOUD_PAYMENTS";
                } else if (transaction.getType().equals(TypeTransaction.E_COMMERCE_PURCHASE)) {
                    paymentId = transaction.getPaymentId();
                    transactionType = "E_COMMERCE_PURCHASE";
                } else if (transaction.getType().equals(TypeTransaction.ONLINE_RECHARGE)) {
                    notificationId = transaction.getNotificationId();
                    transactionType = "NOTIFY_RECHARGE";
                } else if (transaction.getType().equals(TypeTransaction.CREDIT)) {
                    notificationId = transaction.getNotificationId();
                    transactionId = transaction.getTransactionId();
                    transactionType = "CREDIT";
                } else if (transaction.getType().equals(TypeTransaction.TRANSFER_CREDIT)) {
                    transferId = transaction.getTransferId();
                    transactionType = "TRANSFER";
                } else {
                    // Any other type, CREDIT_REVERSAL included, is handled as a machine
                    // transaction: a positive credit change makes it WALLET, otherwise PURCHASE,
                    // which adds selection, free vend, discount and note only when a rack position
                    // was recorded, plus the welfare service fields.
                    bleAddress = FormatUtil.cleanMacAddress(transaction.getTransactionBleAddress());
                    ackWritten = transaction.getAckWritten();
                    if (oldCreditLong.compareTo(new BigDecimal(0)) > 0) {
                        note = transaction.getNote();
                        transactionType = "WALLET";
                    } else {
                        if (transaction.getRackPosition() != null) {
                            selection = String.valueOf(transaction.getRackPosition());
                            freeVend = transaction.isFreeVend();
                            discount = transaction.getDiscountSurcharge();
                            note = transaction.getNote();
                        }
                        welfareServiceId = transaction.getWelfareServiceId();
                        welfareAmount = transaction.getWelfareAmount();
                        transaction.getWelfareServiceProfileId();
                        transactionType = "PURCHASE";
                    }
                }
                // The wallet brand is sent for every type.
                walletBrand = transaction.getWalletBrand();

                transactionEntity.setDate(transaction.getTimestamp());

                // CREDIT keeps the sign of the change, every other type sends its size. Example:
                // previous 5.00 and current 3.50 give "-1.50" for CREDIT and "1.50" otherwise.
                if(transaction.getType().equals(TypeTransaction.CREDIT))
                    transactionEntity.setTransactionAmount(transaction.getCurrentCredit().subtract(transaction.getPreviousCredit()).toString());
                else
                    transactionEntity.setTransactionAmount(transaction.getCurrentCredit().subtract(transaction.getPreviousCredit()).abs().toString());

                if (transaction.getTransactionVmTimestamp() != null)
                    transactionEntity.setTransactionVmTimestamp(transaction.getTransactionVmTimestamp());

                transactionEntity.setSmartphoneCredit(String.valueOf(transaction.getCurrentCredit()));
                transactionEntity.setWalletBrand(walletBrand);
                // The retry flag is copied from the record, then CREDIT_REVERSAL overrides it
                // below.
                transactionEntity.setRetry(transaction.getRetry());
                transactionEntity.setTransactionType(transactionType);

                // Status is "N" except for CREDIT_REVERSAL, which is marked "D", forced to retry
                // and given its note.
                String status = "N";
                if (transaction.getType().equals(TypeTransaction.CREDIT_REVERSAL)) {
                    transactionEntity.setRetry(true);
                    trasferRetryOnly.add(transactionEntity);
                    note = transaction.getNote();
                    status = "D";
                }

                if (transferId != null)
                    transactionEntity.setTransferId(transferId);

                transactionEntity.setStatus(status);

                // Optional fields are set only when a branch above filled them, so the entity
                // keeps its own defaults for the rest.
                if (paymentId != null)
                    transactionEntity.setPaymentId(paymentId);
                if (notificationId != null)
                    transactionEntity.setNotificationId(notificationId);
                if (transactionId != null)
                    transactionEntity.setTransactionId(transactionId);
                if (bleAddress != null)
                    transactionEntity.setBleAddress(bleAddress);
                if (selection != null)
                    transactionEntity.setSelection(selection);
                if (freeVend != null)
                    transactionEntity.setFreeVend(freeVend);
                if (discount != null)
                    transactionEntity.setDiscount(discount);
                if (ackWritten != null)
                    transactionEntity.setAckReceived(ackWritten);
                if (note != null)
                    transactionEntity.setNote(note);
                // Welfare fields
                if (welfareServiceId != null)
                    transactionEntity.setWelfareServiceId(welfareServiceId);
                // The welfare amount is sent as an absolute value.
                if (welfareAmount != null)
                    transactionEntity.setWelfareAmount(Math.abs(welfareAmount));
                if(transaction.getSessionToken() != null)
                    transactionEntity.setSessionToken(transaction.getSessionToken());
                if(transaction.getWelfareServiceProfileId() != null)
                    transactionEntity.setWelfareServiceProfileId(transaction.getWelfareServiceProfileId());

                transactionArray.add(transactionEntity);
                transactionsToDelete.add(transaction.getId());
            }
        }

        Collections.sort(transactionArray);

        return transactionArray;
    }

    //------------------------------ EVENTS ----------------------------//

    @Subscribe
    public void onGetOlderNotificationsEvent(MainPageActivity.AddOlderNotificationsEvent addOlderNotificationsEvent) {
        // The bottom spinner is hidden first, whether or not a page arrived.
        removeSpinnerFromRecycler();

        // quando ho finito le notifiche allora cancello lo scroll listener,
        // altrimenti se si torna in fondo alla lista lui chiamerebbe ancora
        // le notifiche "older" nonostante non ci siano piu`
        if (addOlderNotificationsEvent.notificationsResponse == null || addOlderNotificationsEvent.notificationsResponse.getNotifications().isEmpty()) {
            mNotificationRecyclerView.removeOnScrollListener(onLastItemScrollListener);
        } else {
            // The response's notification list is non-empty here, as addOlderElement expects.
            addOlderElement(addOlderNotificationsEvent.notificationsResponse);
        }
    }

    @Subscribe
    public void onAddOlderOfflineNotificationsEvent(MainPageActivity.AddOlderOfflineNotificationsEvent addOlderOfflineNotificationsEvent) {
        // Offline paging: hides the spinner and asks the DAO for 10 entries older than the given
        // start id; the Realm instance is closed when the try block ends, after the rows have been
        // built.
        removeSpinnerFromRecycler();

        try (Realm localRealm = Realm.getDefaultInstance()) {
            // The start id arrives as a string and must parse as an integer.
            List<NotificationRealmEntity> olderList = NotificationsDAO.getOlderListNotifications(10, Integer.parseInt(addOlderOfflineNotificationsEvent.mOlderStartId), localRealm);
            addOlderElement(olderList);
        }

    }

    @Subscribe
    public void onAddSpinnerToRecyclerEvent(MainPageActivity.AddSpinnerToRecyclerEvent addSpinnerToRecyclerEvent) {
        // Bus hook for showing the bottom spinner; showing it also posts a request for the next
        // page.
        showSpinnerUnderRecycler();
    }

    @Subscribe
    public void onRemoveSpinnerFromRecyclerEvent(MainPageActivity.RemoveSpinnerFromRecyclerEvent removeSpinnerFromRecyclerEvent) {
        // Bus hook for hiding the bottom spinner and its bottom margin.
        removeSpinnerFromRecycler();
    }

    @Subscribe
    public void onSendStatusIdHttpError(SendStatusIdHttpError event) {
        // Handles a failed status update for a notification. A 400 ALREADY_ACCEPTED error on a
        // GIFT row shows a login-again dialog; on any other row it marks the stored notification
        // as already accepted, refreshes and shows the already-accepted dialog. A 403
        // TIMESTAMP_NOT_SYNC error shows the timestamp dialog, and other errors are ignored here.
        onSetOverlayOnRecyclerView(null);

        if (checkAlreadyAccepted(event.volleyRequestFailed)) {
            boolean careAboutMergeProfileErrorFromConstraint = false;
            for (BaseSingleRowNotification row : mListRowNotification) {
                // header rows carry no notification
                if (!(row instanceof SingleRowNotification))
                    continue;
                SingleRowNotification srn = (SingleRowNotification) row;
                // Only the first row with the event's id is considered, and its type decides the
                // branch.
                if (Integer.valueOf(srn.getNotificationId()).equals(event.notificationId) && srn.getType().equals("GIFT")) {
                    careAboutMergeProfileErrorFromConstraint = true;
                    break;
                }
            }
            if (careAboutMergeProfileErrorFromConstraint) {
                // Both already-accepted dialogs use the tag ALREADY_ACCEPTED_ERROR_DIALOG, so
                // while either is shown neither is added again.
                if (getFragmentManager().findFragmentByTag("ALREADY_ACCEPTED_ERROR_DIALOG") == null) {
                    ErrorDialog dialogFragment = ErrorDialog.newInstance(getString(R.string.temporary_error_login_again), getString(R.string.generic_missing_connection_alert_title));
                    dialogFragment.show(getFragmentManager(), "ALREADY_ACCEPTED_ERROR_DIALOG");
                }
            } else {
                NotificationsDAO.updateAlreadyAcceptedNotificationStatus(event.notificationId);
                refreshIfConnected();
                showAlreadyAcceptedErrorDialog();
            }
        } else if (checkTimestampNotSync(event.volleyRequestFailed)) {
            showTimestampNotSyncErrorDialog();
        }

    }

    @Subscribe
    public void onSetOverlayOnRecyclerView(SetOverlayOnRecyclerView event) {

    }

    private void showAlreadyAcceptedErrorDialog() {
        // The tag check keeps repeated errors from stacking copies of this dialog.
        if (getFragmentManager().findFragmentByTag("ALREADY_ACCEPTED_ERROR_DIALOG") == null) {
            ErrorDialog dialogFragment = ErrorDialog.newInstance(getString(R.string.interactive_notification_already_accepted_message), getString(R.string.notice_dialog_title));
            dialogFragment.show(getFragmentManager(), "ALREADY_ACCEPTED_ERROR_DIALOG");
        }
    }

    private void showTimestampNotSyncErrorDialog() {
        // Same single-copy rule under its own tag.
        if (getFragmentManager().findFragmentByTag("TIMESTAMP_NOT_SYNC_ERROR_DIALOG") == null) {
            ErrorDialog dialogFragment = ErrorDialog.newInstance(getString(R.string.interactive_notification_timestamp_not_sync_message), getString(R.string.generic_message_for_you));
            dialogFragment.show(getFragmentManager(), "TIMESTAMP_NOT_SYNC_ERROR_DIALOG");
        }
    }

    @Subscribe
    public void onPromoRefusedEvent(NotificationListAdapter.PromoRefusedEvent promoRefusedEvent) {
        // Shown when the adapter posts a refused promo; the tag check keeps one copy on screen.
        if (getFragmentManager().findFragmentByTag("PROMO_REFUSED_DIALOG") == null) {
            PromoRefusedDialog dialogFragment = new PromoRefusedDialog();
            dialogFragment.show(getFragmentManager(), "PROMO_REFUSED_DIALOG");
        }
    }

    private void showNoInternetErrorDialog() {
        if (getActivity().getSupportFragmentManager().findFragmentByTag("NO_INTERNET_ERROR_TAG") == null) {
            ErrorDialog dialogFragment = ErrorDialog.newInstance(getString(R.string.error_no_internet_connection), getString(R.string.notice_dialog_title));
            dialogFragment.show(getActivity().getSupportFragmentManager(), "NO_INTERNET_ERROR_TAG");
        }
    }

    /**
     * True only for an HTTP 400 whose body data equals ALREADY_ACCEPTED; an error without a
     * network response gives false.
     */
    private boolean checkAlreadyAccepted(VolleyRequestFailed requestFailed) {
        boolean result = false;
        if (requestFailed.error != null && requestFailed.error.networkResponse != null) {
            int statusCode = requestFailed.error.networkResponse.statusCode;
            String errorCode = requestFailed.getData();
            if (statusCode == 400 && ErrorCodes.ALREADY_ACCEPTED.toString().equals(errorCode)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only for an HTTP 403 whose body data equals TIMESTAMP_NOT_SYNC; an error without a
     * network response gives false.
     */
    private boolean checkTimestampNotSync(VolleyRequestFailed requestFailed) {
        boolean result = false;
        if (requestFailed.error != null && requestFailed.error.networkResponse != null) {
            int statusCode = requestFailed.error.networkResponse.statusCode;
            String errorCode = requestFailed.getData();
            if (statusCode == 403 && ErrorCodes.TIMESTAMP_NOT_SYNC.toString().equals(errorCode)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Online, shows the list, clears mNotificationList so the next fetch starts from no id, and
     * posts a PullToRefreshNotificationEvent; the fetch itself is started by whichever subscriber
     * handles that event, as this fragment has none. Offline, stops the swipe indicator and shows
     * the no-connection layout.
     */
    private void refreshIfConnected() {
        if (OSUtils.hasInternetConnection(requireContext())) {
            mInternetErrorLayout.setVisibility(View.GONE);
            mNotificationRecyclerView.setVisibility(View.VISIBLE);
            if (mNotificationList != null) {
                mNotificationList.clear();
            }
            BusManager.getInstance().post(new PullToRefreshNotificationEvent());
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            mNotificationRecyclerView.setVisibility(View.GONE);
            mInternetErrorLayout.setVisibility(View.VISIBLE);
        }
    }

}
