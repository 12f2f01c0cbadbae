/*
 * Drives LoginActivity under Robolectric against ApiServer, which records each request as a map of
 * fields and whose login answer can be overridden. Every test calls start first. It builds the
 * server, may grant READ_PHONE_STATE and reports a connected Wi-Fi network, all before setting up
 * the activity, so onCreate sees that state. Results are read from field errors, toasts, recorded
 * requests, preferences, and the activities, services and dialogs the shadows saw.
 */
package net.belmetia.apps.recyges;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import apiserver.ApiServer;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.belmetia.apps.recyges.activity.LoginActivity;
import net.belmetia.apps.recyges.activity.MainActivity;
import net.belmetia.apps.recyges.push.PersistenceSettings;
import net.belmetia.apps.recyges.push.UtilesPushIntentService;
import net.belmetia.apps.recyges.utility.PreferencesManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * May be replaced inside a test, so stopApi stops whichever server is current.
     */
    private ApiServer api;
    private LoginActivity activity;

    @After
    public void stopApi() {
        api.stop();
    }

    private void start(boolean https, boolean phonePermission) throws Exception {
        api = new ApiServer(https);
        if (phonePermission) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        // Sets the network to CONNECTED, Wi-Fi, subtype 0 and available, so
        // Connectivity.isConnected returns true until a test clears it.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * With this package present the GoogleApiAvailability stub answers SUCCESS; without it, it
     * answers SERVICE_MISSING, which leads to the error dialog.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private void login(String user, String password) throws Exception {
        view(R.id.input_usuario).setText(user);
        view(R.id.input_password).setText(password);
        View button = view(R.id.btn_login);
        button.performClick();
        // Runs main-thread tasks posted within the next 3 s, then waits for the button to be
        // enabled again, which ends the login attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(button::isEnabled);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s in all. Each round idles the main looper so
        // results posted from worker threads are delivered; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void opensEmptyAsksPhonePermissionAndHidesLogoUnderKeyboard() throws Exception {
        start(true, false);
        assertEquals("", view(R.id.input_usuario).getText().toString());
        assertEquals("", view(R.id.input_password).getText().toString());
        // Without the permission, onCreate asks for exactly PERMISSIONS_PHONE.
        assertArrayEquals(WebViewAppConfig.PERMISSIONS_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        View root = activity.findViewById(R.id.activityRoot);
        int height = root.getHeight();
        // Shrinking the root to 50 px, as an open keyboard would, and dispatching a global layout
        // makes the activity hide the logo. Restoring the original height shows the logo again.
        root.layout(0, 0, root.getWidth(), 50);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
    }

    @Test
    public void eyeShowsAndHidesPassword() throws Exception {
        start(true, true);
        TextView password = view(R.id.input_password);
        ImageButton eye = activity.findViewById(R.id.btnEye);
        // The first click shows the password as plain text with the eye-off icon; the second
        // restores the password variation and the eye icon.
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        assertEquals(R.drawable.ic_eye_off_grey600_18dp, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(R.drawable.ic_eye_grey600_18dp, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void emptyFieldsAreRefusedAndNothingIsSent() throws Exception {
        start(true, true);
        login("", "");
        assertEquals("Introduzca su usuario", view(R.id.input_usuario).getError().toString());
        assertEquals("Introduzca su password", view(R.id.input_password).getError().toString());
        assertEquals("Login Error", ShadowToast.getTextOfLatestToast());
        // Empty fields are caught before any request, so the server records nothing.
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void noNetworkIsToldAndNothingIsSent() throws Exception {
        start(true, true);
        // With no active network Connectivity.isConnected is false, so the login stops at a toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login("ana", "verde2024");
        assertEquals("Por favor revise su conexión a Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(api.requests.isEmpty());
    }

    @Test
    public void goodLoginStoresTheUserAndOpensMain() throws Exception {
        start(true, true);
        login("ana", "verde2024");
        Map<String, String> sent = api.requests.get(0);
        assertEquals("https", sent.get("scheme"));
        // The trailing space is the empty device_token: no push token was saved, so
        // PersistenceSettings returns "".
        assertEquals("login ana verde2024 02:00:00:00:00:00 ", sent.get("method") + " " + sent.get("usuario") + " "
                + sent.get("password") + " " + sent.get("imei") + " " + sent.get("device_token"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        JSONObject usuario = new JSONObject(next.getStringExtra("data")).getJSONObject("usuario");
        PreferencesManager pref = PreferencesManager.getInstance();
        // Each of these fields of the answer's usuario must be stored in PreferencesManager under
        // the same key.
        for (String key : new String[] {"token", "token_fecha_caducidad", "nombre", "email"}) {
            assertEquals(usuario.getString(key), pref.getStringValue(key));
        }
        // MainActivity parses the next intent's data extra to build its name and email line.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Ana García\nana@example.com", ((TextView) main.findViewById(R.id.txt_usuario)).getText().toString());
    }

    @Test
    public void wrongPasswordOrAnAnswerThatIsNotJsonIsToldAndTheButtonWorksAgain() throws Exception {
        start(true, true);
        // A wrong password gives "Password incorrecto", enables the button again and starts
        // nothing.
        login("ana", "mala");
        assertEquals("Password incorrecto", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btn_login).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The replacement's login answer is HTML, so parsing fails and the generic "Login Error"
        // toast appears; stopApi later stops the replacement.
        api.stop();
        api = new ApiServer(true) {
            @Override
            protected String login(Map<String, String> form) {
                return "<html>Error 500</html>";
            }
        };
        login("ana", "verde2024");
        assertEquals("Login Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableHttpsIsReportedAndTheNextTryStaysOnHttps() throws Exception {
        start(false, true);
        login("ana", "verde2024");
        assertEquals("Error de conectividad con el Servidor", ShadowToast.getTextOfLatestToast());
        // The error report is sent in the background, so the test waits for it. It travels over
        // http and names HTTPS as the protocol that failed.
        waitUntil(() -> api.requests.size() == 1);
        Map<String, String> report = api.requests.get(0);
        assertEquals("conection_error http HTTPS", report.get("method") + " " + report.get("scheme") + " " + report.get("protocol"));
        // A second attempt fails the same way and files a second conection_error report instead of
        // logging in over http.
        login("ana", "verde2024");
        waitUntil(() -> api.requests.size() == 2);
        assertEquals("conection_error", api.requests.get(1).get("method"));
    }

    @Test
    public void grantedPhonePermissionSendsTheImei() throws Exception {
        start(true, false);
        // The device id is set before the grant. Calling onRequestPermissionsResult with 0,
        // PERMISSION_GRANTED, replays what the system would deliver, after which login sends that
        // id as imei.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(2, WebViewAppConfig.PERMISSIONS_PHONE, new int[] {0});
        login("ana", "verde2024");
        assertEquals("356938035643809", api.requests.get(0).get("imei"));
    }

    @Test
    public void backMovesTheAppToTheBackground() throws Exception {
        start(true, true);
        activity.onBackPressed();
        // Back moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pushTokenIsRegisteredAndSentOnTheNextLogin() throws Exception {
        start(true, true);
        installPlayServices();
        login("ana", "verde2024");
        // With Play services present, login starts UtilesPushIntentService with tipo REGISTRO.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(UtilesPushIntentService.class.getName(), register.getComponent().getClassName());
        assertEquals("REGISTRO", register.getStringExtra("tipo"));
        // The service is run by hand, and its work happens on a worker thread, hence the wait for
        // a saved token.
        Robolectric.buildService(UtilesPushIntentService.class, register).create().startCommand(0, 1);
        PersistenceSettings settings = new PersistenceSettings(app);
        waitUntil(() -> !settings.getToken().isEmpty());
        login("ana", "verde2024");
        assertEquals(settings.getToken(), api.requests.get(1).get("device_token"));
        // The second login sends the saved token and starts no new registration.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tokenOfAnotherAppVersionIsClearedAndRegisteredAgain() throws Exception {
        start(true, true);
        installPlayServices();
        PersistenceSettings settings = new PersistenceSettings(app);
        // The token is saved with the current versionCode. Setting the installed versionCode to 2
        // then makes getAppVersion differ, so login clears the token and registers again.
        settings.setToken("token-de-la-version-1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        login("ana", "verde2024");
        assertEquals("", settings.getToken());
        assertEquals("REGISTRO", shadowOf(app).getNextStartedService().getStringExtra("tipo"));
    }

    @Test
    public void missingPlayServicesShowsItsDialogAndStillLogsIn() throws Exception {
        start(true, true);
        login("ana", "verde2024");
        // Without Play services the stub's error dialog is the first dialog shown rather than a
        // progress dialog. No registration starts, yet the login request is still sent.
        Dialog error = ShadowDialog.getShownDialogs().get(0);
        assertFalse(error instanceof ProgressDialog);
        assertTrue(error.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("login", api.requests.get(0).get("method"));
    }
}
