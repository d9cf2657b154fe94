/*
 * Validates the fuel temperature compensation setting in Setup: it parses the text into
 * setup.fuelTempCompValue and accepts values from 0 to 50 inclusive.
 */
package com.du.NissanGaugeLite;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

class FuelTempCompPreferenceListener implements Preference.OnPreferenceChangeListener {

    private final EditTextPreference preference;

    final Setup setup;

    FuelTempCompPreferenceListener(Setup setup, EditTextPreference preference) {
        this.setup = setup;
        this.preference = preference;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean checkPass = false;
		if ("FuelTempCompLite".equalsIgnoreCase(preference.getKey().toString())) {
			if (!(TextUtils.isEmpty(newValue.toString()))) {
				try {
					setup.fuelTempCompValue = Double.parseDouble(newValue.toString());
				} catch (NumberFormatException ex) {
					// Non-numeric text becomes 0, which lies inside the range and is accepted. A
					// rejected value such as 60 still stays in the field.
					setup.fuelTempCompValue = 0;
				}

				if (!(setup.fuelTempCompValue < 0)
						&& !(setup.fuelTempCompValue > 50)) {
					checkPass = true;
				}
			}
		}

		return checkPass;
	}
}
