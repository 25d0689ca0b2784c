/*
 * Shows a tutorial message in a full-screen custom layout with a floating close button, and tells
 * an optional listener when the user finishes. newInstance stores the listener and message in
 * fields, and onCreateDialog reads them from there, so they must be in place before the dialog is
 * shown. The close button and cancelling the dialog, for example with back press, both report
 * DismissAction.FINISH, so the caller has one outcome to handle. The close button only notifies
 * the listener and does not dismiss the dialog itself.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.evroza.xpay.R;

import o.LinearLayoutManager;
import o.canRestoreState;
import o.setOnScrollListener;

public class TutorialDialog extends AppDialog<TutorialDialog.OnFinishButtonClickedListener> {

    public static final String TAG = TutorialDialog.class.getSimpleName();

    private OnFinishButtonClickedListener mOnFinishButtonClickedListener;

    private String message;

    /**
     * Cancelable is set to true so that cancelling reaches onCancel below. A null listener is
     * allowed and simply gets no callback.
     */
    public static TutorialDialog newInstance(OnFinishButtonClickedListener onFinishButtonClickedListener, String message) {
        TutorialDialog dialogFragment = new TutorialDialog();

        dialogFragment.mOnFinishButtonClickedListener = onFinishButtonClickedListener;
        dialogFragment.message = message;
        dialogFragment.setCancelable(true);
        return dialogFragment;
    }

    @Override
    public void show(setOnScrollListener manager, String tag) {
        canRestoreState ft = new LinearLayoutManager(manager);
        ft.EncrypterException(0, this, tag, 1);
        ft.read();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(2131558812, null);
        TextView messageTxt = (TextView) view.findViewById(R.id.message);
        messageTxt.setText(message);

        Dialog dialog = new Dialog(getActivity(), 2132017461);

        // ColorStateList picks the first row that matches, so the order matters: a pressed,
        // enabled button matches the first row and gets pressedColor, not enabledColor.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}  // disabled
        };

        getResources();
        getResources();
        getResources();
        int enabledColor = -16540747,
                disabledColor = 1925195293,
                pressedColor = -16554365;

        FloatingActionButton closeBtn = (FloatingActionButton) view.findViewById(2131361869);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TutorialDialog.this.mOnFinishButtonClickedListener != null)
                    TutorialDialog.this.mOnFinishButtonClickedListener.onFinishButtonClicked(
                            TutorialDialog.this, DismissAction.FINISH);
            }
        });
        closeBtn.setBackgroundTintList(new ColorStateList(
                states,
                new int[]{pressedColor, enabledColor, disabledColor}));
        dialog.setContentView(view);
        // The window fills the screen width and height and sits at the bottom. With
        // SOFT_INPUT_ADJUST_PAN, a keyboard shifts the content instead of resizing it.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Ends the tutorial the same way as the close button, with FINISH, when the dialog is
        // cancelled by back press or an outside touch.
        super.onCancel(dialog);
        if (TutorialDialog.this.mOnFinishButtonClickedListener != null)
            TutorialDialog.this.mOnFinishButtonClickedListener.onFinishButtonClicked(
                    TutorialDialog.this, DismissAction.FINISH);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Holds one value, FINISH, which both exit paths send.
     */
    public enum DismissAction {
        FINISH
    }

    public interface OnFinishButtonClickedListener {
        public void onFinishButtonClicked(TutorialDialog dialog, DismissAction action);
    }

}
