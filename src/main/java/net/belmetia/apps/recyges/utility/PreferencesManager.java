/*
 * Process-wide holder of the private "recyges" preferences. initializeInstance must run first, as
 * RecygesApplication does, or getInstance returns null; each call replaces the instance. Missing
 * keys read as "", and setValue's apply updates memory at once while the disk write happens later.
 */
package net.belmetia.apps.recyges.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static PreferencesManager sInstance;
    private final SharedPreferences mPref;

    private PreferencesManager(Context context) {
        mPref = context.getSharedPreferences("recyges", Context.MODE_PRIVATE);
    }

    public static synchronized void initializeInstance(Context context) {
        sInstance = new PreferencesManager(context);
    }

    public static synchronized PreferencesManager getInstance() {
        return sInstance;
    }

    public void setValue(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public String getStringValue(String key) {
        return mPref.getString(key, "");
    }
}
