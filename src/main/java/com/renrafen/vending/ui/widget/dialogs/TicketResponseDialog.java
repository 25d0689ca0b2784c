package com.renrafen.vending.ui.widget.dialogs;

/**
 * The server's answer to a support ticket, with one button that takes the user back home.
 */
public class TicketResponseDialog extends BackToHomeDialog<TicketResponseDialog.TicketSentDialogListener> {

    public static final String TAG = TicketResponseDialog.class.getSimpleName();

    public static TicketResponseDialog newInstance(String title, String message) {
        return withText(new TicketResponseDialog(), title, message);
    }

    @Override
    protected void backToHome() {
        getListener().onReturnToHome(this);
    }

    public interface TicketSentDialogListener {

        void onReturnToHome(TicketResponseDialog dialog);
    }
}
