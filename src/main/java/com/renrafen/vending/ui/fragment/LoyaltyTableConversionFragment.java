/*
 * Shows the loyalty conversion table, that is, how much must be spent for how many stars. Each
 * time the fragment resumes it asks the server for the LOYALTY_TUTORIAL screen rule detail, and
 * onPause clears the pending request, so leaving mid-request drops it and coming back sends a new
 * one. The response fills the stars count, the formatted amount with the wallet's currency symbol,
 * and a pluralised sentence. A failure shows a retry error dialog, and no connection shows a
 * full-screen retry prompt.
 */
package com.renrafen.vending.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.util.NetworkConnectionMonitor;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.network.SmartVendingClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class LoyaltyTableConversionFragment extends TrackedFragment {
    public static final String TAG = LoyaltyTableConversionFragment.class.getSimpleName();

    private View spinnerContainer;
    private TextView amountText;
    private TextView starsText;
    private TextView ConversionTableText;

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_LoyaltyFirstAccessFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested on every resume rather than once in onCreateView, so the values refresh each
        // time the user returns.
        getScreensRuleDetail("LOYALTY_TUTORIAL", getContext());
        BusManager.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared before unregistering, so a response cannot land after the fragment leaves the
        // foreground.
        disposables.clear();
        BusManager.getInstance().unregister(this);
    }

    public static LoyaltyTableConversionFragment newInstance(String categoryTitle, String category) {
        LoyaltyTableConversionFragment loyaltyFirstAccessFragment = new LoyaltyTableConversionFragment();
        Bundle args = new Bundle();
        loyaltyFirstAccessFragment.setArguments(args);
        return loyaltyFirstAccessFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty_table_conversion, container, false);
        spinnerContainer = view.findViewById(R.id.spinnerContainer);
        amountText = view.findViewById(R.id.necessaryExpense);
        starsText = view.findViewById(R.id.starNumber);
        ConversionTableText = view.findViewById(R.id.ConversionTableText);

        AnalyticsManager.getInstance(requireContext()).trackLoyaltyHelpPage(requireActivity());

        return view;
    }

    private void getScreensRuleDetail(String screenType, Context context) {
        if (NetworkConnectionMonitor.Network.isConnected()) {
            // The spinner is shown on subscribe and hidden on completion or error; callbacks run
            // on the main thread, so they may write to the text views.
            disposables.add(SmartVendingClient.INSTANCE.getScreenRuleDetail(context, screenType)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(disposable -> showTransparentLoading(true))
                    .doOnTerminate(() -> showTransparentLoading(false))
                    .doOnError(throwable -> showTransparentLoading(false))
                    .subscribe(screensResponse -> {
                        showTransparentLoading(false);

                        // If either value is missing, the texts keep what the layout set and no
                        // error is shown.
                        if (screensResponse.getAmount() != null && screensResponse.getStars() != null){
                            starsText.setText(screensResponse.getStars().toString());
                            String currencySymbol;
                            // A Realm instance is opened just to read the wallet's currency code,
                            // and try-with-resources closes it before the strings are built.
                            try (Realm realm = Realm.getDefaultInstance()) {
                                currencySymbol = WidgetUtil.getCurrencySymbolAsString(UserWalletDAO.getCurrentWallet(realm).getWalletCurrencyCode());
                            }
                            // The amount goes through its string form into a Float and is printed
                            // with two decimals in the default locale, then the symbol is
                            // appended: an amount of 5 with symbol "$" gives "5.00$".
                            String amount = String.format("%.2f", Float.valueOf(screensResponse.getAmount().toString()));
                            amount += currencySymbol;
                            // The star count both selects the plural form and fills the sentence
                            // along with the amount, so 1 star and 10 stars can read differently.
                            String stars = context.getResources().getQuantityString(R.plurals.new_loyalty_tutorial_coversion_table_text, screensResponse.getStars(), amount, screensResponse.getStars().toString());
                            ConversionTableText.setText(stars);
                            amountText.setText(amount.toString());
                        }
                    }, throwable -> {
                        showTransparentLoading(false);
                        FragmentManager fm = getFragmentManager();
                        // The retry error dialog is shown only when none tagged
                        // GENERIC_ERROR_RETRY is attached, so repeated failures do not stack
                        // dialogs.
                        if (fm.findFragmentByTag("GENERIC_ERROR_RETRY") == null) {
                            ErrorDialog errorDialog = ErrorDialog.newInstance(
                                    getString(R.string.generic_temporary_error_retry),
                                    getString(R.string.notice_dialog_title)
                            );
                            errorDialog.show(fm, "GENERIC_ERROR_RETRY");
                        }
                    }));
        } else {
            // Retry reruns the connectivity check and the request with the same screen type and
            // context.
            Function0<Unit> retryAction = () -> {
                getScreensRuleDetail(screenType, context);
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

    private void showTransparentLoading(boolean show) {
        spinnerContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
