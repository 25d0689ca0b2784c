/*
 * Sends spoken announcements through the platform accessibility service, and each public method
 * does so only while accessibility is enabled. A single shared instance from getInstance holds
 * counters that cap how often connection-status messages repeat, until
 * cleanConnectionMessageCounter resets them. Credit announcements read the current wallet from the
 * default Realm and append its formatted credit to a localized label. The home and generic
 * variants wait on a Handler first, while the transaction variant speaks at once. Every
 * announcement ends as a TYPE_ANNOUNCEMENT event.
 */
package com.renrafen.vending.manager.accessibility;

import android.content.Context;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.renrafen.vending.R;
import com.renrafen.vending.model.type.TypeTransaction;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.persistence.entity.LastTransactionRealm;
import com.renrafen.vending.persistence.entity.WalletRealmEntity;
import com.renrafen.vending.util.WidgetUtil;

import io.realm.Realm;

@SuppressWarnings("all")
public class SmartVendingAccessibilityManager {

    /**
     * Delay applied by tellAccessibilityText and tellAccessibilityHomeCurrentCredit before
     * speaking. Because it is mutable and static, a change affects every later call of both.
     */
    public static int TEXT_TO_SPEECH_DELAY_IN_MILLIS = 500;
    private static SmartVendingAccessibilityManager instance;
    /**
     * Counts calls for matching connection messages since the last reset. They grow only while
     * accessibility is enabled and are compared against the MAX constants below.
     */
    private int mConnectedMessageCounter = 0;
    private int mConnectingMessageCounter = 0;
    private int mDeviceNameMessageCounter = 0;

    public static final int MAX_ANNOUNCEMENT_DEVICE_NAME_MESSAGE = 2;
    /**
     * A message is spoken while its counter, already incremented, is below the limit. With a limit
     * of 4, calls 1 to 3 speak and later ones stay silent.
     */
    public static final int MAX_ANNOUNCEMENT_CONNECTED_MESSAGE = 4;
    public static final int MAX_ANNOUNCEMENT_CONNECTING_MESSAGE = 2;
    public static final String TAG = "SmartVendingAccessibilityManager";

    private SmartVendingAccessibilityManager() {}

    public static SmartVendingAccessibilityManager getInstance() {
        // The fast path skips locking once the instance exists. The second null check inside the
        // lock stops two first callers from each creating an instance.
        if (instance != null) {
            return instance;
        }
        synchronized (SmartVendingAccessibilityManager.class) {
            if (instance == null) {
                instance = new SmartVendingAccessibilityManager();
            }
            return instance;
        }
    }


    public void tellConnectingMessageTalkBack(String accessibilityText, Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // Callers check isEnabled before sending, because the platform manager rejects events
        // while accessibility is off. When it is off, nothing is counted either.
        if (manager != null && manager.isEnabled()) {

            // accessibilityText must be non-null, since equals is called on it. Both connected
            // strings share one counter.
            if (accessibilityText.equals(context.getString(R.string.vending_machine_connected)) ||
                    accessibilityText.equals(context.getString(R.string.vending_machine_connected_how_to_disconnect))) {
                mConnectedMessageCounter++;
                if (mConnectedMessageCounter < MAX_ANNOUNCEMENT_CONNECTED_MESSAGE)
                    sendTypeAnnoncementEvent(accessibilityText, manager);

            } else if (accessibilityText.equals(context.getString(R.string.vending_machine_connecting))) {
                // With a limit of 2 only the first connecting message after a reset is spoken: the
                // counter becomes 1, which passes, and then 2, which does not.
                mConnectingMessageCounter++;
                if (mConnectingMessageCounter < MAX_ANNOUNCEMENT_CONNECTING_MESSAGE)
                    sendTypeAnnoncementEvent(accessibilityText, manager);
            } else {
                // Any other text is spoken every time and leaves all counters unchanged.
                sendTypeAnnoncementEvent(accessibilityText, manager);
            }
        }
    }

    public void tellAccessibilityText(String accessibilityText, Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {

            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one. The text is spoken after the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendTypeAnnoncementEvent(accessibilityText, manager);
                }
            }, TEXT_TO_SPEECH_DELAY_IN_MILLIS);
        }
    }

    public void tellAccessibilityCurrentCredit(Context context, LastTransactionRealm lastTransaction) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {

            // try-with-resources closes the Realm instance on every path, including the early
            // return below.
            try (Realm realm = Realm.getDefaultInstance()) {
                WalletRealmEntity currentWalletBusinessModel = UserWalletDAO.getCurrentWallet(realm);

                // With no current wallet or no transaction, nothing is announced.
                if(currentWalletBusinessModel == null || lastTransaction == null)
                    return;

                String accessibilityText = context.getString(R.string.accessibility_operation_credit) +
                        WidgetUtil.getCurrentCreditString(currentWalletBusinessModel.getWalletCredit(),
                        currentWalletBusinessModel.getWalletCurrencyCode());

                // Only CHARGE and PURCHASE transactions are announced. The message is the credit
                // label followed by the formatted wallet credit, spoken without delay.
                if (lastTransaction.getType().equals(TypeTransaction.CHARGE) ||
                        lastTransaction.getType().equals(TypeTransaction.PURCHASE)) {
                    sendTypeAnnoncementCreditEvent(accessibilityText, manager);
                }
            }
        }
    }

    public void tellAccessibilityHomeCurrentCredit(Context context, boolean isFirstToDo) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {

            // The wallet is read when the delayed task runs, not when it is posted, so a change
            // within the delay is reflected. Realm is opened and closed on the thread that runs
            // the task.
            new Handler().postDelayed(() -> {
                try (Realm realm = Realm.getDefaultInstance()) {
                    WalletRealmEntity currentWalletBusinessModel = UserWalletDAO.getCurrentWallet(realm);

                    if (currentWalletBusinessModel != null) {
                        String accessibilityText = context.getString(R.string.accessibility_home) +
                                context.getString(R.string.accessibility_current_credit) +
                                WidgetUtil.getCurrentCreditString(currentWalletBusinessModel.getWalletCredit(),
                                        currentWalletBusinessModel.getWalletCurrencyCode());

                        // On a first visit, the homepage description is added on a new line after
                        // the credit.
                        if (isFirstToDo) {
                            accessibilityText += "\n" + context.getString(R.string.homepage_description);
                        }

                        sendTypeAnnoncementEvent(accessibilityText, accessibilityManager);
                    }
                }
            }, TEXT_TO_SPEECH_DELAY_IN_MILLIS);
        }
    }

    private void sendTypeAnnoncementEvent(String message, AccessibilityManager mAccessibilityManager){
        // Takes an event from the platform pool and marks it as an announcement carrying the
        // message as its only text.
        final AccessibilityEvent e = AccessibilityEvent.obtain();
        e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        e.getText().add(message);
        mAccessibilityManager.sendAccessibilityEvent(e);
    }

    /**
     * Builds and sends the same kind of announcement event as sendTypeAnnoncementEvent.
     */
    private void sendTypeAnnoncementCreditEvent(String message, AccessibilityManager mAccessibilityManager){
        final AccessibilityEvent e = AccessibilityEvent.obtain();
        e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        e.getText().add(message);
        mAccessibilityManager.sendAccessibilityEvent(e);
    }

    /**
     * Resets all counters to zero so that the capped connection messages can be spoken again.
     */
    public void cleanConnectionMessageCounter() {
        mConnectedMessageCounter = 0;
        mConnectingMessageCounter = 0;
        mDeviceNameMessageCounter = 0;
    }
}
