package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the host's and the user's part under Robolectric: Bluetooth, the activities that the
 * app starts and the results they hand back, the main looper, and the user's taps.
 */
final class Host {
	static final String ADAPTER_ADDRESS = "00:1D:A5:68:98:8B";

	private Host() {
	}

	/** Bluetooth on, with the permissions that a user grants, and the adapter paired. */
	static BluetoothDevice pairedAdapter() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		BluetoothDevice device = bluetooth.getRemoteDevice(ADAPTER_ADDRESS);
		shadowOf(device).setName("OBDII");
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
		return device;
	}

	static SimpleMainActivity openMain() {
		return Robolectric.buildActivity(SimpleMainActivity.class).setup().get();
	}

	static boolean tap(Activity activity, int menuItemId) {
		MenuItem item = new RoboMenuItem(menuItemId);
		return activity.onOptionsItemSelected(item);
	}

	/** Presses Start; the host runs dummyactivity, which hands the saved adapter back. */
	static void pressStart(SimpleMainActivity main) {
		tap(main, R.id.secure_connect_scan);
		back(main, follow(main, dummyactivity.class));
	}

	/** Starts the activity that from asked for last, as the host does. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result of a finished child back to the activity that started it. */
	static void back(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** What the message of the dialog that from opened last says. */
	static String nextPrompt(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(dialogactivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("PROMPT");
	}

	/** Types a value into a Setup field and presses OK, as its dialog does. */
	static void enter(Setup setup, String key, String value) {
		EditTextPreference preference = (EditTextPreference) setup.findPreference(key);
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setText(value);
		}
	}

	/** Opens Setup from the menu, enters the key/value pairs and comes back. */
	static void setUp(SimpleMainActivity main, String... keyValues) {
		tap(main, R.id.action_setup);
		Setup setup = follow(main, Setup.class);
		for (int i = 0; i < keyValues.length; i += 2) {
			enter(setup, keyValues[i], keyValues[i + 1]);
		}
		setup.finish();
		back(main, setup);
	}

	/** Every text that the status line shows from now on. */
	static List<String> statusLog(SimpleMainActivity main) {
		List<String> log = new CopyOnWriteArrayList<>();
		main.statusText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				log.add(s.toString());
			}
		});
		return log;
	}

	/**
	 * Runs the main looper for the given simulated time, with short real waits so that replies
	 * written by other threads arrive.
	 */
	static void run(Duration time) {
		for (long ms = 0; ms < time.toMillis(); ms += 50) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
