/*
 * True only if every listed permission is granted. It stops at the first permission that is not
 * granted, and an empty array gives true.
 */
package net.belmetia.apps.recyges.utility;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtil {
    public static boolean hasSelfPermission(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
