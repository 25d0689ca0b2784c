package com.renrafen.vending.manager.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions: true when the permission is already granted; otherwise it is asked for (the
 * answer reaches the activity's onRequestPermissionsResult under requestCode) and, when the system
 * says the user needs a reason, the caller's disclaimer is shown as well.
 */
public class RuntimePermissionManager {

    public static boolean requestPermissions(String permission, Activity activity, int requestCode) {
        return requestPermissions(permission, activity, requestCode, null);
    }

    public static boolean requestPermissions(String permission, Activity activity, int requestCode, AlertDialog.Builder disclaimer) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
        if (disclaimer != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) disclaimer.show();
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
