/*
 * Handles the app-defined "IGN_OFF" and "FUEL_OFF" broadcasts. Each marks SimpleMainActivity as
 * disconnected and sets its own status text. When zeroCounter is positive, it also prompts and
 * saves the shown fuel values with tank capacity and unit.
 */
package com.du.NissanGaugeLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class EcuStateReceiver extends BroadcastReceiver {

    final SimpleMainActivity activity;

    EcuStateReceiver(SimpleMainActivity activity) {
        super();
        this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		 // There is no notConnected guard here, so every repeated broadcast shows the dialog and
		 // saves again.
		 if ("IGN_OFF".equals(action)) {
			activity.notConnected = true;
			activity.setStatusText(R.string.title_not_connected);
			if(activity.zeroCounter > 0){
				activity.launchDialog("PROMPT", "ECU Disconnected", -1);
				activity.saveSettings((String) activity.aveFuelEcoValue.getText(),
						(String) activity.instFuelValue.getText(),
						activity.tankCapacity, activity.unitMeasure);
			}
		} else if ("FUEL_OFF".equals(action)) {
			activity.notConnected = true;
			activity.setStatusText(R.string.title_fuel_empty);
			if(activity.zeroCounter > 0){
				activity.launchDialog("PROMPT", "FUEL Empty", -1);
				activity.saveSettings((String) activity.aveFuelEcoValue.getText(),
						(String) activity.instFuelValue.getText(),
						activity.tankCapacity, activity.unitMeasure);
			}
		}
	}
}
