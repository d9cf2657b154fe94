/*
 * Validates the compression ratio typed into Setup: it parses the text into
 * setup.engCompRatioValue and accepts only values from 9 to 15.
 */
package com.du.NissanGaugeLite;

import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

class EngCompRatioPreferenceListener implements Preference.OnPreferenceChangeListener {

    private final EditTextPreference preference;

    final Setup setup;

    EngCompRatioPreferenceListener(Setup setup, EditTextPreference preference) {
        this.setup = setup;
        this.preference = preference;
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean checkPass = false;
		if ("EngCompRatioLite".equalsIgnoreCase(preference.getKey().toString())) {
			if (!(TextUtils.isEmpty(newValue.toString()))) {
				try {
					// The field is written before the range check, so a rejected entry still
					// leaves its number in setup. Non-numeric text becomes 0, which is then
					// rejected.
					setup.engCompRatioValue = Double.parseDouble(newValue.toString());
				} catch (NumberFormatException ex) {
					setup.engCompRatioValue = 0;
				}

				// The negated tests make both bounds inclusive: 9 and 15 pass, while 8.9 and 15.1
				// return false.
				if (!(setup.engCompRatioValue < 9)
						&& !(setup.engCompRatioValue > 15)) {
					checkPass = true;
				}
			}
		}

		return checkPass;
	}
}
