// Stand-in for Google Play services: the dialog that tells the user it is missing.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    /**
     * Ignores both codes, unlike the real one.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services is missing")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
