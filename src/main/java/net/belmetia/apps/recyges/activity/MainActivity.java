/*
 * Shows the signed-in user's name and email on two lines, read from the starting intent's "data"
 * extra shaped like {"usuario": {"nombre": ..., "email": ...}}.
 */
package net.belmetia.apps.recyges.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import net.belmetia.apps.recyges.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            JSONObject usuario = new JSONObject(getIntent().getStringExtra("data")).getJSONObject("usuario");
            ((TextView) findViewById(R.id.txt_usuario)).setText(usuario.getString("nombre") + "\n" + usuario.getString("email"));
        } catch (JSONException e) {
            // Bad JSON or a missing key leaves txt_usuario with the layout's text.
            e.printStackTrace();
        }
    }
}
