package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that asks to confirm deleting the profile picture.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class DeleteProfileImgDialog {

    private DeleteProfileImgDialog() {
    }

    public interface DeleteProfileImgDialogListener {

        void onDeleteProfileOk(DeleteProfileImgDialog dialog);

        void onDeleteProfileCancel(DeleteProfileImgDialog dialog);
    }
}
