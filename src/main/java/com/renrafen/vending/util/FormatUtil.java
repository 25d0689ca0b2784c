package com.renrafen.vending.util;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.Nullable;

import com.renrafen.vending.R;
import com.renrafen.vending.persistence.entity.clone.PromoClone;
import com.renrafen.vending.util.network.models.UpdateProfileRequest;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiPagamentoRicorrenteResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers that read and write the app's text formats: BLE names, scanned codes, dates,
 * phone numbers and the fields of the sign-up forms.
 */
public class FormatUtil {

    /**
     * The BLE name of a machine: a 3-character wallet prefix and 7 digits, the first of which is
     * the machine type. A "*" anywhere marks an online machine and is not part of the name.
     */
    private static final int WALLET_PREFIX_LENGTH = 3;
    /**
     * Codes of the app are fields joined by "-" ("CN-" + BLE name prefix + "-" + address) or by
     * "|" (service codes, pagoPA notices).
     */
    private static final String BARCODE_SEPARATORS = "[-|]";
    private static final String PAGOPA = "PAGOPA";
    /**
     * Dates as the server stores them (birth dates) and as the app shows them.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    private static final String SMALL_DATE_TIME_FORMAT = "dd/MM/yy HH:mm";
    private static final String TIME_FORMAT = "HH:mm";
    private static final int VERIFICATION_CODE_LENGTH = 6;

    private FormatUtil() {
    }

    /**
     * A MAC address without its ":" separators, as the server and the connection codes carry it;
     * "" for null.
     */
    public static String cleanMacAddress(@Nullable final String macAddress) {
        return macAddress == null ? "" : macAddress.replace(":", "");
    }

    /**
     * The log name of a BLE ack's transaction type (ConnectionManager.TransactionType): "NEW",
     * "SETTLED", or "NONE" when no ack is pending.
     */
    public static String getTransactionType(final int transactionType) {
        return transactionType == 0 ? "NEW" : transactionType == 1 ? "SETTLED" : "NONE";
    }

    /**
     * The machine type (0 to 8) read from a BLE name, or null when the name carries none.
     */
    public static Integer getTypeVM(@Nullable final String bleName) {
        if (bleName == null) {
            return null;
        }
        final String name = bleName.replace("*", "");
        if (name.length() <= WALLET_PREFIX_LENGTH || !Character.isDigit(name.charAt(WALLET_PREFIX_LENGTH))) {
            return null;
        }
        return Character.digit(name.charAt(WALLET_PREFIX_LENGTH), 10);
    }

    /**
     * The name of the machine type read from a BLE name, e.g. "Snack"; the placeholder name when
     * the name carries no type.
     */
    public static String getTypeVmString(@Nullable final String bleName, final Context context) {
        final Integer typeVM = getTypeVM(bleName);
        return context.getString(VmUtil.INSTANCE.getDeviceTypeStringRes(typeVM == null ? 0 : typeVM));
    }

    /**
     * What a loyalty prize applies to, by the machine type code of the catalog (1 hot drinks,
     * 2 cold drinks, 3 snacks, 4 mixed, 5 non-food); another code gives an empty text.
     */
    public static String getCatalogItemMessageByType(int vmType, Context context) {
        switch (vmType) {
            case 1: return context.getResources().getQuantityString(R.plurals.loyalty_name_one_shot_hot, 2);
            case 2: return context.getResources().getQuantityString(R.plurals.loyalty_name_one_shot_cold, 2);
            case 3: return context.getString(R.string.loyalty_name_one_shot_snack);
            case 4: return context.getResources().getQuantityString(R.plurals.loyalty_name_one_shot_mixed, 2);
            case 5: return context.getResources().getQuantityString(R.plurals.loyalty_name_one_shot_nofood, 2);
            default: return "";
        }
    }

    /**
     * The wallet's local name prefix of a BLE name, e.g. "ABC" for "ABC*1234567".
     */
    public static String getWalletPrefix(@Nullable final String bleName) {
        if (bleName == null) {
            return null;
        }
        final String name = bleName.replace("*", "");
        return name.length() < WALLET_PREFIX_LENGTH ? name : name.substring(0, WALLET_PREFIX_LENGTH);
    }

    /**
     * The first field of a scanned code: its kind (CN, OT, MK, TP, WS, PAGOPA…).
     */
    public static String getPrefixFromBarcode(@Nullable final String barcode) {
        return barcode == null ? null : barcode.split(BARCODE_SEPARATORS, -1)[0];
    }

    /**
     * The second field of a scanned code: the wallet brand of a service code, the BLE name prefix
     * of a connection code; "PAGOPA" for a pagoPA notice; "" when the code has none.
     */
    public static String getBrandFromServicesBarcode(@Nullable final String barcode) {
        if (barcode == null) {
            return "";
        }
        if (PAGOPA.equals(getPagoPaPrefixFromBarcode(barcode))) {
            return PAGOPA;
        }
        final String[] fields = barcode.split(BARCODE_SEPARATORS, -1);
        return fields.length > 1 ? fields[1] : "";
    }

    /**
     * The machine address of a connection code ("CN-AB-001122334455" gives "001122334455"), or
     * null when the code has none.
     */
    public static String getBleAddressFromQr(@Nullable final String qrCode) {
        if (qrCode == null) {
            return null;
        }
        final String[] fields = qrCode.split("-", -1);
        return fields.length > 2 ? fields[2] : null;
    }

    /**
     * The MAC address a machine's BLE name stands for: the wallet prefix's three characters, then
     * its 7 digits as a three-byte number ("SVD1000001" gives "53:56:44:0F:42:41"); null when the
     * name is not such a name.
     */
    @Nullable
    public static String ble2MACAddress(@Nullable final String bleName) {
        final String name = bleName == null ? "" : bleName.replace("*", "");
        if (!name.matches("\\p{Alnum}{3}\\d{7}")) {
            return null;
        }
        final int number = Integer.parseInt(name.substring(WALLET_PREFIX_LENGTH));
        return String.format(Locale.ROOT, "%02X:%02X:%02X:%02X:%02X:%02X", (int) name.charAt(0), (int) name.charAt(1),
                (int) name.charAt(2), number >> 16, (number >> 8) & 0xFF, number & 0xFF);
    }

    /**
     * The fields of a pagoPA notice code: "PAGOPA|002|notice number|fiscal code|amount".
     */
    public static String[] getPagoPaParametersFromBarcode(@Nullable final String barcode) {
        return barcode == null ? new String[]{""} : barcode.split("\\|", -1);
    }

    public static String getPagoPaPrefixFromBarcode(@Nullable final String barcode) {
        return getPagoPaParametersFromBarcode(barcode)[0];
    }

    /**
     * Whole years from the given birth date (month 0-based, as Calendar) to today.
     */
    public static int getAge(final int year, final int month, final int dayOfMonth) {
        final Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        if (today.get(Calendar.MONTH) < month
                || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
            age--;
        }
        return age;
    }

    /**
     * The date of a "dd/MM/yyyy" text, or today when the text is missing or no such date.
     */
    public static Calendar getCalendarInitialDate(@Nullable final String date) {
        final Calendar calendar = Calendar.getInstance();
        final Date parsed = parse(date, new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()));
        if (parsed != null) {
            calendar.setTime(parsed);
        }
        return calendar;
    }

    /**
     * A "dd/MM/yyyy" date in the device's date format; the text as it is when it is no such date.
     */
    public static String convertDateDBFormatToDeviceFormat(final String date, @Nullable final Context context) {
        final Date parsed = parse(date, new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()));
        return parsed == null || context == null ? date : android.text.format.DateFormat.getDateFormat(context).format(parsed);
    }

    /**
     * A date in the device's date format as "dd/MM/yyyy"; the text as it is when it is no such date.
     */
    public static String convertDateDeviceFormatToDBFormat(final String date, @Nullable final Context context) {
        final Date parsed = context == null ? null : parse(date, android.text.format.DateFormat.getDateFormat(context));
        return parsed == null ? date : new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(parsed);
    }

    /**
     * A time in milliseconds (as text) written out in words, e.g. "3 marzo 2025"; "" for no time.
     */
    public static String convertDateToFriendlyFormat(@Nullable final String timeInMillis, final Context context) {
        final Long millis = toMillis(timeInMillis);
        return millis == null ? "" : DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatExpireDateForPromo(@Nullable final String timeInMillis, final Context context) {
        return formatExpireDateForPromo(toMillis(timeInMillis), context);
    }

    /**
     * A time in milliseconds as "dd/MM/yyyy"; "" for no time.
     */
    public static String formatExpireDateForPromo(@Nullable final Long timeInMillis, final Context context) {
        return format(timeInMillis, DATE_FORMAT);
    }

    public static String dateFromTimeInMillisForWelfare(@Nullable final Long timeInMillis, final Context context) {
        return format(timeInMillis, DATE_FORMAT);
    }

    public static String dateForPaymentExpiration(@Nullable final Long timeInMillis, final Context context) {
        return format(timeInMillis, SMALL_DATE_TIME_FORMAT);
    }

    public static String smallDateFromTimeInMillis(@Nullable final Long timeInMillis, final Context context) {
        return format(timeInMillis, SMALL_DATE_TIME_FORMAT);
    }

    /**
     * The time of day of a time in milliseconds, e.g. "14:05".
     */
    public static String timeFromEpoch(@Nullable final Long timeInMillis, final Context context) {
        return format(timeInMillis, TIME_FORMAT);
    }

    public static String getFormatStringForUpdateNotificationDetail(final long timeInMillis) {
        return format(timeInMillis, DATE_FORMAT);
    }

    public static String getFormatStringForUpdateNotificationDetail(@Nullable final String timeInMillis) {
        return format(toMillis(timeInMillis), DATE_FORMAT);
    }

    /**
     * The international prefix of a region, e.g. "+39" for "IT"; null when the region has none.
     */
    public static String getCountryCodeFromRegionIsoCode(@Nullable final String isoCode, final Context context) {
        final int countryCode = PhoneNumberUtil.createInstance(context).getCountryCodeForRegion(isoCode);
        return countryCode == 0 ? null : "+" + countryCode;
    }

    /**
     * The phone number with all but its last 3 characters masked: "3331234567" gives "*******567".
     */
    public static String hidePhoneNumberNoPrefix(@Nullable final String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() <= 3) {
            return phoneNumber;
        }
        final StringBuilder masked = new StringBuilder();
        for (int i = 0; i < phoneNumber.length() - 3; i++) {
            masked.append('*');
        }
        return masked.append(phoneNumber.substring(phoneNumber.length() - 3)).toString();
    }

    /**
     * True for a phone number (with its prefix) that is a valid number of the prefix's region.
     */
    public static boolean phoneNumberValidWithPhoneNumLib(@Nullable final String phoneNumberWithPrefix,
                                                          @Nullable final String prefix,
                                                          final Context context) {
        if (phoneNumberWithPrefix == null || prefix == null || !prefix.matches("\\+\\d+")) {
            return false;
        }
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        final String region = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(prefix.substring(1)));
        try {
            return phoneUtil.isValidNumber(phoneUtil.parse(phoneNumberWithPrefix, region));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * True for the 6 digits of a verification code sent by SMS.
     */
    public static boolean validateVerificationCode(@Nullable final String code) {
        return code != null && code.matches("\\d{" + VERIFICATION_CODE_LENGTH + "}");
    }

    /**
     * True for a name or surname: letters of any alphabet, with spaces, apostrophes and hyphens
     * between them.
     */
    public static boolean isUserNameValid(@Nullable final String name) {
        return name != null && name.trim().matches("\\p{L}+([ '\\-]\\p{L}+)*'?");
    }

    /**
     * True for an e-mail address; letters of any alphabet are allowed on both sides of the "@".
     */
    public static boolean isInternationalMailValid(@Nullable final String mail) {
        return mail != null && (Patterns.EMAIL_ADDRESS.matcher(mail).matches()
                || mail.matches("[\\p{L}\\p{N}._%+\\-]+@[\\p{L}\\p{N}\\-]+(\\.[\\p{L}\\p{N}\\-]+)*\\.\\p{L}{2,}"));
    }

    /**
     * A profile update sends only valid values: a name, surname or e-mail that is not valid is
     * left out (null, not changed on the server); the valid ones are sent trimmed.
     */
    public static void validateProfileToUpdate(final UpdateProfileRequest.ProfileToUpdate profile, @Nullable final Context context) {
        profile.setFirstName(isUserNameValid(profile.getFirstName()) ? profile.getFirstName().trim() : null);
        profile.setSurname(isUserNameValid(profile.getSurname()) ? profile.getSurname().trim() : null);
        profile.setEmail(isInternationalMailValid(profile.getEmail()) ? profile.getEmail().trim() : null);
    }

    /**
     * True when the text is a JSON object or array.
     */
    public static boolean isJSONValid(@Nullable final String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
        } catch (JSONException notObject) {
            try {
                new JSONArray(text);
            } catch (JSONException notArray) {
                return false;
            }
        }
        return true;
    }

    private static Long toMillis(@Nullable final String timeInMillis) {
        try {
            return timeInMillis == null ? null : Long.parseLong(timeInMillis.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The fields of an XPay payment-page answer, as the payment log records them. */
    public static Map<String, Object> convertIntoXPayFrontOfficeResponse(final ApiFrontOfficeQPResponse response) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("alias", response.getAlias());
        fields.put("codTrans", response.getCodTrans());
        fields.put("importo", response.getAmount());
        fields.put("brand", response.getBrand());
        putError(fields, response.getError());
        fields.put("extraParameters", response.getExtraParameters());
        return fields;
    }

    /** The fields of an XPay recurring-payment answer, as the payment log records them. */
    public static Map<String, Object> convertIntoXPayPagamentoRicorrenteResponse(final ApiPagamentoRicorrenteResponse response) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("esito", response.getResult());
        fields.put("idOperazione", response.getOperationId());
        fields.put("timeStamp", response.getTimeStamp());
        fields.put("brand", response.getBrand());
        putError(fields, response.getError());
        return fields;
    }

    private static void putError(Map<String, Object> fields, @Nullable final Error error) {
        if (error != null) {
            fields.put("errorCode", error.getCode());
            fields.put("errorMessage", error.getMessage());
        }
    }

    /** The points threshold of an advertised promo; the promo's local data (id and type) carry none, so 0. */
    public static long getNextThresholdForAdvPromo(final PromoClone promo) {
        return 0L;
    }

    private static String format(@Nullable final Long timeInMillis, final String pattern) {
        return timeInMillis == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeInMillis));
    }

    private static Date parse(@Nullable final String date, final DateFormat format) {
        if (date == null) {
            return null;
        }
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
