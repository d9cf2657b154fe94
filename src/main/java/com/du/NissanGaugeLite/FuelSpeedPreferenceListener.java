/*
 * Validates the fuel speed setting in Setup: it parses the text into setup.fuelSpeedValue and
 * accepts only values from 711 to 770 inclusive.
 */
package com.du.NissanGaugeLite;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

class FuelSpeedPreferenceListener implements Preference.OnPreferenceChangeListener {

    private final EditTextPreference preference;

    final Setup setup;

    FuelSpeedPreferenceListener(Setup setup, EditTextPreference preference) {
        this.setup = setup;
        this.preference = preference;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean checkPass = false;
		if ("FuelSPDLite".equalsIgnoreCase(preference.getKey().toString())) {
			if (!(TextUtils.isEmpty(newValue.toString()))) {
				try {
					setup.fuelSpeedValue = Double.parseDouble(newValue.toString());
				} catch (NumberFormatException ex) {
					// Non-numeric text becomes 0 and is rejected. The field keeps whatever was
					// parsed even when the method returns false.
					setup.fuelSpeedValue = 0;
				}

				// For example, 711 and 770 pass, while 710.9 fails the first test.
				if (!(setup.fuelSpeedValue < 711)
						&& !(setup.fuelSpeedValue > 770)) {
					checkPass = true;
				}
			}
		}

		return checkPass;
	}
}
