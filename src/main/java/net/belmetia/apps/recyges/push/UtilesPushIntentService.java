/*
 * Runs on the IntentService worker thread. An intent whose "tipo" equals "REGISTRO" fetches a push
 * token and saves it through PersistenceSettings; any other intent, or one without the extra, does
 * nothing.
 */
package net.belmetia.apps.recyges.push;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

public class UtilesPushIntentService extends IntentService {
    public UtilesPushIntentService() {
        super("UtilesPushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("REGISTRO".equals(intent.getStringExtra("tipo"))) {
            new PersistenceSettings(this).setToken(FirebaseInstanceId.getInstance().getToken());
        }
    }
}
