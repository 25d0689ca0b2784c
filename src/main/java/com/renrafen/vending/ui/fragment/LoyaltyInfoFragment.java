/*
 * Shows the loyalty settings screen: cards that open the rules tutorial, the conversion table and
 * the stars tutorial, each only when an internet connection is found, plus a switch that leaves
 * the loyalty program. Turning the switch on asks for confirmation. Confirming, or a
 * ConfirmCancelLoyaltyEvent received on the bus while the fragment is resumed, runs
 * cancelLoyaltySession, which resets the switch, shows the spinner and sends the cancel request.
 * The request is held in a CompositeDisposable that is cleared with the view, and on success the
 * host activity is finished with result code 2.
 */
package com.renrafen.vending.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.ConfirmCancelLoyaltyEvent;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.ui.activity.LoyaltyTableConversionActivity;
import com.renrafen.vending.ui.activity.LoyaltyTutorialActivity;
import com.renrafen.vending.ui.new_support_tab.new_loyalty_tutorial.NewLoyaltyTutorialFragment;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.CancelLoyaltySessionConfirmDialog;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class LoyaltyInfoFragment extends TrackedFragment {
    public static final String TAG = LoyaltyInfoFragment.class.getSimpleName();
    /**
     * Switch that starts leaving the program; the code only ever sets it back to unchecked, so it
     * acts as a one-way trigger rather than a stored setting.
     */
    private SwitchCompat mDeleteLoyaltySwitch;
    private int mLoyaltyGetInfo;
    private View spinnerContainer;

    /**
     * Holds the cancel request so that onDestroyView can drop it before its callbacks reach
     * released views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_LoyaltyInfoFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so ConfirmCancelLoyaltyEvent is handled
        // only while this screen is in front.
        BusManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // clear() disposes a pending cancel request but, unlike dispose(), leaves the container
        // usable if a new view is created later.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_loyalty, container, false);
        ConstraintLayout tutorialContainer = view.findViewById(R.id.rules_container);
        ConstraintLayout tutorialStarsContainer = view.findViewById(R.id.tutorial_stars_container);
        ConstraintLayout conversionTableCardContainer = view.findViewById(R.id.conversion_table_card_container);
        spinnerContainer = view.findViewById(R.id.spinnerContainer);
        mDeleteLoyaltySwitch = view.findViewById(R.id.delete_loyalty_switch);

        AnalyticsManager.getInstance(requireContext()).trackLoyaltySettingsPage(requireActivity());

        tutorialContainer.setOnClickListener(view1 -> goToTutorial());

        // Opens the conversion table activity only when online; otherwise a full-screen notice
        // with a single close button is shown and nothing else happens.
        conversionTableCardContainer.setOnClickListener(view1 -> {
            boolean isOnline = OSUtils.hasInternetConnection(getActivity());
            if (isOnline){
                Intent loyaltyFirstAccessActivity = new Intent(getActivity(), LoyaltyTableConversionActivity.class);
                startActivity(loyaltyFirstAccessActivity);
            } else {
                AlertDialogManager.INSTANCE.showNewAlertDialog(
                        requireActivity(),
                        new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection), R.string.generic_close, null, null, null, null),
                        null
                );
            }
        });

        // The stars tutorial replaces the content of the activity's fragmentContainer and goes on
        // the back stack, so Back returns here; offline, a full-screen error dialog is shown
        // instead.
        tutorialStarsContainer.setOnClickListener(v -> {
            if (OSUtils.hasInternetConnection(getActivity())) {
                FragmentManager fragmentManager =  requireActivity().getSupportFragmentManager();
                NewLoyaltyTutorialFragment dialog = NewLoyaltyTutorialFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, dialog, "NewLoyaltyTutorialFragment")
                        .addToBackStack("NewLoyaltyTutorialFragment")
                        .commit();
            } else {
                AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                        requireActivity(),
                        R.string.notice_dialog_title,
                        getString(R.string.error_no_internet_connection),
                        R.string.generic_close,
                        null,
                        null,
                        null,
                        "1001",
                        null
                );
            }
        });

        // Only the change to checked does anything. Every place that resets the switch sets it to
        // unchecked, which re-enters this listener with isChecked false and falls through, so
        // resets do not loop.
        mDeleteLoyaltySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (OSUtils.hasInternetConnection(getActivity())) {
                    FragmentManager fm = getFragmentManager();
                    // The confirmation is skipped when a fragment tagged
                    // CancelLoyaltySessionConfirmDialog.TAG is already attached.
                    if (fm.findFragmentByTag(CancelLoyaltySessionConfirmDialog.TAG) == null) {
                        // Confirm runs the cancel flow; Cancel unchecks the switch so that it
                        // reads as it did before.
                        Function0<Unit> positiveAction = () -> {
                            cancelLoyaltySession();
                            return Unit.INSTANCE;
                        };
                        Function0<Unit> negativeAction = () -> {
                            mDeleteLoyaltySwitch.setChecked(false);
                            return Unit.INSTANCE;
                        };
                        AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                                requireActivity(),
                                R.string.notice_dialog_title,
                                getString(R.string.cancel_loyalty_message),
                                R.string.generic_confirm_button,
                                positiveAction,
                                R.string.generic_cancel,
                                negativeAction,
                                null,
                                null
                        );
                    }
                } else {
                    // The listener fires after the switch has changed, so isChecked() is true here
                    // and this puts the switch back to unchecked before the no-connection notice
                    // is shown.
                    mDeleteLoyaltySwitch.setChecked(!mDeleteLoyaltySwitch.isChecked());
                    AlertDialogManager.INSTANCE.showNewAlertDialog(
                            requireActivity(),
                            new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection), R.string.generic_close, null, null, null, null),
                            null
                    );
                }
            }
        });
        return view;
    }

    /**
     * Shared by the confirm dialog and ConfirmCancelLoyaltyEvent. The switch is reset and the
     * spinner shown, then the request is started. Request callbacks are delivered on the main
     * thread, so they run after this method returns and can hide the spinner afterwards.
     */
    private void cancelLoyaltySession() {
        AnalyticsManager.getInstance(requireContext()).trackServicesLoyalty("false");
        // Unchecked here so the switch is ready again if the request fails; the listener ignores
        // this change.
        mDeleteLoyaltySwitch.setChecked(false);
        showTransparentLoading(true);
        callCancelSession();
    }

    private void callCancelSession() {
        // This check, not the one in the listener, decides whether the request is sent; the retry
        // action below calls this method again, so each retry re-checks it.
        if (NetworkConnectionMonitor.Network.isConnected()) {
            // Callbacks are observed on the main thread, which lets them touch views; the spinner
            // is shown on subscribe and hidden on termination, completion or error.
            disposables.add(SmartVendingClient.INSTANCE.loyaltyCancelSession(requireContext())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> showTransparentLoading(true))
                    .doOnTerminate(() -> showTransparentLoading(false))
                    .doOnError(throwable -> showTransparentLoading(false))
                    .subscribe(() -> {
                        showTransparentLoading(false);
                        // The disable event is logged with the brand of the current wallet, read
                        // when the response arrives.
                        AnalyticsManager.getInstance(requireContext()).logLoyaltyDisabledEvent(UserWalletDAO.getCurrentWalletBrand());
                        // The host activity gets result code 2 and finishes only when the success
                        // dialog is dismissed, so the message is seen before the screen closes.
                        Function0<Unit> onDismiss = () -> {
                            requireActivity().setResult(2);
                            requireActivity().finish();
                            return Unit.INSTANCE;
                        };
                        AlertDialogManager.INSTANCE.showFullScreenHappyDialog(
                                requireActivity(),
                                R.string.loyalty_cancel_request_ok_title,
                                getString(R.string.loyalty_cancel_request_ok_message),
                                R.string.generic_close,
                                onDismiss,
                                null,
                                null
                        );
                    }, throwable -> showTransparentLoading(false)));
        } else {
            // Hides the spinner that cancelLoyaltySession already showed, since no request will
            // end and hide it.
            showTransparentLoading(false);
            // Retry calls this method again; the switch stays unchecked and the analytics event
            // from cancelLoyaltySession is not repeated.
            Function0<Unit> retryAction = () -> {
                callCancelSession();
                return Unit.INSTANCE;
            };
            AlertDialogManager.INSTANCE.showFullScreenErrorDialog(
                    requireActivity(),
                    R.string.generic_something_went_wrong_error,
                    getString(R.string.no_connection_alert_desc),
                    R.string.retry,
                    retryAction,
                    null,
                    null,
                    null,
                    null
            );
        }
    }


    private void goToTutorial() {
        boolean isOnline = OSUtils.hasInternetConnection(getActivity());
        if (isOnline){
            Intent loyaltyFirstAccessActivity = new Intent(getActivity(), LoyaltyTutorialActivity.class);
            // The same SCREEN_TYPE key is read by LoyaltyTutorialFragment from its host activity's
            // intent.
            loyaltyFirstAccessActivity.putExtra("SCREEN_TYPE", "LOYALTY_TUTORIAL");
            getActivity().startActivity(loyaltyFirstAccessActivity);
        } else {
            AlertDialogManager.INSTANCE.showNewAlertDialog(
                    requireActivity(),
                    new Alert.FullscreenWithMessage(R.string.notice_dialog_title, getString(R.string.error_no_internet_connection), R.string.generic_close, null, null, null, null),
                    null
            );
        }
    }

    /**
     * Runs for each ConfirmCancelLoyaltyEvent posted while registered, and runs the same flow as
     * the confirm button of the dialog.
     */
    @Subscribe
    public void onConfirmCancelLoyaltyEvent(ConfirmCancelLoyaltyEvent confirmCancelLoyaltyEvent){
        cancelLoyaltySession();
    }

    /**
     * Toggles the full-screen spinner container; GONE rather than INVISIBLE, so it takes no layout
     * space when hidden.
     */
    private void showTransparentLoading(boolean show) {
        spinnerContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
