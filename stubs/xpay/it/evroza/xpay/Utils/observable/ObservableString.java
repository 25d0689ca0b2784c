/* Stand-in for the XPay SDK's observable text (see it.evroza.xpay.XPay): every value set is pushed to the observers. */
package it.evroza.xpay.Utils.observable;

import java.util.Observable;

public class ObservableString extends Observable {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        setChanged();
        notifyObservers(value);
    }
}
