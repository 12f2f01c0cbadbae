/*
 * Permissions the login screen requests so that it can send the IMEI.
 */
package net.belmetia.apps.recyges;

import android.Manifest;

public class WebViewAppConfig {
    public static final String[] PERMISSIONS_PHONE = {Manifest.permission.READ_PHONE_STATE};
}
