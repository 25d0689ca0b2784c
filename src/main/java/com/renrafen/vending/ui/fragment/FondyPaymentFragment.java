/*
 * Charges an order through the Cloudipsp SDK, either from a card and email form or through Google
 * Pay, then reports the outcome to the host activity as a result code and finishes it.
 * retrieveArguments fills the payment fields from the fragment arguments, and createOrder turns
 * them into an Order using amount, currency and language from FondyManager. The card path
 * validates input, creates a Cloudipsp bound to the web view, calls pay and shows the loading
 * state, which also blocks back presses. The Google Pay path calls googlePayInitialize, keeps the
 * returned GooglePayCall across recreation, and needs the host to forward the activity result to
 * hasGooglePlayCompleted. Both paths end in onPaidProcessed or onPaidFailure, which log the
 * response, set the result and finish the activity.
 */
package com.renrafen.vending.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.cloudipsp.android.Card;
import com.cloudipsp.android.CardInputView;
import com.cloudipsp.android.Cloudipsp;
import com.cloudipsp.android.CloudipspWebView;
import com.cloudipsp.android.Currency;
import com.cloudipsp.android.GooglePayCall;
import com.cloudipsp.android.Order;
import com.cloudipsp.android.Receipt;
import com.google.gson.Gson;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.payments.FondyManager;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.OnlinePaymentResponseData;

import java.util.Locale;

public class FondyPaymentFragment extends TrackedFragment implements Cloudipsp.PayCallback, Cloudipsp.GooglePayCallback {

    /**
     * Bundle key for the pending GooglePayCall, so a Google Pay result can still be completed
     * after the fragment is recreated.
     */
    private static final String K_GOOGLE_PAY_CALL = "google_pay_call";
    /**
     * Request code handed to googlePayInitialize along with the host activity.
     */
    private static final int RC_GOOGLE_PAY = 100500;

    public static final String AMOUNT_ARGS = "amount";
    public static final String AMOUNT_MULTIPLIER_ARGS = "amount_multiplier";
    public static final String CURRENCY_ARGS = "currency";
    public static final String ORDER_NUMBER_ARGS = "order_n";
    public static final String MERCHANT_ID_ARGS = "merchant_id";
    public static final String FROM_GPAY_ARGS = "from_gpay";
    public static final String TAG = "com.renrafen.vending.ui.fragment.FondyPaymentFragment";

    private CloudipspWebView mWebView;
    private CardInputView mCardInput;
    private EditText mEditEmail;
    private View mButtonPayCard;
    private LottieAnimationView mLoadingAnim;

    /**
     * merchantId and amountSelected hold -1 when the argument is absent; both pay paths refuse to
     * start while either is -1 or currencySelected is null.
     */
    private int merchantId;
    private int amountSelected;
    private int amountMultiplier;
    private String currencySelected;
    private String orderNumber;
    /**
     * Set by onGooglePayInitialized or restored from saved state, and handed back to
     * googlePayComplete.
     */
    private GooglePayCall googlePayCall;
    /**
     * False only while the loading state is shown; the host reads it through canBackPress() to
     * block leaving mid-payment.
     */
    private boolean canBackPress = true;
    /**
     * A new instance is created for each attempt, always bound to mWebView.
     */
    private Cloudipsp cloudipsp;

    private Boolean isFromGpay;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(K_GOOGLE_PAY_CALL, googlePayCall);
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.Analytics_FondyPaymentFragment);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_fondy_payment, container, false);

        mWebView = root.findViewById(R.id.web_view);
        mCardInput = root.findViewById(R.id.card_input);
        mEditEmail = root.findViewById(R.id.edit_email);
        mButtonPayCard = root.findViewById(R.id.btn_pay_card);
        mLoadingAnim = root.findViewById(R.id.loading);

        // Returning false leaves the touch unconsumed, so focus and cursor handling still happen
        // after the field is cleared.
        mEditEmail.setOnTouchListener((v, event) -> {
            WidgetUtil.clearEditText(mEditEmail);
            return false;
        });

        mButtonPayCard.setOnClickListener(v -> onPayCardButtonClick());

        // Must run before the Google Pay check below, since isFromGpay and the payment fields come
        // only from the arguments.
        if (getArguments() != null)
            retrieveArguments(getArguments());

        if (savedInstanceState != null)
            googlePayCall = savedInstanceState.getParcelable(K_GOOGLE_PAY_CALL);

        // isFromGpay is set only in retrieveArguments. In this mode the card form and the loading
        // animation are hidden, and Google Pay starts straight away unless a restored call is pending.
        if (isFromGpay) {
            mCardInput.setVisibility(View.GONE);
            mEditEmail.setVisibility(View.GONE);
            mButtonPayCard.setVisibility(View.GONE);
            mLoadingAnim.setVisibility(View.GONE);
            root.findViewById(R.id.textView).setVisibility(View.GONE);
            // start the Google Pay flow directly
            if (googlePayCall == null)
                onGooglePlayClick();
            else
                cloudipsp = new Cloudipsp(merchantId, mWebView);
        }

        return root;
    }

    /**
     * Hides the keyboard, then starts a card payment only when the arguments are complete and
     * isInputValid passes; otherwise nothing happens beyond the field errors.
     */
    private void onPayCardButtonClick() {
        WidgetUtil.hideSoftKeyboard(getView(), getActivity());

        if (merchantId != -1 && amountSelected != -1 && currencySelected != null) {
            if (isInputValid()) {

                cloudipsp = new Cloudipsp(merchantId, mWebView);
                Order order = createOrder();

                Card card = mCardInput.confirm();
                cloudipsp.pay(card, order, this);

                // Shown after pay is called and cleared only by one of the pay callbacks, so back
                // stays blocked until the SDK answers.
                showLoading(true);
            }
        }
    }

    /**
     * Silently does nothing if the device lacks Google Pay support or the arguments are
     * incomplete; on success the call object arrives in onGooglePayInitialized.
     */
    private void onGooglePlayClick() {
        if (Cloudipsp.supportsGooglePay(requireContext())) {
            if (merchantId != -1 && amountSelected != -1 && currencySelected != null) {
                cloudipsp = new Cloudipsp(merchantId, mWebView);
                Order order = createOrder();

                if (order != null)
                    cloudipsp.googlePayInitialize(order, requireActivity(), RC_GOOGLE_PAY, this);
            }
        }
    }

    /**
     * currencySelected only gates the pay paths; the order's currency and amount both come from
     * FondyManager, the amount from amountSelected and amountMultiplier.
     */
    private Order createOrder() {
        FondyManager fondyManager = FondyManager.getInstance(getContext());
        Currency currency = fondyManager.getFondyCurrency();
        int amount = fondyManager.getFondyAmount(amountSelected, amountMultiplier);

        String email = mEditEmail.getText().toString();
        // For an amount of 500 the description reads "Recharge of 500 " followed by the currency's
        // text form.
        String desc = "Recharge of " + amount + " " + currency;
        Order order = new Order(amount, currency, orderNumber, desc, email);

        // The device's default language code is mapped by FondyManager to the order language.
        order.setLang(fondyManager.getFondyLanguage(Locale.getDefault().getLanguage()));
        return order;
    }

    public boolean canBackPress() {
        return canBackPress;
    }

    /**
     * Clears the previous error first; an email such as "user" fails the pattern and gets the
     * error text, while the card is still confirmed, and a null card makes the result false
     * regardless.
     */
    private boolean isInputValid() {
        boolean inputValid = true;
        mEditEmail.setError(null);

        String email = mEditEmail.getText().toString();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEditEmail.setError(getString(R.string.validate_email_profile_error));
            inputValid = false;
        }

        Card card = mCardInput.confirm();
        if (card == null)
            return false;

        return inputValid;
    }

    /**
     * Keeps the animation and canBackPress in step: showing blocks back presses, hiding allows
     * them again.
     */
    private void showLoading(boolean show) {
        if (show) {
            mLoadingAnim.setVisibility(View.VISIBLE);
            mLoadingAnim.playAnimation();
            canBackPress = false;
        } else {
            mLoadingAnim.setVisibility(View.GONE);
            mLoadingAnim.cancelAnimation();
            canBackPress = true;
        }
    }

    /**
     * Reads the payment parameters from the fragment arguments.
     *
     * @param bundle arguments holding merchant id, amount, multiplier, currency, order number and Google Pay flag
     */
    private void retrieveArguments(Bundle bundle) {

        // Missing ints default to -1 (merchant, amount) or 1 (multiplier); a missing Google Pay
        // flag reads as false.
        merchantId = bundle.getInt(MERCHANT_ID_ARGS, -1);
        amountSelected = bundle.getInt(AMOUNT_ARGS, -1);
        amountMultiplier = bundle.getInt(AMOUNT_MULTIPLIER_ARGS, 1);
        currencySelected = bundle.getString(CURRENCY_ARGS);
        orderNumber = bundle.getString(ORDER_NUMBER_ARGS);
        isFromGpay = bundle.getBoolean(FROM_GPAY_ARGS);
    }

    /**
     * Sets no arguments; the payment fields are only filled when arguments are attached before
     * onCreateView.
     */
    public static FondyPaymentFragment newInstance() {
        return new FondyPaymentFragment();
    }

    /**
     * Only a status whose text equals "approved" in any letter case counts as paid; a null status
     * counts as not paid.
     */
    private boolean isPaymentCompleted(Receipt receipt) {
        return receipt.status != null && receipt.status.toString().equalsIgnoreCase("approved");
    }

    //******************
    //*** CALLBACKS ***
    //*****************
    @Override
    public void onPaidProcessed(Receipt receipt) {

        showLoading(false);

        // logger
        Gson gson = new Gson();
        // The whole receipt is logged as JSON against the order number.
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE,
                new OnlinePaymentResponseData(orderNumber, gson.toJson(receipt), "FONDY"));

        Intent intent = new Intent();

        // In Google Pay mode the payment system is reported as "ANDROID_PAY" in place of the
        // receipt's own value.
        if (!isFromGpay)
            intent.putExtra("payment_system", receipt.paymentSystem);
        else
            intent.putExtra("payment_system", "ANDROID_PAY");

        // Approved gives RESULT_OK (-1); any other status gives result code 1, which differs from
        // RESULT_OK and RESULT_CANCELED (0), with the same intent either way.
        if(isPaymentCompleted(receipt))
            getActivity().setResult(Activity.RESULT_OK, intent);
        else
            getActivity().setResult(1, intent);

        getActivity().finish();
    }

    @Override
    public void onPaidFailure(Cloudipsp.Exception e) {
        showLoading(false);

        String message;
        // The message is built from the exception subtype only for the log; the activity gets
        // result code 1 with no extras in every case.
        if (e instanceof Cloudipsp.Exception.Failure) {
            Cloudipsp.Exception.Failure failure = (Cloudipsp.Exception.Failure) e;
            message = "Failure\nErrorCode: " + failure.errorCode + "\nMessage: " + failure.getMessage()
                    + "\nRequestId: " + failure.requestId;
        }
        else if (e instanceof Cloudipsp.Exception.NetworkSecurity) {
            message = "Network security error: " + e.getMessage();

        }
        else if (e instanceof Cloudipsp.Exception.ServerInternalError) {
            message = "Internal server error: " + e.getMessage();

        }
        else if (e instanceof Cloudipsp.Exception.NetworkAccess) {
            message = "Network error";

        }
        else {
            message = "Payment Failed";
        }

        // logger
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.ONLINE_PAYMENT_RESPONSE,
                new OnlinePaymentResponseData(orderNumber, message, "FONDY"));

        getActivity().setResult(1);
        getActivity().finish();
    }

    //******************
    //*** G. CALLBACKS ***
    //*****************
    @Override
    public void onGooglePayInitialized(@NonNull GooglePayCall call) {
        // Kept for googlePayComplete and saved in onSaveInstanceState.
        googlePayCall = call;
    }

    /**
     * The host activity forwards its activity result here; relies on cloudipsp having been created
     * by onGooglePlayClick or by the restore branch in onCreateView, and the final outcome arrives
     * through this fragment's pay callbacks.
     */
    public Boolean hasGooglePlayCompleted(int requestCode, Intent data) {
        return cloudipsp.googlePayComplete(requestCode, data, googlePayCall, this);
    }
}
