/*
 * Fills the device list's found list from discovery broadcasts: each found device that is not
 * bonded is added as its name, a newline and its address, and when discovery finishes the title
 * returns to select_device, with a none_found entry if nothing was added.
 */
package com.du.NissanGaugeLite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceDiscoveryReceiver extends BroadcastReceiver {

    final DeviceListActivity activity;

    DeviceDiscoveryReceiver(DeviceListActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Paired devices are listed already, so only the others join the found list.
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The null check skips a found broadcast that carries no device extra.
			if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
				activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			activity.setTitle(R.string.select_device);
			if (activity.newDevicesAdapter.getCount() == 0) {
				activity.newDevicesAdapter.add(activity.getString(R.string.none_found));
			}
		}
	}
}
