package com.du.NissanGaugeLite;

import android.content.Intent;
import android.preference.Preference;

/**
 * When the preference is clicked, opens DeviceListActivity from Setup. The chosen device comes
 * back to setup under request code 1, and returning true marks the click as handled.
 */
class OpenDeviceListClickListener implements Preference.OnPreferenceClickListener {

    final Setup setup;

	OpenDeviceListClickListener(Setup setup) {
        this.setup = setup;
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent serverIntent = new Intent(setup, DeviceListActivity.class);
		setup.startActivityForResult(serverIntent, 1);
		return true;
	}
}
