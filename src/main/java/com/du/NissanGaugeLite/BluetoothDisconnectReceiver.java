/*
 * Reacts to Bluetooth link-loss broadcasts by marking SimpleMainActivity as disconnected and
 * showing the not-connected status. When zeroCounter is positive, it also raises a prompt and
 * saves the displayed average and instant fuel text together with tank capacity and unit.
 */
package com.du.NissanGaugeLite;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothDisconnectReceiver extends BroadcastReceiver {

    final SimpleMainActivity activity;

    BluetoothDisconnectReceiver(SimpleMainActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionBT = intent.getAction();
		// Each broadcast does its work only while the activity still counts as connected. The
		// first matching broadcast sets notConnected, so a disconnect request followed by the
		// actual disconnect gives one dialog and one save.
		if(!activity.notConnected){
			if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(actionBT)) {
				activity.notConnected = true;
				activity.setStatusText(R.string.title_not_connected);
				if(activity.zeroCounter > 0){
					activity.launchDialog("PROMPT", "BLUETOOTH Disconnected", -1);
					activity.saveSettings((String) activity.aveFuelEcoValue.getText(),
							(String) activity.instFuelValue.getText(),
							activity.tankCapacity, activity.unitMeasure);
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(actionBT)) {
				activity.notConnected = true;
				activity.setStatusText(R.string.title_not_connected);
				if(activity.zeroCounter > 0){
					activity.launchDialog("PROMPT", "Bluetooth Disconnected", -1);
					activity.saveSettings((String) activity.aveFuelEcoValue.getText(),
							(String) activity.instFuelValue.getText(),
							activity.tankCapacity, activity.unitMeasure);
				}
			}			
		}
	}
}
