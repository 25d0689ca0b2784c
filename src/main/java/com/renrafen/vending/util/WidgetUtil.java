package com.renrafen.vending.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.multiwallet.MultiWalletManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.model.MonitorDensity;
import com.renrafen.vending.model.singlerow.SingleRowContact;
import com.renrafen.vending.model.singlerow.SingleRowCountryCodeType;
import com.renrafen.vending.persistence.dao.UserDAO;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.ui.widget.custom.CustomTypefaceSpan;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.realm.Realm;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers for view text, wallet-currency formatting and Picasso image loading. Most
 * currency helpers read the logged user's wallet brand first and may request logout when the
 * currency data is missing.
 */
public class WidgetUtil {

    /**
     * File names for images; their use lies outside this class.
     */
    public static final String THUMB_PNG = "thumb.png";
    public static final String LOGO_PNG = "logo.png";
    public static final String DISCOUNT_IMG = "discount_image.png";
    /**
     * Shown in place of an amount when the logged user has no wallet brand or the currency code is
     * missing.
     */
    public static final String PLACEHOLDER_CASH_AMOUNT = "0.00";

    /**
     * Sets an empty string rather than null, so later getText() calls still return non-null
     * content.
     */
    public static void clearEditText(@Nullable final EditText et) {
        if (et != null) {
            et.setText("");
        }
    }

    /**
     * Only an empty string counts as invalid. Whitespace such as " " passes.
     */
    public static boolean isEditTextContentValid(@Nullable final EditText et) {
        return !(et == null
                || et.getText() == null
                || "".equals(et.getText().toString()));
    }

    public static void setTextViewText(@Nullable final TextView tv, final String text) {
        if (tv != null) {
            tv.setText(text);
        }
    }

    /**
     * Formats a Money representation with the current wallet currency
     *
     * @param tv         the {@link TextView} concerned
     * @param bigDecimal the amount of money to represent
     */
    public static void setTextViewCurrency(@Nullable final TextView tv, final BigDecimal bigDecimal) {
        // Try-with-resources closes this Realm instance on exit. Everything read from
        // currentWallet must happen inside the block, because Realm objects can't be read after
        // their instance closes.
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
            if (currentWallet == null) {
                // With no current wallet, the empty currency code sends the 4-argument overload
                // into its logout branch, unless its wallet-brand check returns first.
                setTextViewCurrency(tv, bigDecimal, "", 3);
            } else {
                setTextViewCurrency(tv, bigDecimal, currentWallet.getWalletCurrencyCode(), currentWallet.getWalletDecimalPlaces());
            }
        }
    }

    public static String getWalletCurrencyText(final BigDecimal bigDecimal) {
        try (Realm realm = Realm.getDefaultInstance()) {
            WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
            if (currentWallet == null) {
                // Without a wallet the amount is shown with no grouping, no rounding and no
                // symbol. For example, 1234.5 becomes "1234.5".
                return bigDecimal.toPlainString();
            }

            final String walletCurrencyCode = currentWallet.getWalletCurrencyCode();
            final int decimals = currentWallet.getWalletDecimalPlaces();
            // Currency.getInstance throws IllegalArgumentException for a code that isn't ISO 4217
            // and NullPointerException for null. The stored wallet code must therefore be valid.
            final Currency currency = Currency.getInstance(walletCurrencyCode);
            // The currency instance follows the device's default locale, so grouping and decimal
            // separators change with the user's language settings.
            final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            // getDecimalFormatSymbols returns a copy. Blanking the symbol only takes effect once
            // the copy is set back on the formatter below.
            final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
            // Fraction digits are set after setCurrency, which would otherwise leave the
            // currency's default digit count in place.
            Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimals);
            dfs.setCurrencySymbol("");
            formatter.setDecimalFormatSymbols(dfs);
            // The number keeps the locale layout without its symbol. The locale's symbol is
            // appended after a single space, unlike the credit-package text, which puts the symbol
            // in front with no space.
            return formatter.format(bigDecimal.doubleValue()).concat(" ").concat(getCurrencySymbolAsString(walletCurrencyCode));
        }
    }

    /**
     * Set a formatted Money representation in a {@link TextView}
     *
     * @param tv         the {@link TextView} where to set the money
     * @param bigDecimal the amount of money to represent
     */
    public static void setTextViewCurrencyCreditPackage(@Nullable final TextView tv, final BigDecimal bigDecimal) {
        if (tv != null) {
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                // Without a current wallet for the logged user, the placeholder is shown instead.
                if (currentWallet == null) {
                    tv.setText(PLACEHOLDER_CASH_AMOUNT);
                } else {
                    setTextViewCurrencyCreditPackage(tv, bigDecimal, currentWallet.getWalletCurrencyCode(), currentWallet.getWalletDecimalPlaces());
                }
            }
        }
    }

    /**
     * Set a formatted Money representation in a {@link TextView}
     *
     * @param tv         the {@link TextView} where to set the money
     * @param bigDecimal the amount of money to represent
     */
    public static void setTextViewCurrencyCreditPackageNoDecimals(@Nullable final TextView tv, final BigDecimal bigDecimal) {
        if (tv != null) {
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWallet = UserWalletDAO.getCurrentWallet(realm);
                // Passes 0 decimal places regardless of the wallet's own setting.
                setTextViewCurrencyCreditPackageNoSymb(tv, bigDecimal, currentWallet.getWalletCurrencyCode(), 0);
            }
        }
    }

    /**
     * Set a formatted Money representation in a {@link TextView} (0.00 if there is no wallet)
     *
     * @param tv                the {@link TextView} where to set the money
     * @param bigDecimal        the amount of money to represent
     * @param walletCurrencyCode the wallet currency code in ISO-4217 format
     * @param decimalPlaces      the decimal places of the wallet currency
     */
    public static void setTextViewCurrencyCreditPackage(@NonNull final TextView tv,
                                                        @NonNull final BigDecimal bigDecimal,
                                                        @NonNull final String walletCurrencyCode,
                                                        final int decimalPlaces) {
        // Looked up on every call. When there is no wallet brand for the logged user, the
        // placeholder "0.00" is shown whatever the amount is, and no currency lookup happens.
        final String walletBrandCode = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
        if ("".equals(walletBrandCode)) {
            tv.setText(PLACEHOLDER_CASH_AMOUNT);
            return;
        }
        if (tv != null) {
            if (bigDecimal != null) {
                final Currency currency = Currency.getInstance(walletCurrencyCode);
                final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                formatter.setCurrency(currency);
                final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
                dfs.setCurrencySymbol("");
                Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimalPlaces);
                formatter.setDecimalFormatSymbols(dfs);
                // The amount goes through doubleValue, so values beyond double precision are
                // rounded before they are formatted.
                final String result = formatter.format(bigDecimal.doubleValue());
                // The symbol is prefixed directly with no separator. For example, a symbol "€" and
                // "2.50" become "€2.50".
                tv.setText(getCurrencySymbolAsString(walletCurrencyCode).concat(result));
            }
        }
    }

    /**
     * Set a formatted Money representation in a {@link TextView}
     *
     * @param tv                the {@link TextView} where to set the money
     * @param bigDecimal        the amount of money to represent
     * @param walletCurrencyCode the wallet currency code in ISO-4217 format
     * @param decimalPlaces      the decimal places of the wallet currency
     */
    public static void setTextViewCurrencyCreditPackageNoSymb(@NonNull final TextView tv,
                                                              @NonNull final BigDecimal bigDecimal,
                                                              @NonNull final String walletCurrencyCode,
                                                              final int decimalPlaces) {
        final String walletBrandCode = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
        if ("".equals(walletBrandCode)) {
            tv.setText(PLACEHOLDER_CASH_AMOUNT);
            return;
        }
        if (tv != null) {
            if (bigDecimal != null) {
                final Currency currency = Currency.getInstance(walletCurrencyCode);
                final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                formatter.setCurrency(currency);
                final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
                dfs.setCurrencySymbol("");
                Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimalPlaces);
                formatter.setDecimalFormatSymbols(dfs);
                final String result = formatter.format(bigDecimal.doubleValue());
                // Same formatting as the credit-package variant, but the number is set without any
                // currency symbol.
                tv.setText(result);
            }
        }
    }

    /**
     * Set a formatted Money representation for the given wallet currency in a {@link TextView};
     * logs out if the currency code is missing
     *
     * @param tv                the {@link TextView} concerned
     * @param bigDecimal        the amount of money to represent
     * @param walletCurrencyCode the wallet currency code in ISO-4217 format
     * @param decimalPlaces      the decimal places of the wallet currency
     */
    public static void setTextViewCurrency(@Nullable final TextView tv,
                                           @Nullable final BigDecimal bigDecimal,
                                           @Nullable final String walletCurrencyCode,
                                           final int decimalPlaces) {
        // With no wallet brand this returns silently and does not log out.
        final String walletBrandCode = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
        if ("".equals(walletBrandCode)) {
            return;
        }
        if (bigDecimal != null &&
                walletCurrencyCode != null &&
                !walletCurrencyCode.isEmpty()) {
            final Currency currency = Currency.getInstance(walletCurrencyCode);
            final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
            Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimalPlaces);
            dfs.setCurrencySymbol("");
            formatter.setDecimalFormatSymbols(dfs);
            final String result = formatter.format(bigDecimal.doubleValue());
            if (tv != null) {
                tv.setText(result.concat(" ").concat(getCurrencySymbolAsString(walletCurrencyCode)));
            }
        } else {
            // A null amount, or a null or empty currency code, requests a logout with false as its
            // argument.
            HttpManager.getInstance().doRequest().doLogout(false);
        }
    }

    /**
     * get a formatted Money representation on a bigDecimal
     *
     * @param bigDecimal        the amount of money to represent
     * @param walletCurrencyCode the wallet currency code in ISO-4217 format
     */
    public static String getCurrentCreditString(@Nullable final BigDecimal bigDecimal,
                                                @Nullable final String walletCurrencyCode) {
        // Returns "" both when there is no wallet brand and after requesting logout for missing
        // input. Callers can't tell these cases from each other by the result.
        final String walletBrandCode = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
        if ("".equals(walletBrandCode)) {
            return "";
        }
        if (bigDecimal != null && walletCurrencyCode != null && !walletCurrencyCode.isEmpty()) {
            final Currency currency = Currency.getInstance(walletCurrencyCode);
            final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
            // Unlike the other formatters, this one keeps the locale's currency symbol and caps
            // fractions at 3 digits instead of applying the ISO 4217 rule. For example, 1.5 in EUR
            // with an en-US locale gives "€1.50".
            formatter.setMaximumFractionDigits(3);
            formatter.setDecimalFormatSymbols(dfs);
            return formatter.format(bigDecimal.doubleValue());
        } else {
            HttpManager.getInstance().doRequest().doLogout(false);
            return "";
        }
    }

    /**
     * Get formatted Money representation as String
     *
     * @param bigDecimal         the amount of money to represent
     * @param walletCurrencyCode the wallet currency code in ISO-4217 format
     * @param decimalPlaces      the decimal places of the wallet currency
     * @return the formatted string
     */
    public static String formatCurrency(BigDecimal bigDecimal, final String walletCurrencyCode, final int decimalPlaces, final boolean isPaymentMethodsElement) {
        // Payment-method rows skip the wallet-brand check, so they format even when the user has
        // no wallet brand.
        if (!isPaymentMethodsElement) {
            final String walletBrandCode = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
            if ("".equals(walletBrandCode)) {
                return "";
            }
        }
        if (bigDecimal != null) {
            // No null check on walletCurrencyCode here. A non-null amount requires a valid ISO
            // 4217 code.
            final Currency currency = Currency.getInstance(walletCurrencyCode);
            final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
            Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimalPlaces);
            dfs.setCurrencySymbol("");
            formatter.setDecimalFormatSymbols(dfs);
            final String result = formatter.format(bigDecimal.doubleValue());
            return result.concat(" ").concat(getCurrencySymbolAsString(walletCurrencyCode));
        }
        return "";
    }

    /**
     * Set a formatted Money representation in a {@link TextView}
     *
     * @param tv         the {@link TextView} where to set the money
     * @param bigDecimal the already formatted amount of money
     */
    public static void setTextViewCurrency(@Nullable final TextView tv, final String bigDecimal) {
        if (tv != null) {
            tv.setText(bigDecimal);
        }
    }

    public static void setTextViewCurrencyNoSymbol(@NonNull final TextView tv,
                                                   @NonNull final BigDecimal bigDecimal,
                                                   @NonNull final String walletCurrencyCode,
                                                   final int decimalPlaces) {
        // Writes "0.00" both when there is no wallet brand and when the currency code is null or
        // empty.
        final String walletBrandCode = MultiWalletManager.getCurrentWalletBrandByUserId(UserDAO.getLoggedUserId());
        if ("".equals(walletBrandCode)) {
            tv.setText(PLACEHOLDER_CASH_AMOUNT);
            return;
        }

        if (walletCurrencyCode != null && !walletCurrencyCode.isEmpty()) {
            if (tv != null && bigDecimal != null) {
                final Currency currency = Currency.getInstance(walletCurrencyCode);
                final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
                final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
                dfs.setCurrencySymbol("");
                Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimalPlaces);
                formatter.setCurrency(currency);
                formatter.setDecimalFormatSymbols(dfs);
                final String result = formatter.format(bigDecimal.doubleValue());
                tv.setText(result);
            }
        } else {
            tv.setText(PLACEHOLDER_CASH_AMOUNT);
            return;
        }
    }

    public static String formatCurrencyNoSymbol(final BigDecimal bigDecimal,
                                                final String walletCurrencyCode,
                                                final int decimalPlaces) {
        // No wallet-brand check and no logout. Only a null amount short-circuits, returning "".
        if (bigDecimal != null) {
            final Currency currency = Currency.getInstance(walletCurrencyCode);
            final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
            dfs.setCurrencySymbol("");
            Iso4217CurrencyUtil.setCorrectMaximumFractionDigitsByIso4217(formatter, decimalPlaces);
            formatter.setDecimalFormatSymbols(dfs);
            return formatter.format(bigDecimal.doubleValue());
        }
        return "";
    }

    /**
     * Set the symbol of a given currency in a {@link TextView}
     *  @param tv                the {@link TextView} where to set the symbol
     * @param walletCurrencyCode the wallet currency code in ISO-4217 format
     */
    public static void setCurrencySymbol(@NonNull final TextView tv,
                                         @NonNull final String walletCurrencyCode) {
        if (walletCurrencyCode == null) {
            HttpManager.getInstance().doRequest().doLogout(false);
        }
        // The symbol is the one for the default locale. The same currency can show different
        // symbols on devices with different languages.
        final Currency currency = Currency.getInstance(walletCurrencyCode);
        final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        formatter.setCurrency(currency);
        final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
        tv.setText(dfs.getCurrencySymbol());
    }

    /**
     * Get formatted symbol of a given currency as String
     */
    public static String getCurrencySymbolAsString(@NonNull final String walletCurrencyCode) {
        if (walletCurrencyCode == null) {
            HttpManager.getInstance().doRequest().doLogout(false);
        }
        // Returns the locale-dependent symbol only, with no amount.
        final Currency currency = Currency.getInstance(walletCurrencyCode);
        final DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        formatter.setCurrency(currency);
        final DecimalFormatSymbols dfs = formatter.getDecimalFormatSymbols();
        return dfs.getCurrencySymbol();
    }

    /**
     * Method that converts from pixel size and dp size, using the screen density scale factor.
     * @param context the {@link Context} concerned
     * @param dp a dp value to be converted to pixel value
     * @return the corresponding pixel value
     */
    public static int fromDpToPx(final Context context, final int dp) {
        // applyDimension returns a float and the cast truncates it. For example, 10dp at density
        // 2.625 is 26.25, which becomes 26px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The exact inverse of the dp scaling, with no rounding. For example, 30px at density 2.0 is
     * 15.0dp.
     */
    public static float fromPxToDp(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static String getMonitorDensity(Context context){

        String density = String.valueOf(context.getResources().getDisplayMetrics().density);
        // The density is compared through its String form, so only exact values match. A density
        // of 2.625 becomes "2.625", and 4.0 becomes "4.0"; both fall to the default and report
        // xxhdpi.
        switch (density){
            case "0.75":
                return MonitorDensity.ldpi.toString();
            case "1.0":
                return MonitorDensity.mdpi.toString();
            case "1.5":
                return MonitorDensity.hdpi.toString();
            case "2.0":
                return MonitorDensity.xhdpi.toString();
            case "3.0":
                return MonitorDensity.xxhdpi.toString();
            default:
                return MonitorDensity.xxhdpi.toString();
        }
    }


    /**
     * Screen height in dp. For example, 1920px at density 3.0 is 640.0.
     */
    public static float getDpiHeightSize(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;

    }

    public static float getPxHeightSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * properly sets the promo image of a welfare service preview
     * @param imagePath the http path of the image
     * @param target the {@link ImageView} where to load the image
     * @param context the {@link Context}
     */
    public static void setWelfareServicePreviewPicture(@Nullable final String imagePath,
                                                       @NonNull final ImageView target,
                                                       @NonNull final Context context) {
        // A null or empty path sets the placeholder at once and starts no request. Otherwise
        // Picasso shows the same drawable while loading and after a failure.
        if(imagePath == null || "".equals(imagePath)) {
            target.setImageResource(R.drawable.arg_promo_placeholder);
        } else {

            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(R.drawable.arg_promo_placeholder)
                        .error(R.drawable.arg_promo_placeholder)
                        .into(target);

            }

        }
    }

    public static void setGiftCardPreviewPicture(@Nullable final String imagePath,
                                                 @NonNull final ImageView target) {
        if(imagePath == null || "".equals(imagePath)) {
            target.setImageResource(R.drawable.ic_mp_giftcard_placeholder);
        } else {
            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(R.drawable.ic_mp_giftcard_placeholder)
                        .error(R.drawable.ic_mp_giftcard_placeholder)
                        .into(target);

            }
        }
    }

    public static void setPaymentMethodPreviewPicture(@Nullable final String imagePath,
                                                      @NonNull final ImageView target,
                                                      final @NonNull Boolean isWallet) {
        if(imagePath == null || "".equals(imagePath)) {
            // isWallet is unboxed, so a null value would throw NullPointerException.
            if(isWallet)
                target.setImageResource(R.drawable.arg_option_wallet);
            else
                target.setImageResource(R.drawable.arg_option_card);
        } else {
            // Using Picasso //
            {
                if(isWallet) {
                    Picasso.get()
                            .load(imagePath)
                            .placeholder(R.drawable.arg_option_wallet)
                            .error(R.drawable.arg_option_wallet)
                            .into(target);
                }else {
                    Picasso.get()
                            .load(imagePath)
                            .placeholder(R.drawable.arg_option_card)
                            .error(R.drawable.arg_option_card)
                            .into(target);
                }
            }
        }
    }

    /**
     * properly sets the promo image of a welfare service detail
     * @param imagePath the http path of the image
     * @param target the {@link ImageView} where to load the image
     * @param context the {@link Context}
     */
    public static void setWelfareServiceDetailPreviewPicture(@Nullable final String imagePath,
                                                       @NonNull final ImageView target,
                                                       @NonNull final Context context) {
        if(imagePath == null || "".equals(imagePath)) {
            target.setImageResource(R.drawable.arg_promo_placeholder_big);
        } else {

            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(R.drawable.arg_promo_placeholder_big)
                        .error(R.drawable.arg_promo_placeholder_big)
                        .into(target);

            }

        }
    }

    public static void setFreeVendWalletPicture(@Nullable final String imagePath,
                                                @NonNull final ImageView target,
                                                @NonNull final Activity context) {
        if(imagePath == null || "".equals(imagePath)) {
            target.setImageResource(R.drawable.arg_icon_vm_placeholder);
        } else {

            // Using Picasso //
            {
                Picasso picasso = Picasso.get();
                picasso.load(imagePath)
                        .placeholder(R.drawable.arg_icon_vm_placeholder)
                        .error(R.drawable.arg_icon_vm_placeholder)
                        .into(target);

            }

        }
    }

    public static void setIdeaShoppingCardPreviewPicture(@Nullable final String imagePath,
                                        @NonNull final ImageView target,
                                        @NonNull final Context context) {
        if(imagePath == null || "".equals(imagePath)) {
            target.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.shopping_card_matipay));
        } else {

            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(R.drawable.shopping_card_matipay)
                        .error(R.drawable.shopping_card_matipay)
                        .into(target);
            }

        }
    }

    /**
     * properly sets the promo image of a LoyaltyCard View
     * @param imagePath the http path of the image
     * @param target the {@link ImageView} where to load the image
     * @param context the {@link Context}
     */
    public static void setLoyaltyCardPicture(@Nullable final String imagePath,
                                             @NonNull final ImageView target,
                                             @NonNull final Context context,
                                             @DrawableRes int placeholderId) {
        // TextUtils.isEmpty treats both null and "" as having no image.
        if(!TextUtils.isEmpty(imagePath)) {

            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(placeholderId)
                        .error(placeholderId)
                        .into(target);
            }

        } else {
            // placeholderId must be a valid drawable resource, since it is also used as Picasso's
            // placeholder and error image.
            target.setImageDrawable(ContextCompat.getDrawable(context, placeholderId));
        }
    }

    public static void setPromoPreviewPicture(@Nullable final String imagePath,
                                                @NonNull final ImageView target, final Context context) {
        if(imagePath == null || "".equals(imagePath)) {
            target.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arg_n_icon_nonews));
        } else {

            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(R.drawable.arg_n_icon_nonews)
                        .error(R.drawable.arg_n_icon_nonews)
                        .into(target);
            }

        }
    }

    /**
     * properly sets the image of a payment method
     * @param imagePath the http path of the image
     * @param target the {@link ImageView} where to load the image
     * @param context the {@link Context}
     */

    public static void setPaymentMethodPreviewPicture(@Nullable final String imagePath,
                                               @NonNull final ImageView target,
                                               @NonNull final Context context) {
        if (imagePath == null || "".equals(imagePath)) {
            target.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arg_mop_ph));
        } else {
            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(R.drawable.arg_mop_ph)
                        .error(R.drawable.arg_mop_ph)
                        .into(target);
            }

        }
    }

    public static void setProfilePicture(@Nullable final String imagePath,
                                         @NonNull final ImageView target,
                                         @NonNull final Context context) {
        if(imagePath != null && !"".equals(imagePath)) {
            // The profile picture is currently not loaded
        }
    }

    public static void setWalletPicture(@Nullable final String imagePath,
                                        @NonNull final ImageView target,
                                        @NonNull final Context context,
                                        @Nullable final Integer sizeDp){
        if(imagePath == null || "".equals(imagePath)) {
            target.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.arg_wallet_ph));
        } else {// Using Picasso //
            final RequestCreator picassoRequest = Picasso.get()
                    .load(imagePath)
                    .placeholder(R.drawable.arg_wallet_ph)
                    .error(R.drawable.arg_wallet_ph);
            // A null size loads the image at its natural size. Otherwise it is resized to a square
            // in pixels; for example, 48dp at density 2.0 gives 96×96px.
            if(sizeDp != null) {
                final int sizePx = fromDpToPx(context, sizeDp);
                picassoRequest.resize(sizePx, sizePx);
            }
            picassoRequest.into(target);
        }
    }

    public static void setServiceCardPicture(@Nullable final String imagePath,final Integer drawablePlaceHolder,
                                             @NonNull final ImageView target,
                                             @NonNull final Context context){
        if(imagePath == null || "".equals(imagePath)) {
            // drawablePlaceHolder is unboxed, so it must not be null.
            target.setImageDrawable(ContextCompat.getDrawable(context, drawablePlaceHolder));
        } else {
            // Using Picasso //
            {
                Picasso.get()
                        .load(imagePath)
                        .placeholder(drawablePlaceHolder)
                        .error(drawablePlaceHolder)
                        .into(target);
            }
        }
    }

    public static void setServicesWalletPicture(@Nullable final String imagePath,
                                                @NonNull final ImageView target){
        // With a null or empty path the ImageView is left untouched and keeps whatever it showed
        // before. No placeholder is set in either case.
        if(imagePath != null && !"".equals(imagePath)) {
            // Using Picasso //
            Picasso.get()
                    .load(imagePath)
                    .into(target);
        }
    }

    public static void setWalletPicture(@Nullable final String imagePath,
                                        @NonNull final ImageView target,
                                        @NonNull final Activity activity){
        // Passing null as the size skips resizing.
        setWalletPicture(imagePath, target, activity, null);
    }

    public static void hideSoftKeyboard(final @NonNull View view, final @NonNull Activity activity) {
        // Flag 0 hides the keyboard unconditionally. The view must be attached to a window so that
        // its token identifies the window holding input focus.
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds and returns a new list in the original order and leaves the input list unchanged.
     * allContacts must not be null.
     */
    public static List<SingleRowContact> stringLikeOnSingleRowContact(final List<SingleRowContact> allContacts, final String filterText) {
        List<SingleRowContact> firstLetterCapitalizedValues = new ArrayList<>();
        for (final SingleRowContact singleRowContact : allContacts) {
            // The match runs against "name surname" joined by a space, so a filter such as "ann
            // sm" can span both fields. A null name or surname becomes the text "null" in the
            // string being searched.
            if(containsIgnoreCase(singleRowContact.getContactName() + " " + singleRowContact.getContactSurname(), filterText)){
                firstLetterCapitalizedValues.add(singleRowContact);
            }
        }
        return firstLetterCapitalizedValues;
    }

    /**
     * Filters by a case-insensitive substring of the country name. An empty filter returns every
     * entry.
     */
    public static List<SingleRowCountryCodeType> stringLikeOnSingleRowCountryCode(final List<SingleRowCountryCodeType> allcountryCode, final String filterText) {
        List<SingleRowCountryCodeType> corresponcingValues = new ArrayList<>();
        for (final SingleRowCountryCodeType singleRowCountryCodeType : allcountryCode) {
            if(containsIgnoreCase(singleRowCountryCodeType.getCountry(), filterText)){
                corresponcingValues.add(singleRowCountryCodeType);
            }
        }
        return corresponcingValues;
    }

    public static String getCountryCodeFromIsoCode(final Context context){
        String countryIso = Locale.getDefault().getCountry();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.createInstance(context);
        int countryCodeInt = phoneNumberUtil.getCountryCodeForRegion(countryIso);
        return "+" + countryCodeInt;
    }

    /**
     * An empty searchStr matches any non-null str, because a zero-length region matches at index
     * 0. When searchStr is longer than str, max is negative, the loop never runs and the result is
     * false.
     */
    public static boolean containsIgnoreCase(CharSequence str, CharSequence searchStr) {
        if (str == null || searchStr == null) return false;
        final int len = searchStr.length();
        final int max = str.length() - len;
        for (int i = 0; i <= max; i++) {
            if (regionMatches(str, true, i, searchStr, 0, len))
                return true;
        }
        return false;
    }

    public static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart,
                                        CharSequence substring, int start, int length)    {
        // Two Strings skip the toString() conversion. Both paths share the same semantics. A null
        // cs is not guarded here, so callers must check for null as containsIgnoreCase does.
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        }
        return cs.toString().regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
    }

    /**
     * Sets the desired {@link RelativeLayout} background level, depending on the credit level
     * @param cashProgressBar ther {@link RelativeLayout} where to set the background
     * @param creditLevel the credit level
     * @param decimalPlacesRounder the credit level rounder
     */
    public static void setCashProgressBarLevel(final RelativeLayout cashProgressBar,
                                               final BigDecimal creditLevel,
                                               final double decimalPlacesRounder) {
        // cashProgressBar must have a non-null background that reacts to levels 0 to 5.
        final int creditLevelInt = getProgressBarLevel(creditLevel, decimalPlacesRounder);
        cashProgressBar.getBackground().setLevel(creditLevelInt);
    }

    /**
     * Maps the credit to a background level from 0 to 5, with thresholds at 25, 50, 75 and 100
     * times decimalPlacesRounder. For example, with a rounder of 0.01 a credit of 0.60 is above
     * 0.50 and at most 0.75, so it gets level 3. Comparisons are done on the double value, not on
     * the BigDecimal.
     */
    private static int getProgressBarLevel(final BigDecimal creditLevel,
                                           final double decimalPlacesRounder) {
        final double creditLevelDecimal = creditLevel.doubleValue();

        // Only an exact zero gets level 0 here. A tiny positive credit such as 0.001 still gets
        // level 1.
        if (creditLevelDecimal == 0) {
            return 0;
        }

        if (creditLevelDecimal > 0 && creditLevelDecimal <= (decimalPlacesRounder * 25)) {
            return 1;
        }

        if (creditLevelDecimal > (decimalPlacesRounder * 25) && creditLevelDecimal <= (decimalPlacesRounder * 50)) {
            return 2;
        }

        if (creditLevelDecimal > (decimalPlacesRounder * 50) && creditLevelDecimal <= (decimalPlacesRounder * 75)) {
            return 3;
        }

        if (creditLevelDecimal > (decimalPlacesRounder * 75) && creditLevelDecimal <= (decimalPlacesRounder * 100)) {
            return 4;
        }

        // Any credit above 100 times the rounder is capped at level 5.
        if (creditLevelDecimal > (decimalPlacesRounder * 100)) {
            return 5;
        }

        // Reached only by negative credits, which show the same level as zero.
        return 0;
    }

    /**
     * Change the applied font for a given String
     * @param text the given String
     * @param context the {@link Context}
     * @return the resulting Spannable string
     */
    public static SpannableStringBuilder setFontRomanOnString(final String text, Context context) {
        Typeface gilroy = ResourcesCompat.getFont(context, R.font.gilroy_regular);
        // A null text becomes an empty builder, so the span covers zero characters.
        SpannableStringBuilder returnSS = new SpannableStringBuilder(text != null ? text : "");
        // SPAN_EXCLUSIVE_INCLUSIVE extends the font to text appended at the end, but not to text
        // inserted before the start.
        returnSS.setSpan(
                new CustomTypefaceSpan("", gilroy),
                0, returnSS.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );
        return returnSS;
    }

    /**
     * Change the applied font for a given String
     * @param text the given String
     * @param context the {@link Context}
     * @return the resulting Spannable string
     */
    public static SpannableStringBuilder setFontHeavyOnString(final String text, Context context) {
        Typeface gilroy = ResourcesCompat.getFont(context, R.font.gilroy_semi_bold);
        SpannableStringBuilder returnSS = new SpannableStringBuilder(text != null ? text : "");
        returnSS.setSpan(
                new CustomTypefaceSpan("", gilroy),
                0, returnSS.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );
        return returnSS;
    }

    /**
     * Change the applied font for a given String
     * @param textRef the given String reference
     * @param context the {@link Context}
     * @return the resulting Spannable string
     */
    public static SpannableStringBuilder setFontRomanOnString(final int textRef, Context context) {
        Typeface gilroy = ResourcesCompat.getFont(context, R.font.gilroy_regular);
        // context.getString throws for an unknown resource id rather than returning null.
        final String textRefString = context.getString(textRef);
        SpannableStringBuilder returnSS = new SpannableStringBuilder(textRefString != null ? textRefString : "");
        returnSS.setSpan(
                new CustomTypefaceSpan("", gilroy),
                0, returnSS.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );
        return returnSS;
    }

    /**
     * Change the applied font for a given String
     * @param textRef the given String reference
     * @param context the {@link Context}
     * @return the resulting Spannable string
     */
    public static SpannableStringBuilder setFontHeavyOnString(final int textRef, Context context) {
        Typeface gilroy = ResourcesCompat.getFont(context, R.font.gilroy_semi_bold);
        final String textRefString = context.getString(textRef);
        SpannableStringBuilder returnSS = new SpannableStringBuilder(textRefString != null ? textRefString : "");
        returnSS.setSpan(
                new CustomTypefaceSpan("", gilroy),
                0, returnSS.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        );
        return returnSS;
    }

    public static void applyInsets(final @NonNull View view, final @NonNull Activity activity) {
    }
}
