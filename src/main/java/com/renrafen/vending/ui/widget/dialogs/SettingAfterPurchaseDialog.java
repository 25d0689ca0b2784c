package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;
import com.renrafen.vending.persistence.dao.UserDAO;

/**
 * Lets the user choose what happens to the connection after a purchase: the key is the setting
 * stored for the user (0 always disconnect, 1 never disconnect, 2 ask every time), the value its
 * label. The current setting is checked when it opens.
 */
public class SettingAfterPurchaseDialog extends AppDialog<SettingAfterPurchaseDialog.SettingAfterPurchaseDialogListener> {

    private int keySelected = -1;
    private String valueSelected;

    public int getKeySelected() {
        return keySelected;
    }

    public String getValueSelected() {
        return valueSelected;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] values = getResources().getStringArray(R.array.connection_setting_after_purchase);
        Integer current = UserDAO.getConnectionSetting();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.setting_after_purchase_title)
                .setSingleChoiceItems(values, current != null ? current : -1, (d, which) -> {
                    keySelected = which;
                    valueSelected = values[which];
                    d.dismiss();
                    getListener().onSelected(this);
                })
                .setNegativeButton(R.string.generic_cancel, (d, i) -> getListener().onCancel(this))
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface SettingAfterPurchaseDialogListener {

        void onSelected(SettingAfterPurchaseDialog dialog);

        void onCancel(SettingAfterPurchaseDialog dialog);
    }
}
