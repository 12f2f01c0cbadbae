package net.belmetia.apps.recyges;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintDemoTest.Printer.class)
public class PrintDemoTest {
    /** The printer: keeps the socket the app opens, and refuses it when told to. */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        static BluetoothSocket socket;
        static String address;
        static boolean refuse;
        @RealObject BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            address = device.getAddress();
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if (refuse) {
                ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("refused"));
                socket.close(); // the shadow throws that exception from connect() only on a closed socket
            }
            return socket;
        }
    }

    private ActivityController<PrintDemo> controller;
    private PrintDemo demo;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void reset() {
        Printer.refuse = false;
    }

    private void start(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        controller = Robolectric.buildActivity(PrintDemo.class).setup();
        demo = controller.get();
    }

    // Searches, picks the printer that discovery finds and waits for the demo's answer.
    private void pickPrinter() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
        demo.findViewById(R.id.btnSearch).performClick();
        Intent search = shadowOf(demo).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, search).setup().get();
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB")));
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = list.findViewById(R.id.devices);
        assertEquals(2, devices.getCount());
        shadowOf(devices).performItemClick(1);
        assertTrue(list.isFinishing());
        ShadowToast.reset();
        shadowOf(demo).receiveResult(search, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    private static String toast() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private void connect() throws Exception {
        start(true);
        pickPrinter();
        assertEquals("Connect successful", toast());
        InputStream sink = shadowOf(Printer.socket).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    printed.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // the test is over
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    private byte[] printed(int length) throws InterruptedException {
        for (int i = 0; i < 200 && printed.size() < length; i++) {
            Thread.sleep(10);
        }
        return printed.toByteArray();
    }

    private boolean[] enabled(int... buttons) {
        boolean[] state = new boolean[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            state[i] = demo.findViewById(buttons[i]).isEnabled();
        }
        return state;
    }

    @Test
    public void startAsksForBluetoothCopiesThePictureAndWaitsForAPrinter() throws Exception {
        start(false);
        Intent enable = shadowOf(demo).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(demo).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals("Bluetooth abierto correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(demo.getAssets().openFd("tabla.png").getLength(),
                new File(Environment.getExternalStorageDirectory(), "tabla.png").length());
        assertArrayEquals(new boolean[] {true, false, false, false},
                enabled(R.id.btnSearch, R.id.btnSend, R.id.btn_test, R.id.btnClose));
        start(false);
        shadowOf(demo).receiveResult(shadowOf(demo).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(demo.isFinishing());
    }

    @Test
    public void connectsToTheChosenPrinterAndTellsWhenTheLinkFails() throws Exception {
        start(true);
        Printer.refuse = true;
        pickPrinter();
        assertEquals("No se pudo conectar", toast());
        Printer.refuse = false;
        pickPrinter();
        assertEquals("Connect successful", toast());
        assertEquals("66:77:88:99:AA:BB", Printer.address);
        controller.pause().stop().restart().resume();
        assertArrayEquals(new boolean[] {true, true, true}, enabled(R.id.btnSend, R.id.btn_test, R.id.btnClose));
        ShadowToast.reset();
        shadowOf(Printer.socket).getInputStreamFeeder().close();
        assertEquals("Se ha perdido la conexión", toast());
        assertArrayEquals(new boolean[] {false, false, false}, enabled(R.id.btnSend, R.id.btn_test, R.id.btnClose));
    }

    @Test
    public void sendPrintsTheTypedTextAndSkipsAnEmptyField() throws Exception {
        connect();
        EditText text = demo.findViewById(R.id.txt_content);
        text.setText("Hola");
        demo.findViewById(R.id.btnSend).performClick();
        text.setText("");
        demo.findViewById(R.id.btnSend).performClick();
        text.setText("Adiós");
        demo.findViewById(R.id.btnSend).performClick();
        assertEquals("Hola\nAdiós\n", new String(printed(13)));
    }

    @Test
    public void printTestSendsTitlePictureStylesAndBarcode() throws Exception {
        connect();
        Bitmap picture = BitmapFactory.decodeStream(demo.getAssets().open("tabla.png"));
        int rows = picture.getHeight();
        byte[] raster = new byte[48 * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                if (Color.red(picture.getPixel(x, y)) < 128) {
                    raster[y * 48 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        // GS v 0 is followed by m = 0, 48 bytes a row and the number of rows
        String want = "\u001b!\u0010\u00c2\u00a1Print Test!\n\u001b!\u0000\u001dv0\u00000\u0000" + (char) rows + "\u0000"
                + new String(raster, StandardCharsets.ISO_8859_1) + "\u001b!\u0080Subrayado\u001b!\u0008Negrita\u001b!\u0010Height"
                + "\u001b!\u0020Width\u001b!\u0001Small\u001b!\u0088Combinado\u001b!\u0000\u001ba\u0002Derecha\u001ba\u0001Centro"
                + "\u001ba\u0000Izquierda\u001dkC\r1234567890123";
        demo.findViewById(R.id.btn_test).performClick();
        assertEquals(want, new String(printed(want.length()), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        connect();
        demo.findViewById(R.id.btnClose).performClick();
        assertFalse(Printer.socket.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new boolean[] {false, false, false}, enabled(R.id.btnSend, R.id.btn_test, R.id.btnClose));
        ((EditText) demo.findViewById(R.id.txt_content)).setText("Hola");
        demo.findViewById(R.id.btnSend).performClick();
        demo.findViewById(R.id.btn_test).performClick();
        assertEquals(0, printed(1).length);
    }
}
