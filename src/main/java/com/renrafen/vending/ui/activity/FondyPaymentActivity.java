package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.ui.fragment.FondyPaymentFragment;

/**
 * Card or Google Pay payment through Fondy, opened from the credit recharge screen: hands the
 * intent's extras (merchant_id, amount, amount_multiplier, currency, order_number, from_gpay) to
 * FondyPaymentFragment, which sets the result.
 */
public class FondyPaymentActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment(int position) {
        Intent intent = getIntent();
        Bundle args = new Bundle();
        args.putInt(FondyPaymentFragment.MERCHANT_ID_ARGS, intent.getIntExtra("merchant_id", -1));
        args.putInt(FondyPaymentFragment.AMOUNT_ARGS, intent.getIntExtra("amount", -1));
        args.putInt(FondyPaymentFragment.AMOUNT_MULTIPLIER_ARGS, intent.getIntExtra("amount_multiplier", 1));
        args.putString(FondyPaymentFragment.CURRENCY_ARGS, intent.getStringExtra("currency"));
        args.putString(FondyPaymentFragment.ORDER_NUMBER_ARGS, intent.getStringExtra("order_number"));
        args.putBoolean(FondyPaymentFragment.FROM_GPAY_ARGS, intent.getBooleanExtra("from_gpay", false));
        FondyPaymentFragment fragment = FondyPaymentFragment.newInstance();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getFragmentTag(int position) {
        return FondyPaymentFragment.TAG;
    }

    private FondyPaymentFragment fragment() {
        return (FondyPaymentFragment) getSupportFragmentManager().findFragmentByTag(FondyPaymentFragment.TAG);
    }

    /** Back is ignored while a payment is pending. */
    @Override
    public void onBackPressed() {
        if (fragment() == null || fragment().canBackPress()) {
            super.onBackPressed();
        }
    }

    /** Google Pay answers this activity; the fragment completes the payment. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getIntent().getBooleanExtra("from_gpay", false) && fragment() != null) {
            fragment().hasGooglePlayCompleted(requestCode, data);
        }
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }
}
