/*
 * Implements the sign-in screen. login() checks both fields and connectivity, refreshes the device
 * identifier and push registration, then after a fixed delay sendLogin() posts the credentials
 * through a shared Volley queue. A successful JSON reply stores the token and user fields in
 * PreferencesManager and opens MainActivity with the whole reply; a rejected reply or parse error
 * shows a toast through onLoginFailed. A network error also files a report through sendError and
 * sets the PROTOCOL preference to HTTP, which onCreate rewrites each time it runs.
 */
package net.belmetia.apps.recyges.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

import net.belmetia.apps.recyges.R;
import net.belmetia.apps.recyges.WebViewAppConfig;
import net.belmetia.apps.recyges.push.PersistenceSettings;
import net.belmetia.apps.recyges.push.UtilesPushIntentService;
import net.belmetia.apps.recyges.utility.Connectivity;
import net.belmetia.apps.recyges.utility.Logcat;
import net.belmetia.apps.recyges.utility.PermissionUtil;
import net.belmetia.apps.recyges.utility.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_SIGNUP = 0;

    Button loginButton;
    EditText userText;
    EditText passwordText;
    /**
     * Filled by getDataPhone with the telephony device id, or the Wi-Fi MAC when that id is null.
     * It stays null while the phone permission is missing and is sent by both requests.
     */
    private String imei;
    /**
     * Created once in onCreate and shared by sendLogin and sendError.
     */
    private RequestQueue requestQueue;

    // ----------- Método onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the phone permission up front. getDataPhone below asks again if it is still
        // missing, and the answer arrives in onRequestPermissionsResult under code 2.
        checkPermissions();

        //Desde Android 8.0 se marca la conexión como HTTPS
        PreferencesManager pref = PreferencesManager.getInstance();
        // Written as HTTP, then overwritten with HTTPS on API 26 and above. This replaces any HTTP
        // value left by an earlier onErrorResponse whenever the activity is created.
        pref.setValue("PROTOCOL", "HTTP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pref.setValue("PROTOCOL", "HTTPS");
        }

        getDataPhone();
        requestQueue = Volley.newRequestQueue(this);

        setContentView(R.layout.activity_login);
        loginButton = (Button) findViewById(R.id.btn_login);
        userText = (EditText) findViewById(R.id.input_usuario);
        passwordText = (EditText) findViewById(R.id.input_password);
        userText.setText("");
        passwordText.setText("");

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        final ImageView logo = (ImageView) findViewById(R.id.logo);
        final View activityRootView = findViewById(R.id.activityRoot);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // The gap between the root view height and activityRoot height is compared
                        // with 200 dp in pixels (400 px at density 2.0). Above that the logo is
                        // hidden, otherwise shown again, on every layout pass.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        Logcat.d("HEIGHT", "" + heightDiff);
                        if (heightDiff > dpToPx(getApplicationContext(), 200)) { // if more than 200 dp, it's probably a keyboard...
                            logo.setVisibility(View.GONE);
                        } else {
                            logo.setVisibility(View.VISIBLE);
                        }
                    }
                });

        final ImageButton btnEye = (ImageButton) findViewById(R.id.btnEye);

        btnEye.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only an input type exactly equal to TYPE_CLASS_TEXT counts as visible, and it
                // switches back to the password variation with the open-eye icon. Any other input
                // type switches to plain text.
                if(passwordText.getInputType() == InputType.TYPE_CLASS_TEXT) {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    btnEye.setImageResource(R.drawable.ic_eye_grey600_18dp);
                } else {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
                    btnEye.setImageResource(R.drawable.ic_eye_off_grey600_18dp);
                }
            }
        });
    }

    // ----------- Método que logea. Recoge usuario y password por medio de los TextEdit.
    public void login() {
        Logcat.d(TAG, "Login");

        // Passes "" so onLoginFailed shows its generic text; validate() has already set the field
        // errors.
        if (!validate()) {
            onLoginFailed("");
            return;
        }
        if(!Connectivity.isConnected(getApplicationContext())){
            onLoginFailed("Por favor revise su conexión a Internet");
            return;
        }

        //Recoger datos de identificación del dispositivo (IMEI)
        getDataPhone();

        //Control del Token
        controlPush();

        // The button stays disabled until onLoginSuccess or onLoginFailed re-enables it, which
        // blocks a second submit while the request is pending.
        loginButton.setEnabled(false);
        loginButton.setText("INICIANDO SESIÓN...");
        loginButton.setBackgroundColor(getResources().getColor(R.color.global_color_primary));

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this, R.style.Theme_AppCompat_Dialog_Alert);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Iniciando sesión...");
        progressDialog.show();

        // Captured now, so edits made during the delay do not change what is sent.
        final String user = userText.getText().toString();
        final String password = passwordText.getText().toString();

        // After 3000 ms sendLogin only queues the request and the dialog is dismissed right away.
        // The server reply arrives later through the Volley listeners, after the dialog is gone.
        new android.os.Handler().postDelayed(
            new Runnable() {
                public void run() {
                    sendLogin(user,password);
                    progressDialog.dismiss();
                }
            }, 3000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes this activity only when a REQUEST_SIGNUP result comes back as RESULT_OK; every
        // other code or result is ignored.
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }
    // ----------- botón físico atras, minimiza aplicación
    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of the default finish, so this activity
        // is kept rather than destroyed.
        moveTaskToBack(true);
    }

    // ----------- ejecutado ok del logeo. se recibe un json con todos los datos
    public void onLoginSuccess(JSONObject data) {
        // Re-enabled before parsing, so the button works again even if a field below is missing.
        loginButton.setEnabled(true);

        try {
            JSONObject usuario = data.getJSONObject("usuario");

            //Obtenemos los datos que queremos registrar en el almacenamiento persistente mediante las preferencias
            //Guardamos el token de login y la fecha de caducidad
            PreferencesManager pref = PreferencesManager.getInstance();

            // getString throws when token is absent, which jumps to the catch. In that case
            // MainActivity is not started and only a stack trace is printed.
            pref.setValue("token", usuario.getString("token"));

            // Optional fields are stored only when non-empty, so a blank value leaves any earlier
            // stored value in place; a missing key still throws, as token does.
            if (!usuario.getString("token_fecha_caducidad").isEmpty()) {
                pref.setValue("token_fecha_caducidad", usuario.getString("token_fecha_caducidad"));
            }
            if(!usuario.getString("nombre").isEmpty()){
                pref.setValue("nombre", usuario.getString("nombre"));
            }
            if(!usuario.getString("email").isEmpty()){
                pref.setValue("email", usuario.getString("email"));

            }
            // MainActivity gets the full response serialized under "data", not just the fields
            // stored above.
            Intent i  = new Intent(this, MainActivity.class);
            i.putExtra("data", data.toString());
            startActivity(i);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ----------- Si falla el logeo
    public void onLoginFailed(String msg) {

        // An empty message, as sent on validation and parse failures, becomes "Login Error". The
        // button then gets its idle color back and its text cleared.
        if (msg.equalsIgnoreCase("")) {
            msg = "Login Error";
        }
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        loginButton.setEnabled(true);
        loginButton.setBackgroundColor(getResources().getColor(R.color.global_color_black_primary_dark));
        loginButton.setText("");
    }

    // ----------- Valida los datos recibidos por usuario y password
    public boolean validate() {
        // Both fields are checked even after the first fails, so both errors show together, and a
        // filled field has its earlier error cleared. Only emptiness is tested, so whitespace
        // counts as input.
        boolean valid = true;
        String user = userText.getText().toString();
        String password = passwordText.getText().toString();
        if (user.isEmpty()) {
            userText.setError("Introduzca su usuario");
            valid = false;
        } else {
            userText.setError(null);
        }
        if (password.isEmpty()) {
            passwordText.setError("Introduzca su password");
            valid = false;
        } else {
            passwordText.setError(null);
        }
        return valid;
    }

    // ----------- Método que envía datos al servidor para logearse
    public void sendLogin(final String user, final String password) {
        Logcat.d(TAG, "Api url: " + "https://api-host.example/api/");

        PersistenceSettings ps = new PersistenceSettings(this);
        // The push token is read at this moment, so whatever PersistenceSettings holds when the
        // request is built is what gets sent.
        final String device_token =  ps.getToken();

        Logcat.d(TAG, "device_token_to_api: " + device_token);

        final PreferencesManager pref = PreferencesManager.getInstance();

        String API_URL = "https://api-host.example/api/";

        if(pref.getStringValue("PROTOCOL").equals("HTTPS")){
            API_URL = "https://api-host.example/api/";
        }

        Log.d("sendLogin URL:", API_URL);
        // Meto en post la request
        StringRequest postRequest = new StringRequest(Request.Method.POST, API_URL,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        // La respuesta incluye el token de sesión, no se escribe en el log
                        Logcat.d("API", "Response received");

                        // The body must be a JSON object with a boolean success, and with message
                        // when success is false. A non-JSON body or a missing field throws and
                        // ends in the generic failure text.
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean success = jsonResponse.getBoolean("success");

                        if (success) {
                            onLoginSuccess(jsonResponse);
                        } else {
                            onLoginFailed(jsonResponse.getString("message"));
                        }
                    } catch (JSONException e) {
                        onLoginFailed("");
                        e.printStackTrace();
                    }

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The PROTOCOL passed to sendError is read before the reset below, so the
                    // report carries the value in effect when the error happened.
                    onLoginFailed("Error de conectividad con el Servidor");
                    error.printStackTrace();
                    String mesage_error = error.getMessage();
                    sendError(user, pref.getStringValue("PROTOCOL"),mesage_error);
                    //Si falla la conectividad se marca el protocolo HTTP; el login sigue por HTTPS
                    PreferencesManager pref = PreferencesManager.getInstance();
                    pref.setValue("PROTOCOL","HTTP");

                }
            })
        {
            // Volley calls this while building the POST body and sends the pairs form-encoded;
            // user and password are the values captured in login().
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("method", "login");
                params.put("imei", imei);
                params.put("usuario", user);
                params.put("password", password);
                params.put("device_token", device_token);


                return params;
            }

        };

        // add() returns at once; the listeners above run later on the main thread.
        requestQueue.add(postRequest);

        Logcat.d("API", "Method sendRequest");
    }

    /**
     * Posts a diagnostic report about a failed login request: user, protocol, error text, device
     * token, OS and app versions. The reply is logged and parsed, and its success flag is read
     * without further use.
     */
    public void sendError(final String user, final String protocol, final String error_message) {

        Logcat.d(TAG, "Api url: " + "https://api-host.example/api/");

        PersistenceSettings ps = new PersistenceSettings(this);
        final String device_token =  ps.getToken();

        Logcat.d(TAG, "device_token_to_api: " + device_token);

        final PreferencesManager pref = PreferencesManager.getInstance();
        String API_URL = "http://api-host.example/api/";
        Log.d("sendLogin URL:", API_URL);

        // Meto en post la request
        StringRequest postRequest = new StringRequest(Request.Method.POST, API_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            Logcat.d("API", "Response: " + response);

                            JSONObject jsonResponse = new JSONObject(response);
                            jsonResponse.getBoolean("success");
                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // If the report also fails, the user sees the connectivity toast a second
                        // time, because sendLogin's error listener has already shown one.
                        onLoginFailed("Error de conectividad con el Servidor");
                        error.printStackTrace();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("method", "conection_error");
                params.put("_peticiones_", "login");
                params.put("imei", imei);
                params.put("usuario", user);
                params.put("device_token", device_token);
                params.put("protocol", protocol);
                // error_message can be null, because a VolleyError's getMessage() may return null.
                params.put("error_message", error_message);
                params.put("device_token", device_token);
                params.put("SDK_INT", "" + android.os.Build.VERSION.SDK_INT);
                // If getStringValue returns null, the concatenation sends the text "null".
                params.put("version_app", "" + pref.getStringValue("version"));
                params.put("version_OS", "" + android.os.Build.VERSION.RELEASE);

                return params;
            }

        };

        requestQueue.add(postRequest);

        Logcat.d("API", "Method sendRequest");
    }

    //----------- Recogida de si tiene activados los permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logcat.d(TAG, "requestcode: " + requestCode);
        // Only code 2, the code used by checkPermissions and getDataPhone, is handled. The loop
        // returns at the first denied result without calling super. Each granted result before
        // that calls getDataPhone, so two granted results read the device id twice.
        switch (requestCode) {
            case 2: {
                for(int result : grantResults) {
                    Logcat.d(TAG, "grantresult: " + result);
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Logcat.d(TAG, "permission PHONE denied");
                        return;
                    } else {
                        Logcat.d(TAG, "permission PHONE granted");
                        getDataPhone();
                    }
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ----------- Diálogo con botones OK y Cancelar
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // The OK button runs okListener; Cancel has no listener and just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    // ----------- Pide los permisos de teléfono si no están concedidos
    private void checkPermissions() {

        // On API 23 and above the phone permission is granted at runtime; below that it comes with
        // the install, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // stage 1: phone
            boolean permissionState = PermissionUtil.hasSelfPermission(this, WebViewAppConfig.PERMISSIONS_PHONE);
            if (permissionState) {
                Logcat.i(TAG,
                        "Phone permissions have already been granted.");
            } else {
                Logcat.i(TAG,
                        "Phone permissions has NOT been granted. Requesting permission.");
                requestPermissions(
                        WebViewAppConfig.PERMISSIONS_PHONE,
                        2);
            }
        }
    }

    // ----------- Cojo los datos del telefono si tengo los permisos
    private void getDataPhone() {

        // dataPhone becomes true only when the identifier can be read. That is always below API
        // 23, and at 23 or above only when the permission is already held. Otherwise a new
        // permission request is made and imei keeps its previous value.
        boolean dataPhone = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean permissionState = PermissionUtil.hasSelfPermission(this, WebViewAppConfig.PERMISSIONS_PHONE);
            if (permissionState) {
                Logcat.i(TAG,
                        "Phone permissions have already been granted.");
                dataPhone = true;
            } else {
                Logcat.i(TAG,
                        "Phone permissions has NOT been granted. Requesting permission.");
                requestPermissions(
                        WebViewAppConfig.PERMISSIONS_PHONE,
                        2);
            }
        }
        else{
            dataPhone = true;
        }

        if(dataPhone){

            TelephonyManager tln = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // When getDeviceId returns null, the MAC address from the current Wi-Fi connection
            // info is used instead.
            imei = tln.getDeviceId();
            if(imei==null){
                WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                imei = wifiInf.getMacAddress();
            }
        }
    }

    // ----------- Recogida del token
    public void controlPush(){

        // There are three outcomes. If Play Services is missing with a user-fixable error, its
        // error dialog opens under request code 2222. If it is missing with an unfixable error,
        // nothing happens. If it is available but no usable registration id is stored,
        // UtilesPushIntentService starts with tipo REGISTRO; startService returns without waiting
        // for it.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {

                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 2222).show();

            }

        } else {
            if (TextUtils.isEmpty(getRegistrationId(getApplicationContext()))) {
                Intent intent = new Intent(getApplicationContext(), UtilesPushIntentService.class);
                intent.putExtra("tipo", "REGISTRO");
                startService(intent);
            }
        }
    }

    // ----------- Optencion del token
    public String getRegistrationId(Context context) {
        // Returns "" for a stored token that is blank after trimming. It also returns "" for a
        // token saved under a different app version, and clears that token: a token saved at
        // version 5 and read at version 6 is wiped. A null token skips the blank check and can be
        // returned as null, which TextUtils.isEmpty in controlPush also treats as empty.
        PersistenceSettings ps = new PersistenceSettings(context);
        String registrationId = ps.getToken();
        if (registrationId != null && "".equals(registrationId.trim())) {
            return "";
        }
        int registeredVersion = ps.getAppVersion();
        int currentVersion = ps.getActualVersionCode();
        if (registeredVersion != currentVersion) {
            ps.setToken("");
            return "";
        }
        return registrationId;
    }

    // ----------- Control de donde aparece teclado
    public static float dpToPx(Context context, float valueInDp) {
        // applyDimension multiplies the dp value by the display density, so 200 dp is 400 px at
        // density 2.0.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }
}
