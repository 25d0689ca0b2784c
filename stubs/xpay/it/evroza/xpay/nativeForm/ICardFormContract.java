/*
 * Stand-in for the XPay SDK's native card form contract (see it.evroza.xpay.XPay): the view,
 * presenter and interactor of the card form whose presenter and interactor sit in the app tree
 * (it.evroza.xpay.nativeForm.view). Only the members they call and implement.
 */
package it.evroza.xpay.nativeForm;

import android.content.Context;
import android.text.Editable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Responses.HostedPayments.ApiCreaNonceResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;
import it.evroza.xpay.Utils.Constants.CardBrand;
import it.evroza.xpay.Utils.EnvironmentUtils.Environment;
import it.evroza.xpay.Utils.Exceptions.DeviceRootedException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidCvvException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidExpiryDateException;
import it.evroza.xpay.Utils.Exceptions.card.InvalidPanException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public interface ICardFormContract {

    interface View {
        void displayCardBrandImage(int image);

        void setPanLength(int length);

        boolean isKeyboardEnabled();

        void setText(String text);

        void setCursor(int position);

        void setCvvLength(int length);

        boolean isShakeOnError();

        void shakePanEditText();

        void displayPanError(int message);

        void displayExpiryError(int message);

        void displayExpiryEditText(String text, int maxLength);

        void displayCvvError(int message);

        void disableFocus();

        void hideKeyboard();

        InputStream getCardsXml() throws IOException;

        float getRootLayoutY();

        void setRootLayoutY(float y);

        android.view.View getKeyboardLayout();

        void inflateLayout(int layout);

        void createLinearLayout();

        void addKeyboardToLayout();

        void slideUpKeyboard();

        void slideDownKeyboard();

        void setKeyboardBackground();

        int getKeyboardTextColor();

        void setKeyboardButtons(int textColor);

        int getScreenHeight();

        void getSelectedViewLayout(OnLayout onLayout);

        void observeKeyboardLayout(float y);

        void displayKeyboard();

        void setKeyboardPosition(float x, float y);

        void disableSoftKeyboard();

        void appendTextToOnFocus(CharSequence text);
    }

    /** Where the selected field lies on screen, once it is laid out. */
    interface OnLayout {
        void onLayout(float x, float y);
    }

    interface Presenter {
        void createNonce(Context context, String alias, String apiKey, int amount, int divisa, String codTrans, Environment env,
                         ApiResponseCallback<ApiCreaNonceResponse> callback)
                throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException;

        void createNoncePP(Context context, String alias, String apiKey, int amount, int divisa, String codTrans, Environment env,
                           ApiResponseCallback<ApiCreaNoncePrimoPagamento3DSResponse> callback)
                throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException;

        void OnPanAfterTextChanged(Editable s);

        void onPanNotFocused(String pan);

        void OnExpiryTextChanged(CharSequence text);

        void OnExpiryNotFocused(String input);

        void OnCvvTextChanged(String cvv, int length);

        void OnCvvNotFocused(String cvv);

        void onFinishInflate();

        void hideKeyboard();

        void onKeyboardDrawn(float drawnKeyboard, float viewY);

        void onFieldFocusChange(boolean hasFocus, Callable<Void> successCallback);

        void onDoneClickListener();

        void onDeletePanClickListener(String pan, int start, int before);

        void onDeleteClickListener(String text);

        void onDigitClickListener(Editable pan, int start, int before, CharSequence text);

        void appendTextToOnFocus(CharSequence text);
    }

    interface Interactor {
        void createNonce(Context context, String alias, String apiKey, int amount, int divisa, String codTrans, Environment env,
                         ApiResponseCallback<ApiCreaNonceResponse> callback)
                throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException;

        void createNoncePP(Context context, String alias, String apiKey, int amount, int divisa, String codTrans, Environment env,
                           ApiResponseCallback<ApiCreaNoncePrimoPagamento3DSResponse> callback)
                throws DeviceRootedException, InvalidPanException, InvalidExpiryDateException, InvalidCvvException;

        boolean isValidPan(String pan);

        CardBrand decodeBrand(String pan);

        void setBrand(CardBrand cardBrand);

        void onExpiryChanged(String input);

        int checkExpiryError(String input);

        boolean isValidCvv(String cvv);

        int checkCvvError(String cvv, int length);

        String insertionManager(Editable pan, int start, int before, CharSequence text);

        String getFormattedPan(String pan);

        void parseXmlCardFormats(InputStream formatStream);

        String panCancellationManager(String oldPan, int start, int before);

        int getCursorPosition();
    }

    interface InteractorOutput {
        void setExpiryEditText(String text, int maxLength);
    }
}
