/*
 * Hosts the discounts-and-promo fragment and, while resumed, listens on the app event bus for
 * requests to show a promo's detail. Each handler stores in promoTypeId which kind of dialog is
 * wanted and then calls getPromoDetail. That method fetches the detail, posts spinner show/hide
 * events, and opens either an advertising dialog or a web-view detail dialog. For the
 * REWARD_PAYPAL promo type, the dialog's accept action opens CreditRechargeActivity with
 * FROM_DISCOUNT_AND_PROMO, and any non-cancelled result from it finishes this screen too. Pending
 * requests are held in one CompositeDisposable and cleared on destroy.
 */
package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.PromoDetailEvent;
import com.renrafen.vending.manager.eventbus.event.PromoRequestEvent;
import com.renrafen.vending.manager.eventbus.event.ShowSpinnerEvent;
import com.renrafen.vending.model.PromoType;
import com.renrafen.vending.model.dto.PromoAdvResponse;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.ui.fragment.DiscountsAndPromoFragment;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * <p>Container activity for {@link DiscountsAndPromoFragment}.
 * <p>This class is a subclass of {@link SingleFragmentNoFullScreenActivity}.
 */
public class DiscountsAndPromoActivity extends SingleFragmentNoFullScreenActivity
        implements ErrorDialog.ErrorDialogListener {
    /**
     * Request code for starting CreditRechargeActivity from the detail dialog, matched in
     * onActivityResult; onBackPressed also passes it to setResult as a result code.
     */
    public static final int FROM_DISCOUNT_AND_PROMO = 14;
    /**
     * Holds every promo-detail request started by getPromoDetail, so onDestroy can cancel the ones
     * still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private int mPromoId;
    private int mPromoAdvId;
    /**
     * Holds the name() of a Promo constant. Each event handler sets it before its request, and
     * getPromoDetail copies it when the request starts to choose which dialog to show.
     */
    private String promoTypeId;

    /**
     * Only the constant names are used, as string tags stored in promoTypeId and compared
     * case-insensitively in getPromoDetail.
     */
    private enum Promo {
        PROMO_ADV_ID, PROMO_ID
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent status bar plus layout-stable and layout-fullscreen flags lets the content
        // draw behind the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setToolbarTitle("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow finishes without calling setResult, so the caller gets
            // RESULT_CANCELED, unlike onBackPressed.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so promo events posted while this screen is paused are
        // not delivered here.
        BusManager.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusManager.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Disposing pending requests here stops their callbacks from opening dialogs on a
        // destroyed activity.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected Fragment createFragment(int masterId) {
        return DiscountsAndPromoFragment.newInstance(masterId);
    }

    @Override
    protected String getFragmentTag(final int mContentId) {
        return DiscountsAndPromoFragment.TAG;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FROM_DISCOUNT_AND_PROMO) {
            // Any result other than RESULT_CANCELED closes this screen as well. For example,
            // RESULT_OK (-1) from the recharge screen finishes it, while backing out of recharge
            // leaves it open.
            if (resultCode != Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Subscribe
    public void onDiscountDetailEvent(PromoDetailEvent event) {
        // Detail events always take the web-view path with no reward amount, so no credit preset
        // is added.
        promoTypeId = Promo.PROMO_ID.name();
        getPromoDetail(String.valueOf(event.promoId), event.promoType, null);
    }

    @Subscribe
    public void onAdvRequestEvent(PromoRequestEvent event) {
        // event.type must be non-null here. A case-insensitive match on ADV gives the advertising
        // dialog; any other type gives the web-view dialog. Both branches forward the reward
        // amount.
        if (event.type.equalsIgnoreCase(PromoType.ADV.toString())) {
            promoTypeId = Promo.PROMO_ADV_ID.name();
            getPromoDetail(String.valueOf(event.promoId), event.type, event.promoRewardAmount);
        } else {
            promoTypeId = Promo.PROMO_ID.name();
            getPromoDetail(String.valueOf(event.promoId), event.type, event.promoRewardAmount);
        }
    }

    private void getPromoDetail(String promoId, final String promoType, final String promoRewardAmount) {
        // Captures the tag when the request starts, so if a later event overwrites promoTypeId
        // before this response arrives, it does not change which dialog this response opens.
        final String requestPromoTypeId = promoTypeId;
        disposables.add(
                SmartVendingClient.INSTANCE.getPromoDetail(this, promoId, promoType)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            BusManager.getInstance().post(new ShowSpinnerEvent(true));
                        })
                        .doOnTerminate(() -> {
                            BusManager.getInstance().post(new ShowSpinnerEvent(false));
                        })
                        .doOnError(e -> {
                            BusManager.getInstance().post(new ShowSpinnerEvent(false));
                        })
                        .subscribe(response -> {
                            BusManager.getInstance().post(new ShowSpinnerEvent(false));
                            if (requestPromoTypeId.equalsIgnoreCase(Promo.PROMO_ADV_ID.name())) {
                                PromoAdvResponse advDetail = response;
                                AlertDialogManager.INSTANCE.showAdvPromoDialog(
                                        DiscountsAndPromoActivity.this,
                                        advDetail.getContent(),
                                        null);
                            } else if (requestPromoTypeId.equalsIgnoreCase(Promo.PROMO_ID.name())) {
                                // Only when promoType matches REWARD_PAYPAL are a button label and
                                // click listener passed. For a null or any other type, both
                                // arguments are null.
                                AlertDialogManager.INSTANCE.showWebViewPromoDetailDialog(
                                        DiscountsAndPromoActivity.this,
                                        response.getContent(),
                                        (promoType != null) ? promoType.equalsIgnoreCase(PromoType.REWARD_PAYPAL.toString()) ? Integer.valueOf(R.string.promoDetailAcceptRechargeButton) : null : null,
                                        (promoType != null)
                                                ?
                                                promoType.equalsIgnoreCase(PromoType.REWARD_PAYPAL.toString())
                                                        ?
                                                        (dialog, which) -> {
                                                            // With no activated wallet, a notice alert is shown
                                                            // instead of opening the recharge screen.
                                                            if (UserWalletDAO.activatedWalletsSize() == 0) {
                                                                AlertDialogManager.INSTANCE.showAlert(
                                                                        DiscountsAndPromoActivity.this,
                                                                        R.string.notice_dialog_title,
                                                                        R.string.credit_recharge_wallet_not_set_message,
                                                                        R.string.generic_close, null, null, null
                                                                );
                                                            } else {
                                                                Intent intent = new Intent(
                                                                        DiscountsAndPromoActivity.this,
                                                                        CreditRechargeActivity.class);
                                                                if (promoRewardAmount != null) {
                                                                    // The amount string is parsed as a float and
                                                                    // truncated, e.g. "12.5" gives a preset of 12. A
                                                                    // non-numeric string throws NumberFormatException.
                                                                    intent.putExtra("CREDIT_PACK_PRESET",
                                                                            Float.valueOf(promoRewardAmount).intValue());
                                                                }
                                                                // Started for result so that onActivityResult can
                                                                // close this screen once recharge ends without
                                                                // cancelling.
                                                                startActivityForResult(intent, FROM_DISCOUNT_AND_PROMO);
                                                            }
                                                        }
                                                        :
                                                        null
                                                :
                                                null);
                            }
                        }, e -> {
                            BusManager.getInstance().post(new ShowSpinnerEvent(false));

                            // The tag lookup keeps repeated failures from stacking more than one
                            // error dialog.
                            if (getSupportFragmentManager().findFragmentByTag(ErrorDialog.TAG) == null) {
                                ErrorDialog.newInstance(getString(R.string.adv_promo_generic_error),
                                        getString(R.string.notice_dialog_title))
                                        .show(getSupportFragmentManager(), ErrorDialog.TAG);
                            }
                        }));
    }

    /**
     * Dismissing the error dialog needs no follow-up action on this screen.
     */
    @Override
    public void onDismiss(ErrorDialog dialog) {

    }

    @Override
    public void onBackPressed() {
        // The caller receives FROM_DISCOUNT_AND_PROMO (14) as the result code instead of a
        // standard Activity result.
        setResult(FROM_DISCOUNT_AND_PROMO);
        super.onBackPressed();
    }

    @Override
    protected Activity getActivityForDispatch() {
        // This screen uses itself as the activity for dispatch.
        return this;
    }

}
