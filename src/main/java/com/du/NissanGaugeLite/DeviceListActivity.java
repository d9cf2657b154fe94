/*
 * Shows paired devices and devices found by discovery in two lists, and both lists use
 * DeviceClickListener for clicks. DeviceDiscoveryReceiver writes into newDevicesAdapter, and
 * DeviceClickListener uses btAdapter, so both fields are package-visible. The receiver is
 * registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
 */
package com.du.NissanGaugeLite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found. Choosing one returns its
 * address under EXTRA_DEVICE_ADDRESS; leaving without a choice returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	BluetoothAdapter btAdapter;
	ArrayAdapter<String> newDevicesAdapter;
	private final BroadcastReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first so that backing out, or a click on an entry with no address, leaves the result
		// at RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new ViewHideClickListener(this));

		ArrayAdapter<String> pairedDevicesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		newDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(new DeviceClickListener(this));
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(new DeviceClickListener(this));

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered in onCreate, before the scan button can call doDiscovery, so no ACTION_FOUND
		// broadcast is missed.
		registerReceiver(discoveryReceiver, filter);

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		// With no bonded devices, the list holds only the none_paired text, which has no newline,
		// so DeviceClickListener ignores a click on it.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			pairedDevicesAdapter.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (btAdapter != null) {
			btAdapter.cancelDiscovery();
		}
		unregisterReceiver(discoveryReceiver);
	}

	/**
	 * Starts device discovery, cancelling one already under way.
	 */
	void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A running discovery is cancelled first so that the scan starts over; startDiscovery is
		// called in both cases.
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}
		btAdapter.startDiscovery();
	}
}
