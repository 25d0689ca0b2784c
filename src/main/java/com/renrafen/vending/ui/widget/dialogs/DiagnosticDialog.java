package com.renrafen.vending.ui.widget.dialogs;

/**
 * The outcome of a machine diagnostic, with one button that takes the user back home.
 */
public class DiagnosticDialog extends BackToHomeDialog<DiagnosticDialog.DiagnosticDialogListener> {

    public static final String TAG = DiagnosticDialog.class.getSimpleName();

    public static DiagnosticDialog newInstance(String message, String title) {
        return withText(new DiagnosticDialog(), title, message);
    }

    @Override
    protected void backToHome() {
        getListener().backToHome(this);
    }

    public interface DiagnosticDialogListener {

        void backToHome(DiagnosticDialog dialog);
    }
}
