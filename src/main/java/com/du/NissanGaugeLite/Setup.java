/*
 * Preference screen that gives each of its five numeric EditTextPreferences its own change
 * listener, built from this activity and that preference. Clicking the bluetoothOBD2Lite entry
 * opens the device list. The address that the list returns under EXTRA_DEVICE_ADDRESS is written
 * back to the same key in the default shared preferences.
 */
package com.du.NissanGaugeLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen. Each numeric entry is checked by its listener before it is stored; the
 * adapter chosen in the device list is stored as the bluetoothOBD2Lite string.
 */
public class Setup extends PreferenceActivity {

	double engCompRatioValue;
	double fuelLevelValue;
	double fuelSpeedValue;
	double fuelTempCompValue;
	int tankCapacityValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setup);

		// Each cast requires the key to be an EditTextPreference in R.xml.setup; findPreference
		// returns null for a missing key, and the next line would then throw.
		EditTextPreference fuelLevel = (EditTextPreference) findPreference("fuellevelKeyLite");
		fuelLevel.setOnPreferenceChangeListener(new FuelLevelKeyPreferenceListener(this, fuelLevel));
		EditTextPreference tankCapacity = (EditTextPreference) findPreference("setupTankCapacityLite");
		tankCapacity.setOnPreferenceChangeListener(new TankCapacityPreferenceListener(this, tankCapacity));
		EditTextPreference compRatio = (EditTextPreference) findPreference("EngCompRatioLite");
		compRatio.setOnPreferenceChangeListener(new EngCompRatioPreferenceListener(this, compRatio));
		EditTextPreference fuelSpeed = (EditTextPreference) findPreference("FuelSPDLite");
		fuelSpeed.setOnPreferenceChangeListener(new FuelSpeedPreferenceListener(this, fuelSpeed));
		EditTextPreference fuelTempComp = (EditTextPreference) findPreference("FuelTempCompLite");
		fuelTempComp.setOnPreferenceChangeListener(new FuelTempCompPreferenceListener(this, fuelTempComp));
		findPreference("bluetoothOBD2Lite").setOnPreferenceClickListener(new OpenDeviceListClickListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the device list opened by OpenDeviceListClickListener.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// apply writes in the background; the returned address replaces any earlier one, while
			// a RESULT_CANCELED from the list leaves the stored address as it was.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("bluetoothOBD2Lite",
							data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS))
					.apply();
		}
	}
}
