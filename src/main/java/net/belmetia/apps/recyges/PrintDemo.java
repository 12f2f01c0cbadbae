/*
 * Drives a Bluetooth printer test screen: it builds a BluetoothService bound to mHandler and lets
 * the user pick a device through DeviceListActivity, then connects to it. It then sends either the
 * typed text or a fixed demo sequence of raw command bytes, text labels, an image and a barcode.
 * Connection state comes back as messages to mHandler, which enables the Send, Close and demo
 * buttons only in state 3. The demo image is the tabla.png asset, which onCreate copies to
 * external storage and printImage reads back by that path.
 */
package net.belmetia.apps.recyges;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrintDemo extends Activity {
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	Button btnSearch, btnSend, btnClose, btnSendDraw;
	EditText edtContext;

	BluetoothService mService = null;
	BluetoothDevice con_dev = null;

	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread and can touch the buttons directly. msg.what selects the event kind, and for
	 * state changes msg.arg1 carries the new state; the value 3 handled below is the one onStart
	 * compares getState() against.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
			case 1: // cambio de estado de la conexión

				switch (msg.arg1)
				{
				case 3: // conectado

					Toast.makeText(getApplicationContext(),
							"Connect successful",
							Toast.LENGTH_SHORT).show();
					btnClose.setEnabled(true);
                    btnSend.setEnabled(true);
					btnSendDraw.setEnabled(true);

					break;
				case 2: // conectando
					Log.d("Estado","Conectando.....");

					break;

				// Both 1 and 0 disable the three action buttons; an arg1 that matches no case
				// leaves the buttons as they were.
				case 1:
			 	case 0:
					Log.d("Estado","Nada.....");
					btnClose.setEnabled(false);
					btnSend.setEnabled(false);
					btnSendDraw.setEnabled(false);

					break;
				}
				break;
			// Disables the same three buttons as states 1 and 0.
			case 5: // conexión perdida
				Toast.makeText(getApplicationContext(), "Se ha perdido la conexi\u00f3n", Toast.LENGTH_SHORT).show();
				btnClose.setEnabled(false);
				btnSend.setEnabled(false);
				btnSendDraw.setEnabled(false);
				break;
			// Only a toast: the buttons keep whatever the last state-change message set.
			case 6: // no se pudo conectar
				Toast.makeText(getApplicationContext(), "No se pudo conectar", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The service is handed mHandler, which already exists because field initializers run
		// before onCreate.
		mService = new BluetoothService(this, mHandler);

        // Runs before the availability check, so the file is copied even when the activity then
        // finishes.
        copyAssets();

		//如果打开本地蓝牙设备不成功，提示信息，结束程序
		if (mService.isAvailable() == false)
		{
			// Calling finish() inside onCreate makes the system go straight to onDestroy without
			// onStart, so the button setup in onStart does not run in this case.
			Toast.makeText(this, "Bluetooth no disponible", Toast.LENGTH_LONG).show();
			finish();
		}

	}

    @Override
    public void onStart()
    {
        super.onStart();

        // 如果本地蓝牙没有开启，则开启
        if (!mService.isBTopen())
        {
            // The answer comes back in onActivityResult under REQUEST_ENABLE_BT, and a refusal
            // closes the activity; the button setup below continues meanwhile.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

        // The handler and ClickEvent both use these fields, so they are looked up again on each
        // onStart and synced with getState(). This way a returning user sees buttons that match
        // the live connection. Any failure here is only logged.
        try
        {
            btnSendDraw = (Button) this.findViewById(R.id.btn_test);
            btnSendDraw.setOnClickListener(new ClickEvent());

            btnSearch = (Button) this.findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(new ClickEvent());

            btnSend = (Button) this.findViewById(R.id.btnSend);
            btnSend.setOnClickListener(new ClickEvent());

            btnClose = (Button) this.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new ClickEvent());

            edtContext = (EditText) this.findViewById(R.id.txt_content);

            boolean conectado = mService.getState() == 3;
            btnClose.setEnabled(conectado);
            btnSend.setEnabled(conectado);
            btnSendDraw.setEnabled(conectado);
        }
        catch (Exception ex)
        {
            Log.e("Estado:",ex.getMessage());
        }
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mService != null) {
			mService.stop();
		}
		mService = null;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case REQUEST_CONNECT_DEVICE: // DeviceListActivity return

			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK)
			{

				// Only the device address is read from the result. Buttons are not changed here;
				// they change only when mHandler later receives a connection state message.
				String address = data.getExtras() .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				con_dev = mService.getDevByMac(address);

				mService.connect(con_dev);


			}
			break;
		case REQUEST_ENABLE_BT: // 请求开启蓝牙设备

			if (resultCode == Activity.RESULT_OK)
			{
				Toast.makeText(this, "Bluetooth abierto correctamente", Toast.LENGTH_LONG).show();
			}
			else
			{

				// Any result other than RESULT_OK, including the user backing out, closes the
				// activity.
				finish();
			}
			break;
		}
	}

	class ClickEvent implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
		    // The clicked view is compared by identity with the button fields, so all four buttons
		    // share this class; a view that matches none does nothing.
		    if (v == btnSearch)
				{
					// Launch the DeviceListActivity to see devices and do scan
					Intent serverIntent = new Intent(PrintDemo.this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent,
							REQUEST_CONNECT_DEVICE);
				}
				else if (v == btnSend)
				{
					// Send a message using content of the edit text widget
					String message = edtContext.getText().toString();

					// Empty text sends nothing; otherwise a newline is appended. The second
					// argument is an empty string in every call in this class.
					if (message.length() > 0)
					{
						 mService.sendMessage(message+ "\n", "");

					}
				}
				else if (v == btnClose)
				{
					// The buttons are not disabled here; only mHandler changes them.
					mService.stop();
				}
				else if (v == btnSendDraw)
				{
					// cmd[2] starts at 0, so the OR makes it 0x10. After the text, AND with 0xEF
					// clears that bit again (0x10 & 0xEF = 0x00), reusing the same array for the
					// second write.
					byte[] cmd = new byte[3];
					cmd[0] = 0x1b;
					cmd[1] = 0x21;
					cmd[2] |= 0x10;
					mService.write(cmd); // 打印字符串

					mService.sendMessage("\u00a1Print Test!"+ "\n", "");

					cmd[2] &= 0xEF;
					mService.write(cmd);

                    // Each helper writes its command just before the label that follows, so the
                    // call order decides which command precedes which label. The labels add ""
                    // rather than a newline, so no line break is sent between them.
                    printImage();

                    subrayado();
                    mService.sendMessage("Subrayado"+ "", "");


                    negrita();
                    mService.sendMessage("Negrita"+ "", "");

                    height();

                    mService.sendMessage("Height"+ "", "");

                    width();

                    mService.sendMessage("Width" + "", "");

                    small();

                    mService.sendMessage("Small"+ "", "");

                    // 136 is 0x88, the OR of the bytes sent by subrayado (0x80) and negrita
                    // (0x08).
                    combinado(136);

                    mService.sendMessage("Combinado"+ "", "");

                    // Writes mode byte 0x00 before the alignment labels, replacing the combined
                    // value just sent.
                    regular();
                    alinearDerecha();
                    mService.sendMessage("Derecha"+ "", "");
                    alinearCentro();
                    mService.sendMessage("Centro"+ "", "");
                    alinearIzquierda();
                    mService.sendMessage("Izquierda"+ "", "");

                    // Type 0 with this 13-character string builds a 4-byte header ending in 13,
                    // plus 13 data bytes: 17 bytes in one write.
                    printBarcode(0, "1234567890123");
                    String message = "";
                    mService.sendMessage(message+ "", "");
				}
		}
	}

    /**
     * Copies tabla.png from the APK assets to the root of external storage, replacing any file
     * already there, because printImage loads the image by file path. An IOException at any step
     * is logged and the copy is dropped, so printImage may later find no file.
     */
    private void copyAssets() {

        try {
            InputStream in = getAssets().open("tabla.png");
            String filename = "tabla.png";
            String dirout = Environment.getExternalStorageDirectory().getAbsolutePath();
            File outFile = new File(dirout, filename);
            OutputStream out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("tag", "Error al copiar fichero: " + "tabla.png", e);
        }
    }

    /**
     * Loops until read() returns -1 and writes only the count actually read, so a short last chunk
     * adds no stale buffer bytes. Neither stream is closed here; copyAssets closes both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Draws the file written by copyAssets at 0,0 on a PrintPic canvas set up with 384.
     * printDraw() turns the canvas into bytes, which are sent in a single write.
     */
    private void printImage(){
        byte[] sendData = null;
        PrintPic pg = new PrintPic();
        pg.initCanvas(384);
        pg.initPaint();
        pg.drawImage(0, 0, Environment.getExternalStorageDirectory().getAbsolutePath() + "/tabla.png");
        sendData = pg.printDraw();
        mService.write(sendData);
    }

    /**
     * The three alignment helpers send the same prefix 0x1B 0x61 and differ only in the last byte:
     * 2, 1 or 0.
     */
    private void alinearDerecha(){
        byte[] dcha = new byte[] { 0x1B, 0x61, 2 };
        mService.write(dcha);
    }
    private void alinearCentro(){
        byte[] cen = new byte[] { 0x1B, 0x61, 1 };
        mService.write(cen);
    }
    private void alinearIzquierda(){
        byte[] izq = new byte[] { 0x1B, 0x61, 0 };
        mService.write(izq);
    }

    /**
     * The mode helpers all send 0x1B 0x21 plus one full mode byte. Sending two modes together
     * therefore takes a single byte with both bits set, as combinado(136) does.
     */
    private void subrayado(){
        byte[] subrayado = new byte[] { 0x1B, 0x21, (byte) 0x80 };
        mService.write(subrayado);
    }
    private void negrita(){
        byte[] negrita = new byte[] { 0x1B, 0x21, 0x08 };
        mService.write(negrita);
    }
    private void height(){
        byte[] h = new byte[] { 0x1B, 0x21, 0x10 };
        mService.write(h);
    }
    private void width(){
        byte[] w = new byte[] { 0x1B, 0x21, 0x20 };
        mService.write(w);
    }
    private void small(){
        byte[] s = new byte[] { 0x1B, 0x21, 0x01 };
        mService.write(s);
    }
    private void regular(){
        byte[] r = new byte[] { 0x1B, 0x21, 0x00 };
        mService.write(r);
    }
    /**
     * The cast keeps the low 8 bits: 136 goes out as 0x88, and values above 255 wrap.
     */
    private void combinado(int number){

        byte[] combinado = new byte[] { 0x1B, 0x21, (byte) number };
       mService.write(combinado);
    }

    /**
     * Builds a header of 29, 107, a type byte and the data length, appends the data bytes and
     * writes everything at once. type selects the third byte for 0, 1 or 2; any other type writes
     * nothing. getBytes() uses the platform default charset, and the length byte counts chars, so
     * it equals the byte count only when each char encodes to one byte.
     */
    private void printBarcode(int type, String data)
    {
        byte[] contents = data.getBytes();
        switch(type){
            case 0: //EAN13
                byte[] ean = new byte[]{ 29, 107, 67, (byte) data.length() };
                byte[] eanBytes = new byte[ean.length + contents.length];
                System.arraycopy(ean, 0, eanBytes, 0, ean.length);
                System.arraycopy(contents, 0, eanBytes, ean.length, contents.length);
                    mService.write(eanBytes);

                break;
            case 1: //CODE128
                byte[] code128 = new byte[]{ 29, 107, 73, (byte) data.length() };
                byte[] code128Bytes = new byte[code128.length + contents.length];
                System.arraycopy(code128, 0, code128Bytes, 0, code128.length);
                System.arraycopy(contents, 0, code128Bytes, code128.length, contents.length);
                mService.write(code128Bytes);
                break;
            case 2: //ITF
                byte[] itf = new byte[]{ 29, 107, 70, (byte) data.length() };
                byte[] itfBytes = new byte[itf.length + contents.length];
                System.arraycopy(itf, 0, itfBytes, 0, itf.length);
                System.arraycopy(contents, 0, itfBytes, itf.length, contents.length);
                mService.write(itfBytes);
                break;
            default:break;
        }
    }

}
