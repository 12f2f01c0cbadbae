/*
 * Keeps the push token in the private "push" preferences, next to the versionCode of the app that
 * saved it. A caller can then compare getAppVersion with getActualVersionCode and tell a token
 * from an older install. Both values are written in one edit.
 */
package net.belmetia.apps.recyges.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class PersistenceSettings {
    private final Context context;
    private final SharedPreferences prefs;

    public PersistenceSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs.getString("token", "");
    }

    // Guarda el token con la versión de la app que lo obtuvo
    public void setToken(String token) {
        prefs.edit().putString("token", token).putInt("appVersion", getActualVersionCode()).apply();
    }

    public int getAppVersion() {
        // Integer.MIN_VALUE when nothing was saved, which does not match the installed
        // versionCode.
        return prefs.getInt("appVersion", Integer.MIN_VALUE);
    }

    public int getActualVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
