/*
 * Hosts the privacy and terms screen, showing either the app-wide consent fragment or one wallet's
 * consent fragment, and lets the user move between them through a bottom sheet that lists the
 * active wallets. The fragments report each toggle through the two update interfaces or through
 * bus events. Each handler builds a complete consent model and stores it in a Tmp field, then
 * sends it to the server through SmartVendingClient. The model is written to Realm only after the
 * server accepts it. Subscribe handlers run only between onResume and onPause, when the activity
 * is registered on the bus. A successful save outside ABOUT_INFO mode closes the activity with
 * result 2, and a failed save inside ABOUT_INFO mode posts RollbackSwitchSelected so the fragment
 * can revert its switch.
 */
package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.shagi.materialdatepicker.date.DatePickerFragmentDialog;
import com.renrafen.vending.R;
import com.renrafen.vending.manager.analytics.AnalyticsManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.ConfirmUserPrivacy;
import com.renrafen.vending.manager.eventbus.event.ConfirmWalletPrivacy;
import com.renrafen.vending.manager.eventbus.event.CorrectAgeInsertedEvent;
import com.renrafen.vending.manager.eventbus.event.ErrorAgeInsertedEvent;
import com.renrafen.vending.manager.eventbus.event.HandlePrivacyAndTermsMsgEvent;
import com.renrafen.vending.manager.eventbus.event.OpenChooseWalletBottomSheetEvent;
import com.renrafen.vending.manager.eventbus.event.OpenPromoAuthDialog;
import com.renrafen.vending.manager.eventbus.event.OpenPromoAuthWalletDialog;
import com.renrafen.vending.manager.eventbus.event.PromoAuthAccessEvent;
import com.renrafen.vending.manager.eventbus.event.PromoAuthAccessWalletEvent;
import com.renrafen.vending.manager.eventbus.event.PromoAuthEvent;
import com.renrafen.vending.manager.eventbus.event.PromoAuthWalletEvent;
import com.renrafen.vending.manager.eventbus.event.RemoveLoadingSpinnerEvent;
import com.renrafen.vending.manager.eventbus.event.RollbackSwitchSelected;
import com.renrafen.vending.manager.eventbus.event.StatisticAuthEvent;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.model.dto.UserPrivacyAndTermsModel;
import com.renrafen.vending.model.dto.UserProfile;
import com.renrafen.vending.model.dto.WalletPrivacyAndTermsModel;
import com.renrafen.vending.model.singlerow.RowItem;
import com.renrafen.vending.model.singlerow.WalletRowItem;
import com.renrafen.vending.persistence.dao.PrivacyAndTermsDAO;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.PrivacyAndTermsRealmEntity;
import com.renrafen.vending.persistence.entity.UserRealmEntity;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.adapter.MultiWalletSheetAdapter;
import com.renrafen.vending.ui.fragment.PrivacyAndTermsFragment;
import com.renrafen.vending.ui.fragment.WalletPrivacyAndTermsFragment;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.bottomsheet.BottomSheetListDialog;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.renrafen.vending.ui.widget.dialogs.DatePickerEditProfileDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.util.FormatUtil;
import com.renrafen.vending.util.OSUtils;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.exceptions.UserNotFoundException;
import com.renrafen.vending.util.logger.logdatamodel.SwitchWalletType;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.os.UpdateProfileUtil;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the callbacks of both consent fragments, the error dialog and the bottom sheet, so
 * every user action on this screen ends in one of the handlers below.
 */
public class PrivacyAndTermsActivity extends SingleFragmentNoFullScreenActivity implements
        ErrorDialog.ErrorDialogListener,
        PrivacyAndTermsFragment.UpdatePrivacyAndTermsInterface,
        WalletPrivacyAndTermsFragment.UpdateWalletPrivacyAndTermsInterface,
        BottomSheetListDialog.OnBottomSheetListDialogListener {

    private static final String TAG = "PrivacyAndTermsActivity";

    /**
     * Used as the fragment tag of the under-age error dialog, so a second dialog is not stacked
     * while one is already showing.
     */
    private static final String INPUT_AGE_ERROR = "INPUT_AGE_ERROR";
    private static final String CHECK_MAIL_GENERIC_ERROR = "CHECK_MAIL_GENERIC_ERROR";
    private static final String CHECK_MAIL_CODE_VALIDATION_ERROR = "CHECK_MAIL_CODE_VALIDATION_ERROR";
    /**
     * The Tmp fields carry the model and ids from the moment a request is built until its success
     * callback. The app-wide callback reads the field, not a captured copy, so a newer update made
     * before an older response arrives decides what gets persisted. The wallet callback uses the
     * model and brand captured when its request was made.
     */
    private String mUserIdTmp;
    private UserPrivacyAndTermsModel mUserPrivacyAndTermsModelTmp;
    private String mWalletBrandTmp;
    private WalletPrivacyAndTermsModel mWalletPrivacyAndTermsModelTmp;
    /**
     * Read once in onCreate from the SWITCH_WALLET_TYPE extra. After a successful wallet update it
     * decides whether that wallet is also saved as the current wallet.
     */
    private String mSwitchWalletType;
    /**
     * Guards against stacking bottom sheets. It is set when a sheet is shown and cleared when a
     * row is clicked or the sheet is dismissed, so repeated open events while a sheet is up are
     * ignored.
     */
    private boolean showBottomSheet;

    /**
     * Holds every in-flight request subscription. Clearing it in onDestroy disposes them, so no
     * success or error callback runs against a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    @Override
    protected void onResume() {
        super.onResume();
        // From here until onPause this activity receives the bus events handled by the Subscribe
        // methods below. While it is paused, none of them run.
        BusManager.getInstance().register(this);
        HttpManager.getInstance().registerHttpManager(this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors the registration order in onResume, so no
        // event reaches a paused activity.
        BusManager.getInstance().unregister(this);
        HttpManager.getInstance().unregisterHttpManager(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // clear disposes all pending requests but leaves the container usable. A response that
        // arrives later therefore never calls setResult or finish on this instance.
        disposables.clear();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // A transparent status bar together with the LAYOUT_STABLE and LAYOUT_FULLSCREEN flags
        // lets the content draw behind the status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (getSupportActionBar() != null) {
            // In ABOUT_INFO mode the screen is reached as a settings page, and the up arrow is
            // hidden. The home handler below still finishes the activity if the item is selected.
            if (this.getIntent().getBooleanExtra("ABOUT_INFO", false)) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
        }

        // May be null. checkSwitchType and the null check in the wallet success callback both
        // treat null as no switch.
        mSwitchWalletType = getIntent().getStringExtra("SWITCH_WALLET_TYPE");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The position is not used. The fragment type depends only on the WALLET_BRAND extra: null or
     * empty gives the app-wide fragment with ABOUT_INFO and BIRTH_DAY_FROM_FB, and any other value
     * gives the wallet fragment with that brand. The extra BLE_NAME_FOR_PP is forwarded under the
     * argument key BLE_NAME. ABOUT_INFO defaults to false here.
     */
    @Override
    protected Fragment createFragment(int position) {
        Fragment f;
        if (getIntent().getStringExtra("WALLET_BRAND")==null || getIntent().getStringExtra("WALLET_BRAND").isEmpty()) {
            if (getSupportActionBar() != null) {
                setToolbarTitle("");
            }
            f = PrivacyAndTermsFragment.newInstance();

            Bundle arguments = new Bundle();
            arguments.putBoolean("ABOUT_INFO", getIntent().getBooleanExtra("ABOUT_INFO", false));
            arguments.putString("BIRTH_DAY_FROM_FB", getIntent().getStringExtra("BIRTH_DAY_FROM_FB"));
            f.setArguments(arguments);
        } else {
            if(getSupportActionBar()!=null)
                setToolbarTitle("");

            f = WalletPrivacyAndTermsFragment.newInstance();

            Bundle arguments = new Bundle();
            arguments.putBoolean("ABOUT_INFO", getIntent().getBooleanExtra("ABOUT_INFO", false));
            arguments.putString("WALLET_BRAND", getIntent().getStringExtra("WALLET_BRAND"));
            arguments.putString("BLE_NAME", getIntent().getStringExtra("BLE_NAME_FOR_PP"));
            f.setArguments(arguments);
        }
        return f;
    }

    /**
     * Opened from the bottom sheet. It replaces whatever fragment is in fragmentContainer without
     * adding a back stack entry, so back leaves the activity rather than returning to the previous
     * fragment. ABOUT_INFO defaults to true here when the intent lacks it, so a fragment opened
     * this way behaves as a settings page. The bundle carries only ABOUT_INFO and the brand.
     */
    public void openWalletPrivacyAndTermsFragment(String walletBrand) {
        if (getSupportActionBar()!=null)
            getSupportActionBar().setTitle(WidgetUtil.setFontRomanOnString("", this));

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment f = WalletPrivacyAndTermsFragment.newInstance();

        Bundle arguments = new Bundle();
        arguments.putBoolean("ABOUT_INFO", getIntent().getBooleanExtra("ABOUT_INFO", true));
        arguments.putString("WALLET_BRAND", walletBrand);
        f.setArguments(arguments);
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, f, WalletPrivacyAndTermsFragment.TAG)
                .commit();
    }

    /**
     * The app-wide counterpart of openWalletPrivacyAndTermsFragment. It replaces the container
     * content without a back stack entry, and ABOUT_INFO defaults to true when the extra is
     * absent.
     */
    public void openPrivacyAndTermsFragment() {
        if (getSupportActionBar()!=null)
            getSupportActionBar().setTitle(WidgetUtil.setFontRomanOnString("", this));

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = PrivacyAndTermsFragment.newInstance();

        Bundle arguments = new Bundle();
        arguments.putBoolean("ABOUT_INFO", getIntent().getBooleanExtra("ABOUT_INFO", true));
        f.setArguments(arguments);
        fragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, f, PrivacyAndTermsFragment.TAG)
                .commit();
    }

    /**
     * Returns the app-wide fragment tag whichever fragment createFragment built. The two open
     * methods tag their fragments with each fragment's own TAG.
     */
    @Override
    protected String getFragmentTag(int position) {
        return PrivacyAndTermsFragment.TAG;
    }

    /**
     * Opens a birth date picker seeded from the fragment's current text, with future dates blocked
     * by setMaxDate. A pick under 16 years clears editBirth and shows the age error dialog, whose
     * dismissal later posts ErrorAgeInsertedEvent through onDismiss. Any other pick posts
     * CorrectAgeInsertedEvent with the picker's year, month and day. For example, an age of 15
     * clears the field, and an age of exactly 16 is accepted.
     */
    @Subscribe
    public void onDatePickerOpenDialog(PrivacyAndTermsFragment.OpenDatePickerEvent event) {
        Calendar initialDate = FormatUtil.getCalendarInitialDate(event.date);
        DatePickerFragmentDialog datePickerDialog = DatePickerFragmentDialog.newInstance((view, year, monthOfYear, dayOfMonth) -> {
            // editBirth is looked up through the activity, so the fragment layout currently
            // attached to fragmentContainer must contain it when the date is picked.
            EditText editBirth = findViewById(R.id.editBirth);
            if (FormatUtil.getAge(year, monthOfYear, dayOfMonth) < 16) {
                editBirth.setText("");
                // The tag check keeps a single error dialog, even if the user picks an invalid
                // date again before dismissing the first one.
                if (getSupportFragmentManager().findFragmentByTag(INPUT_AGE_ERROR) == null) {
                    ErrorDialog.newInstance(R.string.age_error_message).show(getSupportFragmentManager(), INPUT_AGE_ERROR);
                }
            } else {
                BusManager.getInstance().post(new CorrectAgeInsertedEvent(year, monthOfYear, dayOfMonth));
            }
        }, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));
        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        datePickerDialog.setMaxDate(System.currentTimeMillis());
        datePickerDialog.setCancelColor(colorPrimary);
        datePickerDialog.setOkColor(colorPrimary);
        datePickerDialog.setAccentColor(colorPrimary);
        datePickerDialog.setTitle(getString(R.string.birthdayDialogTitle));
        datePickerDialog.setCancelText(R.string.generic_cancel);
        datePickerDialog.setOkText(R.string.generic_confirm_button);
        // The DatePickerEditProfileDialog tag is reused only as a key, so a second open event
        // while a picker is showing does nothing.
        if (getSupportFragmentManager().findFragmentByTag(DatePickerEditProfileDialog.TAG) == null) {
            datePickerDialog.show(getSupportFragmentManager(), DatePickerEditProfileDialog.TAG);
        }
    }


    @Subscribe
    public void onOpenChooseWalletBottomSheetEvent(OpenChooseWalletBottomSheetEvent event) {
        showBottomSheetMenu();
    }

    /**
     * Builds the rows inside one Realm instance, which is closed when the try block ends. The
     * first row is a marker row with brand "99", labelled with the app name, and one row follows
     * per active wallet in the order UserWalletDAO returns them. Clicking the "99" row opens the
     * app-wide fragment, and any other row opens that brand's wallet fragment.
     */
    public void showBottomSheetMenu() {
        try (Realm realm = Realm.getDefaultInstance()) {

            List<WalletRealmEntity> multiWalletList = UserWalletDAO.getAllActiveUserWallet(realm);
            List<RowItem> multiWalletListTitle = new ArrayList<>();
            multiWalletListTitle.add(new WalletRowItem("99", getString(R.string.privacy_terms_app_name, getString(R.string.app_name))));
            for (WalletRealmEntity wallet : multiWalletList) {
                multiWalletListTitle.add(new WalletRowItem(wallet.getWalletBrand(), wallet.getWalletName()));
            }
            // The sheet object is created on every call, but it is shown only when no other sheet
            // is up.
            BottomSheetListDialog switchWalletBottomSheet = new BottomSheetListDialog(this, R.string.title_bottom_sheet_choose_wallet, this);

            if (!showBottomSheet) {
                showBottomSheet=true;
                switchWalletBottomSheet.showMultiWallet(new MultiWalletSheetAdapter(multiWalletListTitle, new MultiWalletSheetAdapter.MultiWalletClickListener() {
                    @Override
                    public void onSheetItemClick(RowItem item) {
                        // The flag is reset here as well as in onDismiss, so a row click always
                        // re-enables the sheet even though dismiss is called programmatically.
                        showBottomSheet = false;
                        switchWalletBottomSheet.dismiss();
                        if (item instanceof WalletRowItem) {

                            WalletRowItem currentWallet = (WalletRowItem) item;
                            if (currentWallet.getWalletBrand().equals("99")) {
                               openPrivacyAndTermsFragment();
                            } else {
                                openWalletPrivacyAndTermsFragment(currentWallet.getWalletBrand());
                            }
                        }

                    }
                }, this));
            }
        }
    }


    /**
     * Called when an ErrorDialog is dismissed. In this activity only the under-age dialog is
     * created, so the fragment is told that the entered age was rejected.
     */
    @Override
    public void onDismiss(ErrorDialog dialog) {
        BusManager.getInstance().post(new ErrorAgeInsertedEvent());
    }


    /**
     * Changes only the app-wide promotional flag. The other three flags are copied from the stored
     * app entity, so the server receives the full set. For example, with stored values legal true,
     * transfer false, promo false and elaboration true, turning promo on sends true, false, true,
     * true. If no user is stored, the stack trace is printed and nothing is sent.
     */
    @Override
    public void updatePromo(boolean promotionalCommunication) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getAppPrivacyAndTerms(realm);
            mUserPrivacyAndTermsModelTmp = new UserPrivacyAndTermsModel();
            mUserPrivacyAndTermsModelTmp.setLegalContentAccepted(privacyAndTermsRealmEntity.getLegalContentAccepted());
            mUserPrivacyAndTermsModelTmp.setPersonalDataTransfer(privacyAndTermsRealmEntity.getPersonalDataTransfer());
            mUserPrivacyAndTermsModelTmp.setPromotionalCommunication(promotionalCommunication);
            mUserPrivacyAndTermsModelTmp.setPersonalDataElaboration(privacyAndTermsRealmEntity.getPersonalDataElaboration());
            mUserIdTmp = user.getUserId();

            callPrivacyAndTermsUpdate();
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as updatePromo, with personalDataElaboration as the one flag taken from the
     * argument and the rest copied from the stored app entity.
     */
    @Override
    public void updateStatisticSearch(boolean personalDataElaboration) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getAppPrivacyAndTerms(realm);
            mUserPrivacyAndTermsModelTmp = new UserPrivacyAndTermsModel();
            mUserPrivacyAndTermsModelTmp.setLegalContentAccepted(privacyAndTermsRealmEntity.getLegalContentAccepted());
            mUserPrivacyAndTermsModelTmp.setPersonalDataTransfer(privacyAndTermsRealmEntity.getPersonalDataTransfer());
            mUserPrivacyAndTermsModelTmp.setPromotionalCommunication(privacyAndTermsRealmEntity.getPromotionalCommunication());
            mUserPrivacyAndTermsModelTmp.setPersonalDataElaboration(personalDataElaboration);
            mUserIdTmp = user.getUserId();
            callPrivacyAndTermsUpdate();
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as updatePromo, with personalDataTransfer taken from the argument and the other
     * flags copied from the stored app entity.
     */
    @Override
    public void updateThirdPartSwitch(boolean personalDataTransfer) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getAppPrivacyAndTerms(realm);
            mUserPrivacyAndTermsModelTmp = new UserPrivacyAndTermsModel();
            mUserPrivacyAndTermsModelTmp.setLegalContentAccepted(privacyAndTermsRealmEntity.getLegalContentAccepted());
            mUserPrivacyAndTermsModelTmp.setPersonalDataTransfer(personalDataTransfer);
            mUserPrivacyAndTermsModelTmp.setPromotionalCommunication(privacyAndTermsRealmEntity.getPromotionalCommunication());
            mUserPrivacyAndTermsModelTmp.setPersonalDataElaboration(privacyAndTermsRealmEntity.getPersonalDataElaboration());
            mUserIdTmp = user.getUserId();
            callPrivacyAndTermsUpdate();
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only for the USER_CHANGE_WALLET, TAP and VM_SELECT names, compared by their
     * toString value. Null or any other string gives false.
     */
    private boolean checkSwitchType(String type) {
        return (SwitchWalletType.USER_CHANGE_WALLET.toString().equals(type) ||
                SwitchWalletType.TAP.toString().equals(type)) ||
                SwitchWalletType.VM_SELECT.toString().equals(type);
    }

    /**
     * Used when the fragment confirms a complete set of choices. All five flags, including the
     * no-profiling promotional flag, come from the event rather than from Realm.
     */
    @Subscribe
    public void onConfirmUserPrivacy(ConfirmUserPrivacy event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            mUserPrivacyAndTermsModelTmp = new UserPrivacyAndTermsModel();
            mUserPrivacyAndTermsModelTmp.setLegalContentAccepted(event.privacyAndTermsModel.isLegalContentAccepted());
            mUserPrivacyAndTermsModelTmp.setPersonalDataTransfer(event.privacyAndTermsModel.isPersonalDataTransfer());
            mUserPrivacyAndTermsModelTmp.setPromotionalCommunication(event.privacyAndTermsModel.isPromotionalCommunication());
            mUserPrivacyAndTermsModelTmp.setPromotionalNoProfilingCommunication(event.privacyAndTermsModel.isPromotionalNoProfilingCommunication());
            mUserPrivacyAndTermsModelTmp.setPersonalDataElaboration(event.privacyAndTermsModel.isPersonalDataElaboration());
            mUserIdTmp = user.getUserId();

            callPrivacyAndTermsUpdate();
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wallet counterpart of onConfirmUserPrivacy. The brand and BLE name come with the event and
     * are passed straight to the wallet update.
     */
    @Subscribe
    public void onConfirmWalletPrivacy(ConfirmWalletPrivacy event) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            mWalletPrivacyAndTermsModelTmp = new WalletPrivacyAndTermsModel();
            mWalletPrivacyAndTermsModelTmp.setLegalContentAccepted(event.privacyAndTermsModel.isLegalContentAccepted());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataTransfer(event.privacyAndTermsModel.isPersonalDataTransfer());
            mWalletPrivacyAndTermsModelTmp.setPromotionalCommunication(event.privacyAndTermsModel.isPromotionalCommunication());
            mWalletPrivacyAndTermsModelTmp.setPromotionalNoProfilingCommunication(event.privacyAndTermsModel.isPromotionalNoProfilingCommunication());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataElaboration(event.privacyAndTermsModel.isPersonalDataElaboration());
            mUserIdTmp = user.getUserId();
            callWalletPrivacyAndTermsUpdate(event.walletBrand, event.bleName);
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the marketing sign-up analytics event every time, then asks for confirmation.
     * ACCEPT_LEGAL_CONTENT answers with PromoAuthAccessEvent, CHANGE_STATISTIC answers with
     * StatisticAuthEvent, and any other type answers with PromoAuthEvent. In each dialog the first
     * button posts false and the confirm button posts true, so the fragment decides what each
     * answer means.
     */
    @Subscribe
    public void onOpenPromoAuthDialog(OpenPromoAuthDialog event) {
        AnalyticsManager.getInstance(this).logSignUpMarketingEvent(this);
        if (event.type.equals("ACCEPT_LEGAL_CONTENT")) {
            AlertDialogManager.INSTANCE.showAdvDialog(
                    this,
                    R.string.are_you_sure_title,
                    R.string.are_you_sure_message,
                    R.string.go_to_settings,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthAccessEvent(false)),
                    R.string.confirm_choose,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthAccessEvent(true)),
                    null, false
            );
        }  else if (event.type.equals("CHANGE_STATISTIC")) {
            AlertDialogManager.INSTANCE.showAdvDialog(
                    this,
                    R.string.are_you_sure_title,
                    R.string.are_you_sure_message,
                    R.string.turn_on_choose,
                    (dialog, which) -> BusManager.getInstance().post(new StatisticAuthEvent(false)),
                    R.string.confirm_choose,
                    (dialog, which) -> BusManager.getInstance().post(new StatisticAuthEvent(true)),
                    null, false
            );
        } else {
            AlertDialogManager.INSTANCE.showAdvDialog(
                    this,
                    R.string.are_you_sure_title,
                    R.string.are_you_sure_message,
                    R.string.turn_on_choose,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthEvent(false)),
                    R.string.confirm_choose,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthEvent(true)),
                    null, false
            );
        }
    }


    /**
     * Wallet counterpart of the promo confirmation. When accept is set, the answer arrives as
     * PromoAuthAccessWalletEvent, with the first button labelled go to settings. Otherwise it
     * arrives as PromoAuthWalletEvent. In both dialogs false comes from the first button and true
     * from confirm.
     */
    @Subscribe
    public void onOpenPromoAuthWalletDialog(OpenPromoAuthWalletDialog event) {
        if (event.accept) {
            AlertDialogManager.INSTANCE.showAdvDialog(
                    this,
                    R.string.are_you_sure_title,
                    R.string.are_you_sure_message,
                    R.string.go_to_settings,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthAccessWalletEvent(false)),
                    R.string.confirm_choose,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthAccessWalletEvent(true)),
                    null, false
            );
        } else {
            AlertDialogManager.INSTANCE.showAdvDialog(
                    this,
                    R.string.are_you_sure_title,
                    R.string.are_you_sure_message,
                    R.string.turn_on_choose,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthWalletEvent(false)),
                    R.string.confirm_choose,
                    (dialog, which) -> BusManager.getInstance().post(new PromoAuthWalletEvent(true)),
                    null, false
            );
        }
    }


    /**
     * Expects mUserPrivacyAndTermsModelTmp and mUserIdTmp to have been set by the caller just
     * before. The stored user id is parsed with Integer.valueOf, so it must be a decimal integer
     * string. Offline, only a notice dialog is shown, and neither the server nor Realm is touched.
     */
    private void callPrivacyAndTermsUpdate() {
        if (OSUtils.hasInternetConnection(this)) {
            UserProfile userProfile = new UserProfile();
            userProfile.setUserPrivacy(mUserPrivacyAndTermsModelTmp);
            userProfile.setUserId(Integer.valueOf(mUserIdTmp));
            updateUserPrivacy(userProfile);
        } else {
            Alert.FullscreenWithMessage alert = new Alert.FullscreenWithMessage(
                    R.string.notice_dialog_title,
                    this.getString(R.string.error_no_internet_connection),
                    R.string.generic_close, null, null, null, null);
            AlertDialogManager.INSTANCE.showNewAlertDialog(this, alert, null);
        }
    }

    /**
     * Wraps the consent model in a profile through UpdateProfileUtil and authenticates with the
     * stored access token. RemoveLoadingSpinnerEvent can be posted several times for one request,
     * from doOnTerminate, doOnError and the callbacks, so its subscribers must accept repeats.
     */
    private void updateUserPrivacy(UserProfile userProfile) {
        disposables.add(SmartVendingClient.INSTANCE.updateProfileForEditing(
                this,
                UpdateProfileUtil.INSTANCE.generateProfileFromUser(userProfile),
                UserDAO.getOAuthTokens().get("accessToken")
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> { })
                .doOnTerminate(() -> BusManager.getInstance().post(new RemoveLoadingSpinnerEvent()))
                .doOnError(throwable -> BusManager.getInstance().post(new RemoveLoadingSpinnerEvent()))
                .subscribe(
                response -> {
                    // Persists the Tmp model only after the server accepted it. On error Realm
                    // keeps the previous values, which are also the ones the next partial update
                    // copies from.
                    PrivacyAndTermsDAO.updateUserPrivacy(mUserPrivacyAndTermsModelTmp, this);
                    BusManager.getInstance().post(new RemoveLoadingSpinnerEvent());
                    BusManager.getInstance().post(new HandlePrivacyAndTermsMsgEvent());
                    // Outside ABOUT_INFO mode the screen was opened as a required step, so the
                    // caller receives result 2 and the activity closes. In ABOUT_INFO mode it
                    // stays open for further changes.
                    if (!getIntent().getBooleanExtra("ABOUT_INFO", false)) {
                        setResult(2);
                        this.finish();
                    }
                },
                error -> {
                    BusManager.getInstance().post(new RemoveLoadingSpinnerEvent());
                    //Roll back successful on error
                    if (getIntent().getBooleanExtra("ABOUT_INFO", false)) {
                        BusManager.getInstance().post(new RollbackSwitchSelected());
                    }

                }
        ));
    }

    /**
     * The brand is stored only when a request will actually be made. updateWalletPrivacy reads it
     * at once into a final local. Offline, a notice dialog is shown and no request is made.
     */
    private void callWalletPrivacyAndTermsUpdate(String walletBrand, String bleName) {
        if (OSUtils.hasInternetConnection(this)) {
            mWalletBrandTmp = walletBrand;
            updateWalletPrivacy(mWalletPrivacyAndTermsModelTmp, bleName);
        } else {
            Alert.FullscreenWithMessage alert = new Alert.FullscreenWithMessage(
                    R.string.notice_dialog_title,
                    this.getString(R.string.error_no_internet_connection),
                    R.string.generic_close, null, null, null, null);
            AlertDialogManager.INSTANCE.showNewAlertDialog(this, alert, null);
        }
    }

    /**
     * The success callback takes no value, so only completion matters. The brand is captured
     * before subscribing, which means a later call that overwrites mWalletBrandTmp cannot redirect
     * where this response is saved.
     */
    private void updateWalletPrivacy(WalletPrivacyAndTermsModel walletPrivacyAndTermsModel, String bleName) {
        final String walletBrand = mWalletBrandTmp;
        disposables.add(SmartVendingClient.INSTANCE.updateWalletPrivacy(
                this,
                walletPrivacyAndTermsModel,
                bleName,
                null
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> { })
                .doOnTerminate(() -> BusManager.getInstance().post(new RemoveLoadingSpinnerEvent()))
                .subscribe(
                        () -> {
                            // With a null or empty brand, nothing is written to Realm and no
                            // wallet switch happens, but the screen still posts its events and may
                            // close.
                            if(walletBrand != null && !walletBrand.isEmpty()) {
                                PrivacyAndTermsDAO.updateWalletPrivacyByBrand(walletPrivacyAndTermsModel, walletBrand);
                                //Save the wallet as current when this screen was reached through a wallet switch
                                if (mSwitchWalletType != null && !mSwitchWalletType.isEmpty() && checkSwitchType(mSwitchWalletType)) {
                                    // Whichever of the three switch types arrived, the wallet is
                                    // saved as current with type USER_CHANGE_WALLET, using the
                                    // logged-in user id.
                                    MultiWalletManager.saveCurrentWalletWithUserId(walletBrand, UserDAO.getLoggedUserId(), true, SwitchWalletType.USER_CHANGE_WALLET, this, false);
                                }
                            }

                            BusManager.getInstance().post(new RemoveLoadingSpinnerEvent());
                            BusManager.getInstance().post(new HandlePrivacyAndTermsMsgEvent());
                            // Outside ABOUT_INFO mode the caller receives result 2 and the
                            // activity closes, whether or not QRCODE_SCAN is set.
                            if (!getIntent().getBooleanExtra("ABOUT_INFO", false)) {
                                if (getIntent().getBooleanExtra("QRCODE_SCAN", false)) {
                                    setResult(2);
                                }
                                setResult(2);
                                this.finish();
                            }
                        },
                        error -> {
                            BusManager.getInstance().post(new RemoveLoadingSpinnerEvent());
                            //Roll back successful on error
                            if (getIntent().getBooleanExtra("ABOUT_INFO", false)) {
                                BusManager.getInstance().post(new RollbackSwitchSelected());
                            }
                        }
                ));
    }



    /**
     * Wallet-level promotional change. The other four flags, including the no-profiling
     * promotional flag, are copied from the entity stored for this brand, so the server receives
     * the whole wallet consent. If no user is stored, the stack trace is printed and no request is
     * made.
     */
    @Override
    public void updateWalletPromo(boolean promotionalCommunication, String walletBrand, String bleName) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand,realm);
            mWalletPrivacyAndTermsModelTmp = new WalletPrivacyAndTermsModel();
            mWalletPrivacyAndTermsModelTmp.setLegalContentAccepted(privacyAndTermsRealmEntity.getLegalContentAccepted());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataTransfer(privacyAndTermsRealmEntity.getPersonalDataTransfer());
            mWalletPrivacyAndTermsModelTmp.setPromotionalNoProfilingCommunication(privacyAndTermsRealmEntity.getPromotionalNoProfilingCommunication());
            mWalletPrivacyAndTermsModelTmp.setPromotionalCommunication(promotionalCommunication);
            mWalletPrivacyAndTermsModelTmp.setPersonalDataElaboration(privacyAndTermsRealmEntity.getPersonalDataElaboration());
            mUserIdTmp = user.getUserId();

            callWalletPrivacyAndTermsUpdate(walletBrand, bleName);
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same pattern as updateWalletPromo, with the no-profiling promotional flag taken from the
     * argument and the rest copied from the brand's stored entity.
     */
    @Override
    public void updateWalletPromoWithoutProfiling(boolean promotionalNoProfilingCommunication, String walletBrand, String bleName) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand,realm);
            mWalletPrivacyAndTermsModelTmp = new WalletPrivacyAndTermsModel();
            mWalletPrivacyAndTermsModelTmp.setLegalContentAccepted(privacyAndTermsRealmEntity.getLegalContentAccepted());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataTransfer(privacyAndTermsRealmEntity.getPersonalDataTransfer());
            mWalletPrivacyAndTermsModelTmp.setPromotionalCommunication(privacyAndTermsRealmEntity.getPromotionalCommunication());
            mWalletPrivacyAndTermsModelTmp.setPromotionalNoProfilingCommunication(promotionalNoProfilingCommunication);
            mWalletPrivacyAndTermsModelTmp.setPersonalDataElaboration(privacyAndTermsRealmEntity.getPersonalDataElaboration());
            mUserIdTmp = user.getUserId();

            callWalletPrivacyAndTermsUpdate(walletBrand, bleName);
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }




    /**
     * Same pattern as updateWalletPromo, with personalDataElaboration taken from the argument and
     * the other four flags copied from the brand's stored entity.
     */
    @Override
    public void updateWalletStatisticSearch(boolean personalDataElaboration, String walletBrand, String bleName) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand,realm);
            mWalletPrivacyAndTermsModelTmp = new WalletPrivacyAndTermsModel();
            mWalletPrivacyAndTermsModelTmp.setLegalContentAccepted(privacyAndTermsRealmEntity.getLegalContentAccepted());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataTransfer(privacyAndTermsRealmEntity.getPersonalDataTransfer());
            mWalletPrivacyAndTermsModelTmp.setPromotionalCommunication(privacyAndTermsRealmEntity.getPromotionalCommunication());
            mWalletPrivacyAndTermsModelTmp.setPromotionalNoProfilingCommunication(privacyAndTermsRealmEntity.getPromotionalNoProfilingCommunication());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataElaboration(personalDataElaboration);
            mUserIdTmp = user.getUserId();
            callWalletPrivacyAndTermsUpdate(walletBrand, bleName);
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as updateWalletPromo, with personalDataTransfer taken from the argument and the
     * other four flags copied from the brand's stored entity.
     */
    @Override
    public void updateWalletThirdPartSwitch(boolean personalDataTransfer, String walletBrand, String bleName) {
        try (Realm realm = Realm.getDefaultInstance()) {
            UserRealmEntity user = UserDAO.getUser(realm);
            PrivacyAndTermsRealmEntity privacyAndTermsRealmEntity = PrivacyAndTermsDAO.getPrivacyAndTermsByBrand(walletBrand,realm);
            mWalletPrivacyAndTermsModelTmp = new WalletPrivacyAndTermsModel();
            mWalletPrivacyAndTermsModelTmp.setLegalContentAccepted(privacyAndTermsRealmEntity.getLegalContentAccepted());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataTransfer(personalDataTransfer);
            mWalletPrivacyAndTermsModelTmp.setPromotionalCommunication(privacyAndTermsRealmEntity.getPromotionalCommunication());
            mWalletPrivacyAndTermsModelTmp.setPromotionalNoProfilingCommunication(privacyAndTermsRealmEntity.getPromotionalNoProfilingCommunication());
            mWalletPrivacyAndTermsModelTmp.setPersonalDataElaboration(privacyAndTermsRealmEntity.getPersonalDataElaboration());
            mUserIdTmp = user.getUserId();
            callWalletPrivacyAndTermsUpdate(walletBrand, bleName);
        } catch (UserNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Bottom sheet callback. Clearing the flag lets the next OpenChooseWalletBottomSheetEvent show
     * a fresh sheet.
     */
    @Override
    public void onDismiss() {
        showBottomSheet = false;
    }

    public class OnMailSentEvent{}

    /**
     * Back reports RESULT_CANCELED, which the caller can tell apart from the result 2 set after a
     * successful save.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected Activity getActivityForDispatch() {
        return this;
    }

}
