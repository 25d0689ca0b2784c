package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs: a DialogFragment that reports to a listener of type L, handed in with
 * setListener. A dialog recreated by the system has none, so it checks getListener() for null.
 */
public abstract class GenericAppDialog<L> extends DialogFragment {

    private L listener;

    public void setListener(L listener) {
        this.listener = listener;
    }

    @Nullable
    protected L getListener() {
        return listener;
    }

    /** Whether the dialog may be shown with no listener at all. */
    protected abstract boolean isListenerOptional();

    /** Adds the dialog; once the host has saved its state it is not shown. */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException ignored) {
        }
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }
}
