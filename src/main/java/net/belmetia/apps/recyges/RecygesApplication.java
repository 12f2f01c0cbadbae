/*
 * Creates the PreferencesManager singleton when the process starts, before any activity can ask
 * for it.
 */
package net.belmetia.apps.recyges;

import android.app.Application;

import net.belmetia.apps.recyges.utility.PreferencesManager;

public class RecygesApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesManager.initializeInstance(this);
    }
}
