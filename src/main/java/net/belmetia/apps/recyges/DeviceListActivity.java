/*
 * Fills one list adapter from two sources. Bonded devices are added at once in onCreate, and
 * devices found by the discovery started there arrive later as ACTION_FOUND broadcasts to
 * mReceiver. Every row has the form "name\naddress", and a tap turns the row back into the address
 * for the caller. The receiver registered in onCreate is unregistered in onDestroy, so the two
 * calls must stay paired.
 */
package net.belmetia.apps.recyges;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// Lista los dispositivos emparejados y los que encuentra la búsqueda; devuelve la dirección del elegido
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevices;

	/**
	 * Runs on the main thread for each broadcast, so it may touch mDevices. A device that is both
	 * bonded and found is listed twice, since add never checks for duplicates.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.devices);
		list.setAdapter(mDevices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mBtAdapter.cancelDiscovery();
				// A row such as "null\n66:77:88:99:AA:BB", from a device with no name, still gives
				// "66:77:88:99:AA:BB" as its last 17 characters.
				String info = mDevices.getItem(position);
				// La dirección MAC son los últimos 17 caracteres
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17)));
				finish();
			}
		});

		// Registered before startDiscovery so that no found device is missed.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			add(device);
		}
		mBtAdapter.startDiscovery();
	}

	private void add(BluetoothDevice device) {
		mDevices.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}
