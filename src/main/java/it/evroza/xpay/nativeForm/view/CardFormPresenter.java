/*
 * Routes the card form's view events to the interactor and pushes the results back to the view,
 * and also receives expiry text from the interactor through setExpiryEditText. Each PAN change
 * detects the brand again, sets it on the interactor, then refreshes the brand image, the maximum
 * length and the formatted text. Losing focus validates the PAN, the expiry or the CVV, and the
 * view shows any returned error resource. When the view's own keyboard is enabled, focus changes
 * show or hide it, and onKeyboardDrawn shifts the root layout when the focused field would sit
 * below the keyboard. onFinishInflate rebuilds XPay.cardConfig and records the root layout's
 * starting Y.
 */
package it.evroza.xpay.nativeForm.view;

import android.content.Context;
import android.text.Editable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;
import it.evroza.xpay.R;
import it.evroza.xpay.Utils.Constants.CardBrand;
import it.evroza.xpay.Utils.EnvironmentUtils.Environment;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;
import it.evroza.xpay.Utils.XPayLogger;
import it.evroza.xpay.XPay;
import it.evroza.xpay.nativeForm.ICardFormContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The presenter of the MVP pattern
 * it receive the action of the view and
 * sends to callBack or to interactor
 */
public class CardFormPresenter implements ICardFormContract.Presenter, ICardFormContract.InteractorOutput {

    private ICardFormContract.View mView;
    private ICardFormContract.Interactor mInteractor;
    private CardBrand cardBrand;
    /**
     * Read in showKeyboard, then used by onKeyboardDrawn to place the keyboard.
     */
    private int screenHeight;
    /**
     * Starting Y of the root layout, restored when Done is pressed.
     */
    private float rootViewY;
    /**
     * Stops displayKeyboard from running again while focus moves between fields; hideKeyboard
     * resets it.
     */
    private boolean keyBoardIsDisplayed = false;
    /**
     * With the custom keyboard off, alternates on each OnPanAfterTextChanged call: one call writes
     * the formatted text and sets the flag, and the next call only clears it.
     */
    private boolean flag;
    public CardFormPresenter(ICardFormContract.View view) {
        this.mView = view;
        // The presenter passes itself as the output, so expiry values set in the interactor reach
        // the view through setExpiryEditText.
        mInteractor = new CardFormInteractor(this);
    }

    /**
     * Execute the create nonce process
     * @see CardFormInteractor#createNonce
     */
    @Override
    public void createNonce(Context context, String alias, String apiKey, int amount, int divisa,
                            String codTrans, Environment env, ApiResponseCallback<ApiCreaNonceResponse> callback)
            throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException {
        // Validation exceptions from the interactor pass straight to the caller.
        mInteractor.createNonce(context, alias, apiKey, amount, divisa, codTrans, env, callback);
    }

    @Override
    public void createNoncePP(Context context, String alias, String apiKey, int amount, int divisa,
                            String codTrans, Environment env, ApiResponseCallback<ApiCreaNoncePrimoPagamento3DSResponse> callback)
            throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException {
        mInteractor.createNoncePP(context, alias, apiKey, amount, divisa, codTrans, env, callback);
    }

    @Override
    public void OnPanAfterTextChanged(Editable s) {
        String mPan = s.toString();
        // Spaces are removed because decodeBrand stores its argument as the PAN, which getCard
        // validates with the Luhn check on bare digits.
        mPan = mPan.replace(" ", "");
        cardBrand = mInteractor.decodeBrand(mPan);
        // The brand must be set before getFormattedPan, which reads its format.
        mInteractor.setBrand(cardBrand);
        mView.displayCardBrandImage(cardBrand.getImage());
        mView.setPanLength(cardBrand.getMaxPanLength());
        // Only the system keyboard path formats here; the custom keyboard formats in
        // onDigitClickListener.
        if (!mView.isKeyboardEnabled()) {
            String formattedPan = mInteractor.getFormattedPan(s.toString());
            if (!flag) {
                flag = true;
                mView.setText(formattedPan);
                mView.setCursor(formattedPan.length());
            } else
                flag = false;
        }
    }

    @Override
    public void onPanNotFocused(String pan) {
        // AMEX gets a 4-digit CVV field and every other brand gets 3. cardBrand stays null until
        // the first PAN change.
        if (cardBrand != null && cardBrand.equals(CardBrand.AMEX)) {
            mView.setCvvLength(4);
        } else {
            mView.setCvvLength(3);
        }
        validatePan(pan);
    }

    private void validatePan(String pan) {
        if (!mInteractor.isValidPan(pan)) {
            if (mView.isShakeOnError())
                mView.shakePanEditText();
            mView.displayPanError(R.string.invalidCardNumber);
        }
    }

    @Override
    public void OnExpiryTextChanged(CharSequence charSequence) {
        String input = charSequence.toString();
        mInteractor.onExpiryChanged(input);
    }

    @Override
    public void OnExpiryNotFocused(String input) {
        // A result of -1 from checkExpiryError means no error, and it is passed to the view
        // unchanged.
        mView.displayExpiryError(mInteractor.checkExpiryError(input));
    }

    @Override
    public void setExpiryEditText(String s, int maxExpiryLength) {
        mView.displayExpiryEditText(s, maxExpiryLength);
    }

    @Override
    public void OnCvvTextChanged(String cvv, int lenght) {
        int error = mInteractor.checkCvvError(cvv, lenght);
        if (error != -1)
            mView.displayCvvError(error);
    }

    @Override
    public void OnCvvNotFocused(String cvv) {
        // A length of -1 never equals a text length, so only the 3-or-4 rule applies.
        OnCvvTextChanged(cvv, -1);
    }

    private void onFieldNotFocused() {
        mView.disableFocus();
        hideKeyboard();
    }

    /**
     * Everytime we receive the onFinishInflate from the view
     * we need to parse the cardBrand xml and put them to the hashmap
     */
    @Override
    public void onFinishInflate() {
        // A fresh map each time drops entries from earlier parses before the XML is read again.
        XPay.cardConfig = new HashMap<>();
        try {
            InputStream cardsConfigInputStream = mView.getCardsXml();
            mInteractor.parseXmlCardFormats(cardsConfigInputStream);
        } catch (IOException e) {
            // If getCardsXml fails, the map stays empty.
            e.printStackTrace();
        }
        mView.displayCardBrandImage(CardBrand.NO_BRAND.getImage());
        rootViewY = mView.getRootLayoutY();
    }

    @Override
    public void hideKeyboard() {
        keyBoardIsDisplayed = false;
        mView.hideKeyboard();
    }

    private void showKeyboard() {
        // The keyboard layout is built only once; later calls only measure and display it.
        if (mView.getKeyboardLayout() == null) {
            mView.inflateLayout(R.layout.keyboard_layout);
            mView.createLinearLayout();
            mView.addKeyboardToLayout();
            mView.slideUpKeyboard();
            mView.setKeyboardBackground();
            mView.setKeyboardButtons(mView.getKeyboardTextColor());
        }
        screenHeight = mView.getScreenHeight();
        // The callback receives the selected field's coordinates, and its y value is handed to
        // observeKeyboardLayout.
        mView.getSelectedViewLayout((x, y) -> {
            mView.observeKeyboardLayout(y);
            if (!keyBoardIsDisplayed) {
                mView.displayKeyboard();
                keyBoardIsDisplayed = true;
            }
        });
    }

    /**
     * Once keyboard is drawn it calculates the difference between the screen
     * height and the drawn keyboard,
     * and sets the position of the keyboard
     * @param drawnKeyboard The drawn keyboard height
     */
    @Override
    public void onKeyboardDrawn(float drawnKeyboard, float mViewY) {
        int translationLimit;
        // The keyboard's top edge: with a 1920 screen and a 600 keyboard it is 1320. A field at Y
        // 1500 lies below that, so the root layout moves to -600.
        translationLimit = screenHeight - (int) drawnKeyboard;
        mView.setKeyboardPosition(0, translationLimit);
        if (mViewY > translationLimit) {
            mView.setRootLayoutY(-drawnKeyboard);
        }

    }


    @Override
    public void onFieldFocusChange(boolean hasFocus, Callable<Void> successCallback) {
        // The system soft keyboard is suppressed whenever the custom keyboard is enabled, on both
        // gaining and losing focus.
        if (mView.isKeyboardEnabled())
            mView.disableSoftKeyboard();
        if (hasFocus && mView.isKeyboardEnabled()) {
            showKeyboard();
        } else {
            if (mView.isKeyboardEnabled())
                onFieldNotFocused();
            // Runs only on focus loss or when the custom keyboard is off; its exceptions are only
            // logged.
            try {
                successCallback.call();
            } catch (Exception e) {
                XPayLogger.logError( "Error: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onDoneClickListener() {
        mView.slideDownKeyboard();
        // Returns the root layout to the Y recorded in onFinishInflate, undoing any shift made by
        // onKeyboardDrawn.
        mView.setRootLayoutY(rootViewY);
        onFieldNotFocused();
    }

    @Override
    public void onDeletePanClickListener(String pan, int start, int before) {
        int cursorPosition;
        String tempPan = mInteractor.panCancellationManager(pan, start, before);
        cursorPosition = mInteractor.getCursorPosition();
        // The interactor's caret can exceed the new length, as in "1234 5" becoming "1234", so it
        // is clamped to the end.
        if (cursorPosition > tempPan.length()) {
            mView.setText(tempPan);
            mView.setCursor(tempPan.length());
        } else {
            mView.setText(tempPan);
            mView.setCursor(cursorPosition);
        }
    }

    @Override
    public void onDeleteClickListener(String text) {
        int cursorPosition;
        // Empty text is left as is, so nothing is cut.
        if (text.length() - 1 >= 0) {
            text = text.substring(0, text.length() - 1);
        }
        cursorPosition = text.length();
        mView.setText(text);
        mView.setCursor(cursorPosition);

    }

    @Override
    public void onDigitClickListener(Editable pan, int start, int before, CharSequence charSequence) {
        String panToManage = pan.toString();
        panToManage = panToManage.replace(" ", "");
        // Detects and sets the brand first, because insertionManager formats with the brand's
        // format string.
        cardBrand = mInteractor.decodeBrand(panToManage);
        mInteractor.setBrand(cardBrand);
        mView.displayCardBrandImage(cardBrand.getImage());
        mView.setPanLength(cardBrand.getMaxPanLength());
        // insertionManager also inserts the typed text into the pan Editable and updates the caret
        // read just below.
        String manager = mInteractor.insertionManager(pan, start, before, charSequence);
        mView.setText(manager);
        mView.setCursor(mInteractor.getCursorPosition());
    }

    @Override
    public void appendTextToOnFocus(CharSequence seq) {
        mView.appendTextToOnFocus(seq);
    }


}
