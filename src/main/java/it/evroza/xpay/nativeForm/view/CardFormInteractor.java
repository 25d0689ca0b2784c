/*
 * Holds the card-form state that the presenter feeds in as the user types: the PAN, the expiry
 * calendar, the CVV, the brand and the caret position. It turns that state into a Card for a nonce
 * request. decodeBrand stores the digits it receives as the PAN. onExpiryChanged and
 * checkExpiryError keep expiryCalendar, and checkCvvError keeps the CVV. createNonce and
 * createNoncePP validate all three through getCard before anything is sent. setBrand must run
 * before insertionManager, getFormattedPan or panCancellationManager, because they read the
 * brand's format string and the space indices that setBrand builds.
 */
package it.evroza.xpay.nativeForm.view;

import android.content.Context;
import android.text.Editable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.Card;
import it.evroza.xpay.Models.WebApi.Requests.HostedPayments.ApiCreaNonceRequest;
import it.evroza.xpay.Models.WebApi.Requests.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSRequest;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.CardFormat;
import it.evroza.xpay.Utils.Constants.CardBrand;
import it.evroza.xpay.Utils.EnvironmentUtils.Environment;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.Utils.observable.ObservableString;
import it.evroza.xpay.XPay;
import it.evroza.xpay.nativeForm.ICardFormContract;
import it.evroza.xpay.nativeForm.ICardFormContract.InteractorOutput;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The interactor of the MVP pattern,
 * it contains the logic of the view.
 */
public class CardFormInteractor implements ICardFormContract.Interactor {

    /**
     * Length of a complete MM/yy value, sent with each expiry update so the view can cap the
     * field.
     */
    private static final int WORKING_LENGTH = 5; //It means mm/yy as working length
    /**
     * Non-lenient parsing makes a month such as 13 fail instead of rolling into the next year.
     */
    private SimpleDateFormat formatter;
    /**
     * The last value passed to decodeBrand; the presenter strips spaces before passing it, and
     * getCard validates and sends this value.
     */
    private String pan;
    /**
     * Stays null until a complete MM/yy parses; the month field is zero-based, as in any Calendar.
     */
    private Calendar expiryCalendar;
    private String cvv;
    /**
     * Indices of the spaces in the current brand's format string, rebuilt by setBrand and used by
     * insertionManager to step the caret over a separator.
     */
    private ArrayList<Integer> spacesIndices;
    /**
     * Caret position computed by the last insertionManager or panCancellationManager call, read by
     * the presenter through getCursorPosition.
     */
    private int cursorPosition;
    private CardBrand cardBrand;
    /**
     * Text the expiry field should show; the observer registered by the second constructor
     * forwards it to the view when it reports a change.
     */
    private ObservableString lastExpiryInput = new ObservableString();

    /**
     * Registers no observer, so expiry values set through this instance never reach a view.
     */
    public CardFormInteractor() {
        formatter = new SimpleDateFormat("MM/yy", Locale.ITALY);
        formatter.setLenient(false);
    }


    /**
     * Sign up to {@link ObservableString} to check expiry everytime
     * it's value is changed
     */
    CardFormInteractor(InteractorOutput output) {
        formatter = new SimpleDateFormat("MM/yy", Locale.ITALY);
        formatter.setLenient(false);
        // The lambda ignores arg and re-reads the observable's current value.
        lastExpiryInput.addObserver((o, arg) -> output.setExpiryEditText(lastExpiryInput.getValue(), CardFormInteractor.WORKING_LENGTH));
    }

    /**
     * It creates the nonce request with the card entered by the user,
     * When it try to create the Card object,
     * it may throw some exceptions due to wrong information
     *
     * @throws DeviceRootedException    If the os is rooted
     * @throws InvalidPanException      If pan is not a valid card number
     * @throws InvalidCvvException      If cvv is not valid (it must contain 3 or 4 numbers)
     * @throws InvalidExpiryDateException If expiry is not a valid date in future
     */
    @Override
    public void createNonce(Context context, String alias, String apiKey, int amount, int divisa, String nPlateID, Environment env, ApiResponseCallback<ApiCreaNonceResponse> callback)
            throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException {
        // getCard throws before the XPay client or the request is built, so invalid input never
        // reaches the network layer.
        Card c = getCard();
        XPay xPay = new XPay(context, apiKey);
        ApiCreaNonceRequest request = new ApiCreaNonceRequest(alias, c, amount, divisa, nPlateID);
        // The same fixed client type string is sent with every request from this form.
        request.setClientType("d1114bd6-d358-36c2-a539-d2985a58fc73");
        // The environment is set on the service before creaNonce, so the request goes to env.
        xPay.HostedPayments.setEnvironment(env);
        xPay.HostedPayments.creaNonce(request, callback);
    }

    /**
     * Same validation and flow as createNonce, but it builds the first-payment 3DS request and
     * sends it through PrimiPagamentiRecurring.
     */
    @Override
    public void createNoncePP(Context context, String alias, String apiKey, int amount, int divisa, String nPlateID, Environment env, ApiResponseCallback<ApiCreaNoncePrimoPagamento3DSResponse> callback)
            throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException {
        Card c = getCard();
        XPay xPay = new XPay(context, apiKey);
        ApiCreaNoncePrimoPagamento3DSRequest request = new ApiCreaNoncePrimoPagamento3DSRequest(alias, c, amount, divisa, nPlateID);
        request.setClientType("d1114bd6-d358-36c2-a539-d2985a58fc73");
        xPay.PrimiPagamentiRecurring.setEnvironment(env);
        xPay.PrimiPagamentiRecurring.creaNoncePrimoPagamento3DS(request, callback);

    }

    /**
     * It checks validity of the field created by the user,
     * after that it returns his {@link Card} object.
     *
     * @throws InvalidPanException If pan is not a valid card number
     * @throws InvalidCvvException If cvv is not valid (it must contain 3 or 4 numbers)
     * @throws InvalidExpiryDateException If expiry is not a valid date in future
    */
    private Card getCard() throws InvalidPanException, InvalidExpiryDateException, InvalidCvvException {
        XPayLogger.logInfo("CreateNonce on native Form called");
        // Checks run in this order: PAN, missing expiry, expired card, CVV; the first failure
        // decides the exception. Both NO_BRAND and UNSUPPORTED_BRAND reject. For example, a
        // Luhn-valid 16-digit number starting 2100 fails the prefix regex and the 222100–272099
        // range, so it decodes as UNSUPPORTED_BRAND.
        if (pan == null || !this.isValidPan(pan) || this.decodeBrand(pan) == CardBrand.UNSUPPORTED_BRAND || this.decodeBrand(pan) == CardBrand.NO_BRAND) {
            XPayLogger.logError("Throw new InvalidPanException");
            throw new InvalidPanException();
        }
        if (expiryCalendar == null) {
            XPayLogger.logError("Throw new InvalidExpiryDateException, credit card date is not valid");
            throw new InvalidExpiryDateException();
        }
        // isCardExpired treats a card as valid through the last day of its expiry month.
        if (isCardExpired()) {
            XPayLogger.logError("Throw new InvalidExpiryDateException, credit card date is expired");
            throw new InvalidExpiryDateException();
        }
        // Only the length is checked here, 3 or 4 characters for any brand; the content is not.
        if (cvv == null || cvv.length() < 3 || cvv.length() > 4) {
            XPayLogger.logError("Throw new InvalidCvvException");
            throw new InvalidCvvException();
        }
        // Calendar.MONTH is zero-based, so "07/27" gives MONTH 6, which is sent as 7, with year
        // 2027.
        Card tempCard = new Card(pan, expiryCalendar.get(Calendar.MONTH) + 1, expiryCalendar.get(Calendar.YEAR), cvv);
        XPayLogger.logInfo("Created card object to send with XPay");
        return tempCard;
    }

    @Override
    public boolean isValidPan(String pan) {
        if (pan.equals(""))
            return false;
        // Only numbers starting with 2 to 6 pass; no maximum length is checked here.
        if (pan.charAt(0) != '2' && pan.charAt(0) != '3' && pan.charAt(0) != '4' && pan.charAt(0) != '5' && pan.charAt(0) != '6')
            return false;
        if (pan.length() < 13)
            return false;
        return luhmControl(pan);
    }

    /**
     * Doubles every second digit, starting from the one left of the last digit, and sums all
     * digits; the number passes when the sum is a multiple of 10. Example: "18" gives 1 doubled to
     * 2, plus 8, for a sum of 10, so it passes. Any space or non-digit makes Integer.parseInt
     * throw NumberFormatException, so callers must pass bare digits.
     */
    private boolean luhmControl(String cardNumber) {
        int[] ints = new int[cardNumber.length()];
        for (int i = 0; i < cardNumber.length(); i++) {
            ints[i] = Integer.parseInt(cardNumber.substring(i, i + 1));
        }
        for (int i = ints.length - 2; i >= 0; i = i - 2) {
            int j = ints[i];
            j = j * 2;
            if (j > 9) {
                // For doubled values 10 to 18, j % 10 + 1 equals j - 9; for example, 8 doubles to
                // 16 and becomes 7.
                j = j % 10 + 1;
            }
            ints[i] = j;
        }
        int sum = 0;
        for (int anInt : ints) {
            sum += anInt;
        }
        return sum % 10 == 0;
    }

    @Override
    @SuppressWarnings("all")
    public CardBrand decodeBrand(String pan) {
        // Records whether the input starts with a listed prefix; the final fallback reads it.
        boolean contiene = false;
        try {
            // Side effect: every call stores the input as the PAN that getCard later validates,
            // even when the brand is unsupported.
            this.pan = pan;
            // Pattern.matches must match the whole string, so this asks whether the input is one
            // of these prefixes followed only by digits. "3" and "30" match nothing yet, since
            // they could still become a longer prefix.
            contiene = Pattern.matches("(23|24|25|26|4|5|6|37|34|35|36|38|304|305)[0-9]*", pan);
            if (contiene || pan.equals("")) {
                if (pan.equals("")) {
                    return CardBrand.NO_BRAND;
                } else if (pan.charAt(0) == '4') {
                    return CardBrand.VISA;
                } else if (pan.charAt(0) == '6') {
                    return CardBrand.MAESTRO;
                } else if (pan.length() >= 2) {
                    if (pan.charAt(0) == '5') {
                        if (Pattern.matches("^(50|56|57|58)[0-9]*", pan)) {
                            return CardBrand.MAESTRO;
                        }
                        return CardBrand.MASTERCARD;
                    }
                    if (Pattern.matches("(36|38|304|305)[0-9]*", pan)) {
                        return CardBrand.DINERS;
                    } else if (Pattern.matches("^(37|34)[0-9]*", pan)) {
                        return CardBrand.AMEX;
                    } else if (Pattern.matches("^(35)[0-9]*", pan)) {
                        return CardBrand.JCB;
                    }
                }
                // Covers the matched 23–26 prefixes once six digits exist. For example, a bin of
                // 230000 lies inside 222100–272099 and gives MASTERCARD; fewer than six digits
                // give NO_BRAND.
                if (pan.length() > 5) {
                    String bin = pan.substring(0, 6);
                    bin = bin.replace(" ", "");
                    if (Integer.parseInt(bin) >= 222100 && Integer.parseInt(bin) <= 272099) {
                        return CardBrand.MASTERCARD;
                    }
                }
                return CardBrand.NO_BRAND;
            } else if (pan.equals("30") || pan.equals("3")) {
                return CardBrand.NO_BRAND;
            } else {
                int panSize;
                panSize = pan.replace(" ", "").length();
                // Up to six digits, the partial input is compared with the same-length prefixes of
                // the range bounds. "27" lies within 22..27 and stays NO_BRAND; "28" exceeds 27
                // and "2220" is below 2221, so both become UNSUPPORTED_BRAND. A first digit other
                // than 2, such as "1", is unsupported at once.
                if (panSize <= 6) {
                    if (pan.charAt(0) == '2') {
                        String lowRangeString = "222100";
                        String highRangeString = "272099";
                        int lowRange = Integer.parseInt(lowRangeString.substring(0, panSize));
                        int highRange = Integer.parseInt(highRangeString.substring(0, panSize));
                        boolean mLowerThanLowRange = Integer.parseInt(pan.replace(" ", "")) < lowRange;
                        boolean mHigherThanHighRange = Integer.parseInt(pan.replace(" ", "")) > highRange;
                        if (mLowerThanLowRange || mHigherThanHighRange) {
                            return CardBrand.UNSUPPORTED_BRAND;
                        } else {
                            return CardBrand.NO_BRAND;
                        }
                    } else {
                        return CardBrand.UNSUPPORTED_BRAND;
                    }
                }
            }
            // Reached by inputs longer than six characters that matched no listed prefix. For
            // example, a bin of 222100 gives MASTERCARD.
            if (pan.length() > 5) {
                String bin = pan.substring(0, 6);
                bin = bin.replace(" ", "");
                if (Integer.parseInt(bin) >= 222100 && Integer.parseInt(bin) <= 272099) {
                    return CardBrand.MASTERCARD;
                }
            }
        } catch (Exception e) {
            // Any exception, such as Integer.parseInt on non-digit text, makes the brand
            // unsupported.
            return CardBrand.UNSUPPORTED_BRAND;
        }
        // Reached only by inputs of more than six characters that matched neither the prefix list
        // nor the range; contiene is false there, so the result is UNSUPPORTED_BRAND.
        if (contiene || pan.equals(""))
            return CardBrand.NO_BRAND;
        else
            return CardBrand.UNSUPPORTED_BRAND;
    }


    /**
     * Set the value of the {@link Observable} expiry date
     * at any change and everytime the user is typing
     */
    @SuppressWarnings("all")
    @Override
    public void onExpiryChanged(String input) {
        // Compared with the last accepted text, so backspacing "12/" to "12" is seen as a deletion
        // and the slash is not appended again.
        boolean isDeleting = input.length() < lastExpiryInput.getValue().length();
        // Input equal to the stored value is ignored, so echoing the stored value back causes no
        // further update.
        if (!input.equals(lastExpiryInput.getValue())) {
            try {
                // A complete "07/27" parses to day 1 of that month and year.
                this.expiryCalendar = Calendar.getInstance();
                this.expiryCalendar.setTime(formatter.parse(input));
                // The parse accepts a partial year, such as "12/2", so the calendar is
                // kept only for a complete five-character value.
                if (input.length() < 5) {
                    expiryCalendar = null;
                }
                lastExpiryInput.setValue(input);
            } catch (ParseException e) {
                // Parsing failed, so the input is incomplete or invalid, and the calendar is
                // cleared before the input is reshaped.
                try {
                    expiryCalendar = null;
                    // Two typed digits become a month: "07" becomes "07/". A value above 12, such
                    // as "13", is split into "01/3".
                    if (input.length() == 2 && !input.endsWith("/") && !isDeleting) {
                        if (Integer.parseInt(input) <= 12) {
                            lastExpiryInput.setValue(input + "/");
                        } else {
                            input = "0" + input.substring(0, 1) + "/" + input.substring(1);
                            lastExpiryInput.setValue(input);
                        }
                    } else if (input.length() == 2 && input.endsWith("/")) {
                        if (Integer.parseInt(input.substring(0, 1)) <= 12) {
                            lastExpiryInput.setValue(input.substring(0, 1));
                        } else {
                            lastExpiryInput.setValue("");
                        }
                    } else if (input.length() == 1) {
                        if (Integer.parseInt(input) > 1) {
                            input = "0" + input + "/";
                            lastExpiryInput.setValue(input);
                        } else {
                            lastExpiryInput.setValue(input);
                        }
                    } else {
                        lastExpiryInput.setValue(input);
                    }
                } catch (Exception ex) {
                    // Non-numeric input, such as letters, keeps the previously accepted text as
                    // the stored value.
                    lastExpiryInput.setValue(lastExpiryInput.getValue());
                }
            }
        }
    }

    /**
     * Returns a string resource id to show, or -1 when the expiry is acceptable.
     */
    @Override
    public int checkExpiryError(String input) {
        String[] splitted = input.split("/");
        if (splitted.length > 1) {
            // A one-digit part after the slash, such as "07/7", is padded to "07/07", written back
            // to lastExpiryInput and parsed. "13/2" becomes "13/02", which fails non-lenient
            // parsing and returns invalidExpiry.
            if (splitted[1].matches("[0-9]")) {
                String mm = "0" + splitted[1];
                if (expiryCalendar == null) {
                    expiryCalendar = Calendar.getInstance();
                }
                lastExpiryInput.setValue(splitted[0] + "/" + mm);
                try {
                    expiryCalendar.setTime(formatter.parse(lastExpiryInput.getValue()));
                } catch (ParseException e) {
                    return R.string.invalidExpiry;
                }
            }
            // A null calendar counts as expired here, so it yields the expiryCard message.
            if (isCardExpired()) {
                return R.string.expiryCard;
            } else {
                return -1;
            }
        } else {
            // Input without a slash, such as "07", is reported as invalid.
            return R.string.invalidExpiry;
        }
    }

    /**
     * Moves a copy to day 1 of the following month and compares that with now. Because Calendar is
     * lenient by default, "12/26" rolls to 1 January 2027, and the card expires only from that
     * moment.
     */
    private boolean isCardExpired() {
        // Treating a missing date as expired lets getCard and checkExpiryError both reject it.
        if (expiryCalendar == null)
            return true;
        Calendar calendarToCheck = (Calendar) expiryCalendar.clone();
        calendarToCheck.set(Calendar.MONTH, calendarToCheck.get(Calendar.MONTH) + 1);
        calendarToCheck.set(Calendar.DAY_OF_MONTH, 1);
        Date tempDate = calendarToCheck.getTime();
        return tempDate.before(new Date());
    }

    @Override
    public boolean isValidCvv(String enteredCvv) {
        if (enteredCvv != null)
            return (enteredCvv.length() == 3) || (enteredCvv.length() == 4);
        return false;
    }

    @Override
    public int checkCvvError(String enteredCvv, int length) {
        // Stored on every call, even when invalid; getCard checks it again before building the
        // Card.
        cvv = enteredCvv;
        // Input whose length equals the length argument is reported as an error. The presenter
        // passes -1 on focus loss, which leaves only the 3-or-4 rule.
        if (enteredCvv.length() == length || !isValidCvv(enteredCvv))
            return R.string.invalidCvv;
        else
            return -1;
    }

    /**
     * In the format, 'x' marks a digit slot and any other character is a separator written just
     * before the next digit. placeHolderAdditer counts the separators written so far. Example:
     * "123456" with format "xxxx xxxx" gives "1234 56", and no trailing separator is ever emitted.
     */
    private String formatCardNumber(String input, String format) {
        StringBuilder cardNumberWithSpaces = new StringBuilder();
        input = input.replace(" ", "");
        int placeHolderAdditer = 0;
        for (int i = 0; i < input.length(); i++) {
            int iPlusAdditer = i + placeHolderAdditer;
            // A missing format, or more digits than the format has positions, returns the bare
            // digits without separators.
            if (format == null || format.equals("") || iPlusAdditer >= format.length()) {
                return input;
            } else if (format.charAt(iPlusAdditer) == 'x') {
                cardNumberWithSpaces.append(input.charAt(i));
            } else {
                placeHolderAdditer += 1;
                cardNumberWithSpaces.append(format.charAt(iPlusAdditer));
                cardNumberWithSpaces.append(input.charAt(i));
            }
        }
        return cardNumberWithSpaces.toString();
    }

    @Override
    public String insertionManager(Editable pan, int start, int before, CharSequence charSequence) {
        // A start different from before is treated as a selection: the text from start to before
        // is replaced by the typed text, the result is reformatted, and the caret lands at start +
        // 1.
        if (start != before) {
            String cardNumberWithSpaces = formatCardNumber(pan.toString().substring(0, start) + charSequence
                    + pan.toString().substring(before, pan.length()), cardBrand.getCardFormatString());
            cursorPosition = start + 1;
            return cardNumberWithSpaces;
        } else {
            // Editable.insert changes the caller's Editable in place, as well as producing the
            // string to format.
            String panTemp = pan.insert(start, charSequence).toString();
            int maxLength = cardBrand.getCardFormatString().length();
            String panWithSpaces = getFormattedPan(panTemp);
            if (panWithSpaces.length() < maxLength) {
                // When the caret sits on a separator index, it skips past it. With a space at
                // index 4, typing at 4 into "1234" gives "1234 5" and caret 6.
                boolean mIsSpace = spacesIndices.contains(before);
                if (mIsSpace) {
                    cursorPosition = before + 2;
                } else {
                    cursorPosition = before + 1;
                }
                return panWithSpaces;
            } else if (panWithSpaces.length() == maxLength) {
                cursorPosition = maxLength;
                return panWithSpaces;
            } else
                return panWithSpaces;
        }
    }

    /**
     * @param pan - The card number
     * @return the card number with spaces according to {@link CardFormInteractor#cardBrand}
     */
    @Override
    public String getFormattedPan(String pan) {
        // setBrand must have been called first, since the format comes from cardBrand.
        return formatCardNumber(pan, cardBrand.getCardFormatString());
    }

    /**
     * Method that parses the card formats xml and puts them into {@link XPay#cardConfig}
     *
     * @param formatStream -- The card formats xml stream
     */
    @Override
    public void parseXmlCardFormats(InputStream formatStream) {
        // Each card element's first attribute value becomes the key, and its name and format
        // children fill a new CardFormat. The entry is put into the shared XPay.cardConfig when
        // the card element closes, and a repeated key replaces the earlier entry.
        CardFormat tempCard = new CardFormat();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(formatStream, null);
            int eventType = xpp.getEventType();
            String text = "";
            String key = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("card")) {
                            key = xpp.getAttributeValue(0);
                            tempCard = new CardFormat();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Only the latest text event is kept, so each closing name or format tag
                        // uses the text just before it.
                        text = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("card")) {
                            XPay.cardConfig.put(key, tempCard);
                        } else if (name.equalsIgnoreCase("name")) {
                            tempCard.setCardBrandName(text);
                        } else if (name.equalsIgnoreCase("format")) {
                            tempCard.setCardFormat(text);
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that handle the position and the text after click on cancel
     *
     * @param oldPan         -- The old view text
     * @param start          -- The cursor position
     * @param before         -- The selection end
     * @return -- String with correct format
     */
    @Override
    public String panCancellationManager(final String oldPan, int start, int before) {
        String tempPan;
        if (oldPan.length() != 0) {
            // The caret is at the end with no selection, so the last character is dropped. For
            // example, "1234 5" with start and before at 6 becomes "1234 " and reformats to
            // "1234"; cursorPosition 5 is then clamped by the presenter to 4.
            if (start == before && start == oldPan.length()) {
                tempPan = oldPan.substring(0, oldPan.length() - 1);
                cursorPosition = start - 1;
            } else if (start == before && start > 0) {
                tempPan = oldPan.substring(0, start - 1) + oldPan.substring(start, oldPan.length());
                cursorPosition = start - 1;
            } else if (start > 0 || start != before) {
                tempPan = oldPan.substring(0, start) + oldPan.substring(before, oldPan.length());
            } else {
                tempPan = oldPan;
            }
            return formatCardNumber(tempPan, cardBrand.getCardFormatString());
        } else {
            return "";
        }
    }

    @Override
    public int getCursorPosition() {
        return cursorPosition;
    }

    /**
     * Populated spacesIndices with the index of spaces according to cardBrand
     */
    @Override
    public void setBrand(CardBrand cardBrand) {
        // Choosing the same brand again keeps the existing indices. Format "xxxx xxxx" gives
        // indices [4].
        if (this.cardBrand != cardBrand) {
            this.cardBrand = cardBrand;
            spacesIndices = new ArrayList<>();
            String mCardFormat = cardBrand.getCardFormatString();
            for (int i = 0; i < mCardFormat.length(); i++) {
                if (mCardFormat.charAt(i) == ' ') {
                    spacesIndices.add(i);
                }
            }
        }
    }


}
