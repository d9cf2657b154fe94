/*
 * Runs the main gauge screen: it loads trip and engine settings from SharedPreferences, shows them
 * on text views and custom meters, and hands Bluetooth traffic to a BluetoothChatService whose
 * messages come back through uiMessageHandler. Settings go out through saveSettings before the
 * setup screen opens or the app exits, and come back in through loadSettings, whose return value
 * picks the unit mode for the TripComputer in gaugeCalc. onActivityResult joins these paths: the
 * setup result checks and applies new values, the connect result resets the polling counters and
 * opens the link, and the exit dialog result saves and finishes. onCreate must look up its views
 * before loadSettings runs, because loadSettings writes unitLabel, and gaugeCalc exists only when
 * the settings loaded. Debug records are written as AES-encrypted, Base64-encoded lines to
 * debug.log under the app's external save folder, which also holds screen snapshots.
 */
package com.du.NissanGaugeLite;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SimpleMainActivity extends Activity {

	public SimpleMainActivity() {
	}

	/** Set when a send fails because the Bluetooth link is down */
	boolean notConnected;
	/** STORAGE DIR NAME */
	File storageDir;
	/**
	 * Instantaneous economy shown in instFuelValue; loadSettings restores it, and resetData zeroes
	 * it.
	 */
	double instFuelEco;
	/** AVERAGE FUEL ECONOMY */
	double aveFuelEco;
	/**
	 * Zeroed by resetData; nothing else in this class reads it.
	 */
	double fuelUsedTotal;
	/**
	 * Trip time in whole seconds. formatElapsed renders it as H:MM:SS, and saveSettings stores it
	 * as a decimal string.
	 */
	long elapsedSeconds;
	/**
	 * Each static value is decrypted once when the class loads. If decryption fails, decryptText
	 * returns the encoded text unchanged, so the field never becomes null. resetConnection sends
	 * encodedValueX.
	 */
	public static final String encodedValueS = decryptText("f0qVLwhZm5+jAgflhbtyQw");
	public static final String encodedValueT = decryptText("F+VGZ8tz8eACSn1JMXseZw");
	public static final String encodedValueU = decryptText("LULOAVPGjIvlZuQDV8mfmw");
	public static final String encodedValueV = decryptText("Q8U3xhoDJGe8ny++TVzVrw");
	public static final String encodedValueW = decryptText("K24LfGrQek2LhLiyOku+ug");
	public static final String encodedValueX = decryptText("S/YGIvmBlCIf3zfW5hMlZw");
	public static final String encodedValueY = decryptText("n0izdohFzy/LoiJPpgiU6w");
	public static final String encodedValueZ = decryptText("ccoT89HtL5V/nz2TbtCogw");
	public static final String encodedValueA = decryptText("By/fHACjCCbvhbzA5AM8OQ");
	public static final String encodedValueB = decryptText("C4YP8tAD5mCqsoohz972Dg");
	public static final String encodedValueC = decryptText("Z3d5ZsioVGnyT4teo8E78g");
	public static final String encodedValueD = decryptText("u/k+gRufE6FlRQNV2pHs3w");
	public static final String encodedValueE = decryptText("ZcaHspgecPvJhv/Lk2Rt8A");
	public static final String encodedValueF = decryptText("FdXNKCjBA4+htrWafZ4V3w");
	public static final String encodedValueG = decryptText("1fNEUHzvaYj4PqbetK3JSQ");
	public static final String encodedValueH = decryptText("kWFh+Joy2tl1RcqdpQO5Lg");
	public static final String encodedValueI = decryptText("aFCEkrCuHiWKnsNUYPKjUA");
	public static final String encodedValueJ = decryptText("1XItT11VVWG03LOTEviPXw");
	public static final String encodedValueK = decryptText("Px1JMX6Kxgic5EFVnFRoyw");
	public final int modeOne = 1;

	public final int modeSix = 6;
	public final int modeSeven = 7;
	private final boolean autoConnect = false;
	private final int stateOne = 1;
	private final int stateTwo = 2;
	private final int stateThree = 3;
	private final int stateFour = 4;
	private final int stateFive = 5;

	/**
	 * Set to zero before each secure connect and by resetConnection, so a new session starts its
	 * count from zero.
	 */
	public int cycleCount = 0;
	/**
	 * Instance fields, so these are decrypted again for every activity instance, not once per
	 * class load.
	 */
	public final String encodedKeyQ = decryptText("rdxDOOKEWpueGE1HhdfZUQ");
	public final String encodedKeyR = decryptText("hdcTJJC4kksNgD5hvN2WHg");
	/**
	 * onDestroy removes delayTask from this handler, so delayTask has to be posted here for that
	 * removal to cancel it.
	 */
	Handler uiHandler = new Handler();
	/**
	 * Cleared together with pollSlot and sampleCount on a secure connect and in resetConnection.
	 */
	int zeroCounter = 0;
	String lastReply = "";
	String replyValue = "";
	String pendingText = "";
	private final String appName = "Nissan Gauge Lite";
	private FrameLayout mainFrame;
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_SETUP = 4;
	private static final int REQUEST_EXIT = 5;
	// Layout Views
	private TextView gaugeLabel;
	private TextView instFuelLabel;
	private TextView aveFuelLabel;
	private TextView rangeLabel;
	private TextView timeLabel;
	private TextView tripLabel;
	private TextView batteryLabel;
	private TextView counterLabel;
	TextView vssValue;
	private TextView mafValue;
	TextView afRatioValue;
	TextView instFuelValue;
	TextView aveFuelEcoValue;
	TextView fuelFlowValue;
	TextView rangeValue;
	TextView tripValue;
	TextView temperatureValue;
	TextView afAlphaValue;
	TextView batteryValue;
	private TextView afrValue;
	private TextView whpLabel;
	private TextView maxWhpValue;
	private TextView unitLabel;
	TextView timeValue;
	TextView statusText;
	TextView fuelLevelValue;
	/**
	 * Tank capacity in whole units. It is stored as an int string, and onOptionsItemSelected will
	 * not start a connection while it is 0 or less.
	 */
	int tankCapacity;
	/**
	 * Read once in onCreate from the system configuration and used only to pick the text style
	 * band.
	 */
	private float fontScale;
	private TextView dateStampText;
	FuelMeter fuelMeter;
	FuelFlow fuelFlowMeter;
	InstFuelEco instFuelEcoMeter;
	afalpha afAlphaMeter;
	tempread tempMeter;
	/**
	 * Created together with btConnection in startBluetooth and emptied after every successful
	 * write in sendCommand.
	 */
	private StringBuffer commandBuffer;
	/**
	 * Reset to 0 on connect and in resetConnection, so each session starts at the same slot.
	 */
	int pollSlot;
	/**
	 * Filled by connectToDevice; when the device reports no UUID it holds the Serial Port Profile
	 * UUID.
	 */
	private String deviceUuid;
	SharedPreferences prefs;
	double tripDistance;
	double fuelLevel;
	double rangeKm;
	/**
	 * Created only in onCreate, and only when loadSettings returns a non-zero mode; the
	 * REQUEST_SETUP branch expects it to exist.
	 */
	TripComputer gaugeCalc;
	String unitMeasure;
	/**
	 * Stays null on devices without Bluetooth, and onCreate then finishes the activity.
	 */
	BluetoothAdapter btAdapter = null;
	/**
	 * Created lazily by startBluetooth once the adapter is enabled; sendCommand and onDestroy both
	 * read it.
	 */
	public BluetoothChatService btConnection = null;
	/**
	 * Preference keys. Every numeric value is stored as a string and parsed back with Double,
	 * Integer or Long valueOf; only the mode and flag values are stored as booleans.
	 */
	private final String fuelLevelKey = "fuellevelKeyLite";
	private final String rangeKey = "rangevalKeyLite";
	private final String fuelEcoKey = "fuelecovalKeyLite";
	private final String instFuelEcoKey = "InstfuelecovalKeyLite";
	private final String distanceKey = "distancevalKeyLite";
	private final String fuelFlowKey = "fuelflowvalKeyLite";
	private final String unitKey = "setupunitmeasLite";
	private final String tankCapacityKey = "setupTankCapacityLite";
	private final String timeKey = "TimeKeyLite";
	private final String maxWhpKey = "MaxWHPKeyLite";
	private final String compRatioKey = "EngCompRatioLite";
	private final String fuelMassKey = "FuelSPDLite";
	private final String tempCompKey = "FuelTempCompLite";
	private final String formulaModeKey = "setupFormulaModeLite";
	private final String resetDataKey = "setupResetDataLite";
	private final String debugLogKey = "setupDebugLogLite";
	private final String bluetoothKey = "bluetoothOBD2Lite";
	// Engine Variables
	private double maxWhp = 0;
	/**
	 * 10.1 is also what resetData restores; both setup and connect reject values outside 9 to 15.
	 */
	private double compRatio = 10.1d;
	/**
	 * Allowed range 711 to 770; gaugeCalc receives it divided by 1000, so 711 becomes 0.711.
	 */
	double fuelMass = 711d;
	/**
	 * Starts at 20 here, but resetData and the missing-key fallback use 0. gaugeCalc receives it
	 * divided by 100, so 20 becomes 0.2. Allowed range 0 to 50.
	 */
	double fuelTempOffset = 20d;
	boolean formulaMode = false;
	boolean resetData = false;
	boolean debugLog = false;
	private File debugLogFile;
	private File snapshotDir;
	private File snapshotFile;
	/**
	 * Running sum and count of fuel samples. They are cleared on connect, on reset and when the
	 * mileage formula switches to or from MPG.
	 */
	double fuelSampleSum = 0;
	long fuelSampleCount = 0;
	/**
	 * Cleared to false before each secure connect, along with engineRunning.
	 */
	boolean tripStarted = false;
	double fuelFlow = 0;
	long lastTimeMs = 0;
	String deviceAddress;
	long startTimeMs = 0;
	int sampleCount = 0;
	/**
	 * Starts at 1, not 0.
	 */
	int averageSampleCount = 1;
	boolean engineRunning = false;
	/**
	 * Passed to BluetoothChatService in startBluetooth, so link events reach MainHandlerCallback
	 * on the UI thread. onDestroy also removes cycleTask from it.
	 */
	final Handler uiMessageHandler = new MainMessageHandler(this, new MainHandlerCallback(this));

	/**
	 * Registered in onCreate for both ACL disconnect actions and unregistered in onDestroy.
	 */
	private final BroadcastReceiver connectReceiver = new BluetoothDisconnectReceiver(
			this);
	/**
	 * Registered in onCreate for the custom IGN_OFF and FUEL_OFF actions, which
	 * sendBroadcastAction can raise.
	 */
	private final BroadcastReceiver ignitionReceiver = new EcuStateReceiver(
			this);

	//
	//
	// BLUETOOTH STUFF
	//
	//
	final void setStatusText(int resId) {
		// Any exception is swallowed, so a call made before statusText is bound does nothing
		// instead of crashing.
		try {
			statusText.setText(resId);
		} catch (Exception e) {
		}
	}

	/**
	 * The address comes from the DeviceListActivity extra in the result intent; getRemoteDevice
	 * builds the device object for that address.
	 */
	private void connectToDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BLuetoothDevice object
		BluetoothDevice device = btAdapter.getRemoteDevice(address);

		try {
			ParcelUuid[] parcelUUID = getDeviceUuids(device);
			// A null array from getDeviceUuids, or an empty one, throws here, and the catch below
			// supplies the fallback.
			deviceUuid = parcelUUID[0].getUuid().toString();
		} catch (Exception e) {
			// The standard Serial Port Profile UUID, used whenever the device's UUID list cannot
			// be read.
			deviceUuid = "00001101-0000-1000-8000-00805F9B34FB";
			Log.d(appName, "GetUUID_ConnectDevice : " + e);
		}
		// The secure flag selects the branch of onActivityResult that called this; deviceUuid is
		// not passed on.
		btConnection.connect(device, secure);
	}

	/**
	 * The type string is used as the extra's key, for example "PROMPT" or "TXT_MSG". A negative
	 * request code starts the dialog without any onActivityResult callback; only REQUEST_EXIT
	 * expects one.
	 */
	final void launchDialog(String type, String message, int requestcodea) {
		Intent intent = new Intent(this, dialogactivity.class);
		intent.putExtra(type, message);
		startActivityForResult(intent, requestcodea);
	}

	/**
	 * Set KEY Values
	 */
	final void saveSettings(String aveFuelEcos, String iFuelEco,
			int tankCapacity, String unitMeasurement) {
		// These locals shadow the fields of the same name, so the values saved come from the
		// parsed display text, not from the fields. For example, "7,5" under a comma-decimal
		// locale parses to 7.5 and is stored as "7.5".
		double instFuelEco = 0;
		double aveFuelEco = 0;
		try {
			// The display text is formatted in the default locale, so it is parsed in it too, comma
			// decimals included. Text that does not parse is stored as 0.
			instFuelEco = NumberFormat.getInstance().parse(iFuelEco).doubleValue();
		} catch (ParseException ex) {
		}
		try {
			aveFuelEco = NumberFormat.getInstance().parse(aveFuelEcos).doubleValue();
		} catch (ParseException ex) {
		}
		// String.valueOf always writes a '.' decimal point, so loadSettings can read the values
		// back with Double.valueOf on any locale.
		try {
			SharedPreferences.Editor set = prefs.edit();
			set.putString(fuelEcoKey, String.valueOf(aveFuelEco));
			set.putString(instFuelEcoKey, String.valueOf(instFuelEco));
			set.putString(tankCapacityKey, String.valueOf(tankCapacity));
			set.putString(unitKey, unitMeasurement);
			set.putString(fuelFlowKey, String.valueOf(fuelFlow));
			set.putString(fuelLevelKey, String.valueOf(this.fuelLevel));
			set.putString(distanceKey, String.valueOf(tripDistance));
			set.putString(timeKey, String.valueOf(elapsedSeconds));
			set.putString(maxWhpKey, String.valueOf(maxWhp));
			set.putString(compRatioKey, String.valueOf(compRatio));
			set.putString(fuelMassKey, String.valueOf(fuelMass));
			set.putString(tempCompKey, String.valueOf(fuelTempOffset));
			set.putBoolean(formulaModeKey, formulaMode);
			set.putString(rangeKey, String.valueOf(rangeKm));
			set.putBoolean(debugLogKey, debugLog);
			// A null deviceAddress removes the key instead of storing a value, and loadSettings
			// then leaves deviceAddress as it is.
			set.putString(bluetoothKey, deviceAddress);
			set.apply();
		} catch (Exception ex) {
		}
	}

	/**
	 * Get KEY Values
	 */
	private int loadSettings() {
		// Returns the unit mode: 1 for L/100KM or any unknown unit text, 2 for KM/L, 3 for MPG. It
		// returns 0 when the unit key is missing or when any read throws. Values read before a
		// failure stay loaded.
		int result;
		try {
			result = 1;

			// Every key is read only if it is present, so a missing key leaves the field at its
			// current value; the defaults passed to getString are never used.
			if (prefs.contains(bluetoothKey)) {
				deviceAddress = prefs.getString(bluetoothKey, "00:00:00:00:00:00");
			}

			if (prefs.contains(tankCapacityKey)) {
				tankCapacity = Integer.valueOf(prefs.getString(tankCapacityKey, "0"));
			}

			if (prefs.contains(fuelLevelKey)) {
				fuelLevel = Double.valueOf(prefs.getString(fuelLevelKey, "0"));
			}

			if (prefs.contains(rangeKey)) {
				rangeKm = Double.valueOf(prefs.getString(rangeKey, "0"));
			}

			if (prefs.contains(fuelEcoKey)) {
				aveFuelEco = Double.valueOf(prefs.getString(fuelEcoKey, "0"));
			}

			if (prefs.contains(instFuelEcoKey)) {
				instFuelEco = Double.valueOf(prefs.getString(instFuelEcoKey, "0"));
			}

			if (prefs.contains(distanceKey)) {
				tripDistance = Double.valueOf(prefs.getString(distanceKey, "0"));
			}

			if (prefs.contains(timeKey)) {
				elapsedSeconds = Long.valueOf(prefs.getString(timeKey, "0"));
			}

			if (prefs.contains(maxWhpKey)) {
				maxWhp = Double.valueOf(prefs.getString(maxWhpKey, "0"));
			}

			if (prefs.contains(compRatioKey)) {
				compRatio = Double.valueOf(prefs.getString(compRatioKey, "10.1"));
			}

			if (prefs.contains(fuelMassKey)) {
				fuelMass = Double.valueOf(prefs.getString(fuelMassKey, "711"));
			}

			if (prefs.contains(tempCompKey)) {
				fuelTempOffset = Double.valueOf(prefs.getString(tempCompKey, "0"));
			}

			if (prefs.contains(formulaModeKey)) {
				formulaMode = prefs.getBoolean(formulaModeKey, false);
			}

			if (prefs.contains(fuelFlowKey)) {
				fuelFlow = Double.valueOf(prefs.getString(fuelFlowKey, "0"));
			}

			if (prefs.contains(resetDataKey)) {
				resetData = prefs.getBoolean(resetDataKey, false);
			}

			if (prefs.contains(debugLogKey)) {
				debugLog = prefs.getBoolean(debugLogKey, false);
			}

			// This must run after onCreate has bound unitLabel, or the resulting
			// NullPointerException turns the result into 0.
			if (prefs.contains(unitKey)) {
				String unitSelect = prefs.getString(unitKey, "L/100KM");
				unitMeasure = unitSelect;
				unitLabel.setText(unitSelect);
				if (!unitSelect.equals("L/100KM")) {
					if (unitSelect.equals("KM/L")) {
						result = 2;
					} else if (unitSelect.equals("MPG")) {
						result = 3;
					}
				}
			} else {
				// A store without a unit key counts as unconfigured, and onCreate then finishes
				// the activity.
				result = 0;
			}
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	/**
	 * Base64-decodes the input, decrypts it with AES using the provider's default mode and
	 * padding, reads the bytes as UTF-8 and trims trailing literal backslash-r pairs. Any failure
	 * returns the input unchanged.
	 */
	private static String decryptText(String value2decrypt) {

		try {
			// 16-byte AES key (placeholder)
			final byte[] encryptKey = new byte[16];
			SecretKeySpec secKey = new SecretKeySpec(encryptKey, "AES");

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secKey);

			String decryptedValue64 = value2decrypt;
			byte[] decryptedByteValue = Base64.decode(decryptedValue64, Base64.DEFAULT);
			byte[] decryptedValue = cipher.doFinal(decryptedByteValue);
			String decrypted = new String(decryptedValue, "UTF-8");
			// removeLast throws on a one-character string; this catch then keeps the untrimmed
			// text.
			try {
				decrypted = removeLast(decrypted);
			} catch (Exception ex) {
			}

			return decrypted;
		} catch (Exception e) {
			return value2decrypt;
		}
	}

	/**
	 * Strips every trailing literal "\r" (backslash followed by 'r').
	 */
	private static String removeLast(String input) {
		// Example: the text abc followed by two backslash-r pairs loses four characters and
		// becomes "abc". An empty string skips the loop and is returned as it is.
		int length = input.length();
		char[] chars = input.toCharArray();
		// Each pass removes one two-character pair, so repeated pairs are all removed.
		while (0 < length && chars[length - 2] == '\\' && chars[length - 1] == 'r') {
			length -= 2;
		}
		return input.substring(0, length);
	}

	/**
	 * Worked example: 3725 seconds gives 5 seconds, 62 % 60 = 2 minutes and 1 hour, so "1:02:05".
	 * Hours wrap at 24, so 90000 seconds shows as "1:00:00".
	 */
	String formatElapsed(long seconds) {
		int totalSeconds = (int) (seconds % 60);
		int totalMinutes = (int) (seconds / 60) % 60;
		int totalHours = (int) (seconds / 3600) % 24;
		return String.format(Locale.US, "%d:%02d:%02d", totalHours,
				totalMinutes, totalSeconds);
	}

	/**
	 * Central dispatch for every child activity this screen starts; request codes defined above
	 * pick the branch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case REQUEST_CONNECT_DEVICE_SECURE:
			// Returns with a device address to connect
			if (resultCode == Activity.RESULT_OK) {
				// A connect is skipped when the status already reads "Connected", so a second
				// start cannot open a second link.
				CharSequence check = statusText.getText();
				if (!(check.equals("Connected"))) {
					// When Bluetooth is off it is switched on and the branch stops; the user has
					// to choose Start again.
					if (!btAdapter.isEnabled()) {
						Toast.makeText(SimpleMainActivity.this, "Enabling Bluetooth. Press Start Again!", Toast.LENGTH_LONG).show();
						btAdapter.enable();
						break;
					}
					// All polling counters and flags are reset before connecting, so a new session
					// does not carry over averages or slot positions.
					sampleCount = 0;
					zeroCounter = 0;
					pollSlot = 0;
					notConnected = false;
					tripStarted = false;
					engineRunning = false;
					fuelSampleCount = 0;
					fuelSampleSum = 0;
					cycleCount = 0;
					connectToDevice(data, true);
				}
			}
			break;
		// Unlike the secure path, this connects without resetting counters.
		case REQUEST_CONNECT_DEVICE_INSECURE:
			// Returns with a device address to connect
			if (resultCode == Activity.RESULT_OK) {
				connectToDevice(data, false);
			}
			break;
		// startBluetooth depends on this branch to finish setup once the user enables Bluetooth.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				startBluetooth();
			} else {
				// User did not enable Bluetooth or an error occured
				finish();
			}
			break;
		// Runs whatever result code the setup screen returns. The old values are saved first so
		// that a rejected new value can be rolled back.
		case REQUEST_SETUP:
			int previousUnitMode = gaugeCalc.getUnitMode();
			double previousLevel = fuelLevel;
			double previousCompRatio = compRatio;
			double previousFuelSpd = fuelMass;
			double previousTempComp = fuelTempOffset;
			int previousTankCapacity = tankCapacity;
			int result = loadSettings();
			// Skipped when reset was requested, because resetData replaces all of these values
			// anyway.
			if (!resetData) {
				// A fuel level above 2 keeps the previous tank capacity and shows a prompt; at 2
				// or below the capacity is passed to gaugeCalc.
				if (2 >= fuelLevel) {
					gaugeCalc.setTankCapacity((double) tankCapacity);
				} else {
					tankCapacity = previousTankCapacity;
					launchDialog("PROMPT",
							"Tank Capacity less than Fuel Level", -1);
				}
				if (fuelLevel <= 2) {
					gaugeCalc.setTankRemaining(fuelLevel);
				} else {
					fuelLevel = previousLevel;
					launchDialog("PROMPT", "Fuel Level over Tank Capacity", -1);
				}

				// Each range check rolls back only its own field, so other valid changes still
				// take effect.
				if (compRatio < 9 || (compRatio > 15)) {
					compRatio = previousCompRatio;
					launchDialog("PROMPT",
							"Invalid Engine Compression Ratio. [9-15] Only", -1);
				}

				if (fuelMass < 711 || (fuelMass > 770)) {
					fuelMass = previousFuelSpd;
					launchDialog("PROMPT", "Invalid Fuel Mass.[711-770] Only",
							-1);
				}

				if (fuelTempOffset < 0 || (fuelTempOffset > 50)) {
					fuelTempOffset = previousTempComp;
					launchDialog("PROMPT",
							"Invalid Fuel Temp Offset. [0-50] Only", -1);
				}

				// Red fuel-flow text marks that formulaMode is on; the same colours are set in
				// onCreate.
				if (formulaMode) {
					fuelFlowValue.setTextColor(Color.parseColor("#FF0000"));
				} else {
					fuelFlowValue.setTextColor(Color.parseColor("#B4B4B4"));
				}

				if (deviceAddress != null) {
					if (deviceAddress.equals("00:00:00:00:00:00")) {
						statusText.setText("Press Setup");
					} else {
						statusText.setText("Press Start");
					}
				} else {
					statusText.setText("Go to Setup");
				}
			}
			// Applied even when reset is pending, so gaugeCalc always gets the new unit mode and
			// engine values.
			gaugeCalc.setUnitMode(result);
			gaugeCalc.setEngineTemperature(compRatio);
			gaugeCalc.setBaseIt(fuelMass / 1000);
			gaugeCalc.setAirTemperature(fuelTempOffset / 100);
			gaugeCalc.setCorrectionEnabled(formulaMode);
			// True only when the mode moves to or from 3 (MPG). For example 1 to 3 gives true,
			// while 2 to 1 gives false. A true value clears the averages and forces a full reset.
			boolean mileageFormulaChanged = previousUnitMode != result && (previousUnitMode == 3 || result == 3);
			if (mileageFormulaChanged) {
				fuelSampleSum = 0;
				fuelSampleCount = 0;
				aveFuelEco = 0;
				resetData = true;
			}
			// This runs before the reset, so resetData redraws the views again afterwards.
			updateDisplays();

			if (resetData) {
				resetData();
				// The unit mode is applied again after reset() so gaugeCalc keeps the mode chosen
				// in setup.
				gaugeCalc.reset();
				gaugeCalc.setUnitMode(result);
				clearDebugLog();
			}
			// Saving last stores the checked, rolled-back or reset values.
			saveSettings((String) aveFuelEcoValue.getText(),
					(String) instFuelValue.getText(), tankCapacity,
					unitMeasure);
			break;
		case REQUEST_EXIT:
			if (resultCode == Activity.RESULT_OK) {
				saveSettings((String) aveFuelEcoValue.getText(), (String) instFuelValue.getText(), tankCapacity, unitMeasure);
				finish();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws every trip value from the fields. Any exception, for example from a meter that is
	 * not bound, is swallowed and leaves the remaining views unchanged.
	 */
	private void updateDisplays() {
		try {
			fuelMeter.setRange(0, tankCapacity);
			fuelMeter.setScaledValue(fuelLevel);
			fuelLevelValue.setText(String.valueOf(new DecimalFormat("##.#").format(fuelLevel)));
			rangeValue.setText(String.valueOf(new DecimalFormat("###.#").format(rangeKm)));
			aveFuelEcoValue.setText(String.valueOf(new DecimalFormat("###.#").format(aveFuelEco)));
			instFuelValue.setText(String.valueOf(new DecimalFormat("##.#").format(instFuelEco)));
			tripValue.setText(String.valueOf(new DecimalFormat("#####.#").format(tripDistance)));
			timeValue.setText(this.formatElapsed(this.elapsedSeconds));
			fuelFlowValue.setText(String.valueOf(new DecimalFormat("##.#").format(fuelFlow)));
			// The flow meter's upper bound follows the fuel level here, while resetData sets it to
			// 1000.
			fuelFlowMeter.setRange(0.0, fuelLevel);
			fuelFlowMeter.setScaledValue(fuelFlow);
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the engine constants to their defaults and zeroes every trip value. Only the reset
	 * and debug flags are written to preferences here; the caller's saveSettings stores the rest.
	 */
	private void resetData() {
		fuelLevel = 0;
		rangeKm = 0;
		fuelUsedTotal = 0;
		aveFuelEco = 0;
		instFuelEco = 0;
		tripDistance = 0;
		fuelFlow = 0;
		elapsedSeconds = 0;
		maxWhp = 0;
		compRatio = 10.1;
		fuelMass = 711;
		fuelTempOffset = 0;
		fuelSampleCount = 0;
		fuelSampleSum = 0;
		fuelMeter.setRange(0, tankCapacity);
		fuelMeter.setScaledValue(fuelLevel);
		fuelLevelValue.setText(String.valueOf(new DecimalFormat("##.#").format(fuelLevel)));
		rangeValue.setText(String.valueOf(new DecimalFormat("###.#").format(rangeKm)));
		aveFuelEcoValue.setText(String.valueOf(new DecimalFormat("###.#").format(aveFuelEco)));
		instFuelValue.setText(String.valueOf(new DecimalFormat("##.#").format(instFuelEco)));
		tripValue.setText(String.valueOf(new DecimalFormat("#####.##").format(tripDistance)));
		timeValue.setText(this.formatElapsed(this.elapsedSeconds));
		maxWhpValue.setText(String.valueOf(new DecimalFormat("###.#").format(maxWhp)));
		fuelFlowValue.setText(String.valueOf(new DecimalFormat("##.##").format(fuelFlow)));
		fuelFlowMeter.setRange(0.0, 1000.0);
		fuelFlowMeter.setScaledValue(fuelFlow);
		// With the zero address, the status prompts and the Start menu item ask for a device to be
		// selected again.
		deviceAddress = "00:00:00:00:00:00";
		SharedPreferences.Editor set1 = prefs.edit();
		set1.putBoolean(resetDataKey, false);
		set1.putBoolean(debugLogKey, false);
		set1.apply();
		// Cleared in memory as well as in preferences so that the next loadSettings does not
		// trigger another reset.
		resetData = false;
		debugLog = false;
		formulaMode = false;
	}

	/**
	 * The File object is rebuilt on every call, and the file is created if it is missing. All
	 * errors are swallowed, so a failed write loses that record without notice.
	 */
	final void appendDebugLog(String data) {
		debugLogFile = new File(storageDir.getAbsolutePath() + "/debug.log");
		if (!debugLogFile.exists()) {
			try {
				debugLogFile.createNewFile();
			} catch (Exception e) {
			}
		}
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(debugLogFile,
					true));

			// 16-byte AES key (placeholder)
			final byte[] encryptKey = new byte[16];
			// Base64.DEFAULT wraps long output and adds a line break at the end, so one record can
			// take more than one line in the file.
			String encryptedText = encryptText(data, encryptKey);
			buf.append(encryptedText);
			// The writer is opened in append mode and closed after every record, so records from
			// earlier calls stay in place.
			buf.newLine();
			buf.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Opening the writer with append false truncates debug.log to zero length; the empty write
	 * only flushes that state.
	 */
	private void clearDebugLog() {
		debugLogFile = new File(storageDir.getAbsolutePath() + "/debug.log");
		if (!debugLogFile.exists()) {
			try {
				debugLogFile.createNewFile();
			} catch (Exception e) {
			}
		}
		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(debugLogFile,
					false));
			buf.write("");
			buf.flush();
			buf.close();
		} catch (Exception e) {
		}
	}

	//
	//
	// ON DESTROY / ON CREATE
	//
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout must be set before the views are looked up, the views before
		// loadSettings, and loadSettings before gaugeCalc is built from the loaded values.
		super.onCreate(savedInstanceState);

		// Get local Configuration
		Configuration config = getResources().getConfiguration();
		fontScale = config.fontScale;

		setContentView(R.layout.activity_simple_main);

		// Setup the window
		connection = new ObdParser();
		mainFrame = (FrameLayout) findViewById(R.id.FrameLayout1);

		gaugeLabel = (TextView) findViewById(R.id.gaugelabel);
		instFuelLabel = (TextView) findViewById(R.id.instfuellabel);
		aveFuelLabel = (TextView) findViewById(R.id.avefuellabel);

		rangeLabel = (TextView) findViewById(R.id.rangelabel);

		timeLabel = (TextView) findViewById(R.id.timelabel);
		tripLabel = (TextView) findViewById(R.id.triplabel);
		batteryLabel = (TextView) findViewById(R.id.battlabel);
		counterLabel = (TextView) findViewById(R.id.ctr);

		vssValue = (TextView) findViewById(R.id.vss1);
		mafValue = (TextView) findViewById(R.id.maf1);
		afRatioValue = (TextView) findViewById(R.id.AFratio1);
		statusText = (TextView) findViewById(R.id.ctr);
		instFuelValue = (TextView) findViewById(R.id.instfuelval);
		aveFuelEcoValue = (TextView) findViewById(R.id.avefuelecoval);
		fuelLevelValue = (TextView) findViewById(R.id.fuellevelval);
		timeValue = (TextView) findViewById(R.id.timeval);
		dateStampText = (TextView) findViewById(R.id.datestamp);
		dateStampText.setText(DateFormat.format("MMM-dd", new Date()));
		fuelFlowValue = (TextView) findViewById(R.id.fuelflowval);
		rangeValue = (TextView) findViewById(R.id.rangeval);
		tripValue = (TextView) findViewById(R.id.tripval);
		temperatureValue = (TextView) findViewById(R.id.temperatureval);
		afAlphaValue = (TextView) findViewById(R.id.afalphaval);
		batteryValue = (TextView) findViewById(R.id.batteryval);

		whpLabel = (TextView) findViewById(R.id.whp);
		maxWhpValue = (TextView) findViewById(R.id.maxwhp);

		unitLabel = (TextView) findViewById(R.id.systemunit);
		afrValue = (TextView) findViewById(R.id.AFRval);

		// The custom meters get fixed ranges here; the fuel and flow meters get theirs later from
		// the loaded settings in updateDisplays.
		fuelMeter = (FuelMeter) findViewById(R.id.fuelhighlight);
		fuelFlowMeter = (FuelFlow) findViewById(R.id.fuelflowhighlight);
		instFuelEcoMeter = (InstFuelEco) findViewById(R.id.instfuelhighlight);
		instFuelEcoMeter.setRange(0, 170);
		instFuelEcoMeter.setScaledValue(0.0);

		afAlphaMeter = (afalpha) findViewById(R.id.afrhighlight);
		afAlphaMeter.setRange(90, 110);
		afAlphaMeter.setScaledValue(0.0);

		tempMeter = (tempread) findViewById(R.id.temphighlight);
		tempMeter.setRange(0, 100);
		tempMeter.setScaledValue(0.0);

		// Sets storageDir and snapshotDir, which the debug log and snapshot code expect to be
		// non-null.
		prepareStorageDir();// Create Snapshot directory

		// setDefaultValues with false only fills keys that have never been set, so the unit key
		// check in loadSettings can succeed on a first run.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		PreferenceManager.setDefaultValues(this, R.xml.setup, false);

		// Four style bands: below 0.9, above 0.9 up to 1.0, above 1.0 up to 1.15, and above 1.15.
		// A scale of exactly 0.9 matches none, and the layout's own styles remain.
		if (fontScale < 0.9) {
			gaugeLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			instFuelLabel.setTextAppearance(getApplicationContext(), R.style.Text2520);
			aveFuelLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			rangeLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			timeLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			tripLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			batteryLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			counterLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			fuelFlowValue.setTextAppearance(getApplicationContext(),R.style.Text2530);
			instFuelValue.setTextAppearance(getApplicationContext(),R.style.Text3237);
			aveFuelEcoValue.setTextAppearance(getApplicationContext(),R.style.Text3237);
			timeValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			dateStampText.setTextAppearance(getApplicationContext(),R.style.Text22);
			unitLabel.setTextAppearance(getApplicationContext(),R.style.Text22);
			afrValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			rangeValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			tripValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			batteryValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			vssValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			fuelLevelValue.setTextAppearance(getApplicationContext(),R.style.Text2530);
			temperatureValue.setTextAppearance(getApplicationContext(),R.style.Text2530);
			afRatioValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			afAlphaValue.setTextAppearance(getApplicationContext(),R.style.Text2530);
			mafValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			whpLabel.setTextAppearance(getApplicationContext(),R.style.Text3035);
			maxWhpValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
		} else if (fontScale > 0.9 && fontScale <= 1.0f) {
			gaugeLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			instFuelLabel.setTextAppearance(getApplicationContext(), R.style.Text2217);
			aveFuelLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			rangeLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			timeLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			tripLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			batteryLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			counterLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			fuelFlowValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			instFuelValue.setTextAppearance(getApplicationContext(),R.style.Text3035);
			aveFuelEcoValue.setTextAppearance(getApplicationContext(),R.style.Text3035);
			dateStampText.setTextAppearance(getApplicationContext(),R.style.Text2217);
			unitLabel.setTextAppearance(getApplicationContext(),R.style.Text2217);
			afrValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			rangeValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			timeValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			tripValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			batteryValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			vssValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			fuelLevelValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			temperatureValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			afRatioValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			afAlphaValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			mafValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			whpLabel.setTextAppearance(getApplicationContext(),R.style.Text3025);
			maxWhpValue.setTextAppearance(getApplicationContext(),R.style.Text2520);
		} else if (fontScale > 1.0f && fontScale <= 1.15) {
			gaugeLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			instFuelLabel.setTextAppearance(getApplicationContext(), R.style.Text13);
			aveFuelLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			rangeLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			timeLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			tripLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			batteryLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			counterLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			fuelFlowValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			instFuelValue.setTextAppearance(getApplicationContext(),R.style.Text2530);
			aveFuelEcoValue.setTextAppearance(getApplicationContext(),R.style.Text2530);
			dateStampText.setTextAppearance(getApplicationContext(),R.style.Text15);
			unitLabel.setTextAppearance(getApplicationContext(),R.style.Text15);
			afrValue.setTextAppearance(getApplicationContext(),R.style.Text2520);
			rangeValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			timeValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			tripValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			batteryValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			vssValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			fuelLevelValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			temperatureValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			afRatioValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			afAlphaValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			mafValue.setTextAppearance(getApplicationContext(),R.style.Text22);
			whpLabel.setTextAppearance(getApplicationContext(),R.style.Text3025);
			maxWhpValue.setTextAppearance(getApplicationContext(),R.style.Text2520);
		} else if (fontScale > 1.15) {
			gaugeLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			instFuelLabel.setTextAppearance(getApplicationContext(), R.style.Text13);
			aveFuelLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			rangeLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			timeLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			tripLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			batteryLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			counterLabel.setTextAppearance(getApplicationContext(),R.style.Text13);
			fuelFlowValue.setTextAppearance(getApplicationContext(),R.style.Text2520);
			instFuelValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			aveFuelEcoValue.setTextAppearance(getApplicationContext(),R.style.Text3025);
			dateStampText.setTextAppearance(getApplicationContext(),R.style.Text15);
			unitLabel.setTextAppearance(getApplicationContext(),R.style.Text15);
			afrValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			rangeValue.setTextAppearance(getApplicationContext(),R.style.Text15);
			timeValue.setTextAppearance(getApplicationContext(),R.style.Text15);
			tripValue.setTextAppearance(getApplicationContext(),R.style.Text15);
			batteryValue.setTextAppearance(getApplicationContext(),R.style.Text15);
			vssValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			fuelLevelValue.setTextAppearance(getApplicationContext(),R.style.Text2520);
			temperatureValue.setTextAppearance(getApplicationContext(),R.style.Text2520);
			afRatioValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			afAlphaValue.setTextAppearance(getApplicationContext(),R.style.Text2520);
			mafValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
			whpLabel.setTextAppearance(getApplicationContext(),R.style.Text2520);
			maxWhpValue.setTextAppearance(getApplicationContext(),R.style.Text2217);
		}

		// The same status messages are chosen in the REQUEST_SETUP branch, except that this one
		// says "Press [Start]".
		int result = loadSettings();
		updateDisplays();

		if (deviceAddress != null) {
			if (deviceAddress.equals("00:00:00:00:00:00")) {
				statusText.setText("Press Setup");
			} else {
				statusText.setText("Press [Start]");
			}
		} else {
			statusText.setText("Go to Setup");
		}

		// A zero result means the unit key was missing or a value did not parse; the activity
		// closes, and gaugeCalc is never created.
		if (result == 0) {
			Toast.makeText(SimpleMainActivity.this,
					"App Settings not found. Please reinstall App.",
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			// gaugeCalc receives the same engine constants, scaled the same way, as in the
			// REQUEST_SETUP branch.
			gaugeCalc = new TripComputer(result, fuelLevel, tankCapacity,
					tripDistance, fuelFlow);
			gaugeCalc.setUnitMode(result);
			gaugeCalc.setEngineTemperature(compRatio);
			gaugeCalc.setBaseIt(fuelMass / 1000);
			gaugeCalc.setAirTemperature(fuelTempOffset / 100);
			gaugeCalc.setCorrectionEnabled(formulaMode);
		}

		if (formulaMode) {
			fuelFlowValue.setTextColor(Color.parseColor("#FF0000"));
		} else {
			fuelFlowValue.setTextColor(Color.parseColor("#B4B4B4"));
		}

		// Get local Bluetooth adapter
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (btAdapter == null) {
			// On devices without Bluetooth the receivers are never registered.
			Toast.makeText(SimpleMainActivity.this,
					"Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Register for broadcasts when a Bluetooth link drops
			IntentFilter BluetoothIntent = new IntentFilter(
					"android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");

			IntentFilter BluetoothIntent1 = new IntentFilter(
					"android.bluetooth.device.action.ACL_DISCONNECTED");

			// Register for broadcasts from Ignition OFF Action
			IntentFilter IGNOFFIntent = new IntentFilter("IGN_OFF");

			// Register for broadcasts from Fuel OFF Action
			IntentFilter FUELOFFIntent = new IntentFilter("FUEL_OFF");

			// connectReceiver handles both disconnect actions, and ignitionReceiver handles both
			// off actions.
			registerReceiver(connectReceiver, BluetoothIntent);
			registerReceiver(connectReceiver, BluetoothIntent1);
			registerReceiver(ignitionReceiver, IGNOFFIntent);
			registerReceiver(ignitionReceiver, FUELOFFIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.simple_main, menu);
		return true;
	}

	/**
	 * Stops the link, removes both pending runnables, unregisters the receivers and deletes the
	 * app cache, then calls the superclass.
	 */
	@Override
	protected void onDestroy() {

		try {
			// The UI thread pauses for 500 ms before stopping the Bluetooth service.
			Thread.sleep(500);
			if (btConnection != null) {
				this.btConnection.stop();
			}
			if (uiMessageHandler != null) {
				uiMessageHandler.removeCallbacks(cycleTask);
			}
			if (uiHandler != null) {
				uiHandler.removeCallbacks(delayTask);
			}
			// All of these steps share one try, so an unregister failure, for example when
			// onCreate finished before registering, is logged without affecting the cache cleanup
			// below.
			unregisterReceiver(connectReceiver);
			unregisterReceiver(ignitionReceiver);
		} catch (Exception e2) {
			Log.d(appName, "OnDestroy : " + e2);

		}
		try {
			clearCache(getApplicationContext());
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Back does not close the screen directly; it opens the exit dialog, and REQUEST_EXIT saves
	 * and finishes only on RESULT_OK.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			launchDialog("TXT_MSG", "Do you want to Exit?", REQUEST_EXIT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Start, setup and exit all save or check state before they leave this screen; snapshot works
	 * at any time.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Nothing happens while already connected. Otherwise the checks run in order and only the
		// first failing one shows a prompt; the connect starts only when every check passes.
		case R.id.secure_connect_scan: {
			CharSequence check = statusText.getText();
			if (!(check.equals("Connected"))) {

				// This address prompt is separate from the chain below, so it can appear together
				// with another prompt.
				if (deviceAddress != null) {
					if (deviceAddress.equals("00:00:00:00:00:00")) {
						launchDialog("PROMPT",
								"Select Default Bluetooth Adapter", -1);
					}
				} else {
					deviceAddress = "00:00:00:00:00:00";
					launchDialog("PROMPT",
							"Select Default Bluetooth Adapter", -1);
				}

				// A fuel level of 0 or less shows the trial-over message instead of connecting.
				if (fuelLevel <= 0) {
					launchDialog("PROMPT",
							"Lite Version Trial is over", -1);
				} else if (tankCapacity <= 0) {
					launchDialog("PROMPT",
							"Please set the Tank Level", -1);
				} else if (fuelLevel > 2) {
					launchDialog("PROMPT",
							"Fuel Level is over the Tank Capacity", -1);
				} else if ((compRatio < 9) || (compRatio > 15)) {
					launchDialog("PROMPT",
							"Invalid Engine Compression Ratio. [9-15] Only", -1);
				} else if ((fuelMass < 711) || fuelMass > 770) {
					launchDialog("PROMPT", "Invalid Fuel Mass.[711-770] Only",
							-1);
				} else if ((fuelTempOffset < 0) || (fuelTempOffset > 50)) {
					launchDialog("PROMPT",
							"Invalid Fuel Temp Offset. [0-50] Only", -1);
				} else if (deviceAddress != null
						&& (!deviceAddress.equals("00:00:00:00:00:00"))) {
					// The stored address is handed to dummyactivity, and its result returns
					// through REQUEST_CONNECT_DEVICE_SECURE.
					Intent serverIntent = new Intent(this, dummyactivity.class);
					serverIntent.putExtra("ADDRESS", deviceAddress);
					startActivityForResult(serverIntent,
							REQUEST_CONNECT_DEVICE_SECURE);
				}
			}
			return true;
		}
		case R.id.action_snap: {
			View vx = mainFrame.getRootView();
			// The drawing cache is enabled only long enough to copy it into a new Bitmap, so the
			// bitmap stays valid after the cache is turned off.
			vx.setDrawingCacheEnabled(true);
			Bitmap bi = Bitmap.createBitmap(vx.getDrawingCache());
			vx.setDrawingCacheEnabled(false);
			// The timestamp uses hh, a 12-hour clock, so a morning and an evening snapshot can get
			// the same name and the later one overwrites the earlier.
			String time = DateFormat.format("yyyy-MM-dd hh-mm-ss", new Date())
					.toString();
			// A missing snapshot folder makes the stream constructor throw FileNotFoundException;
			// the error is printed and no toast is shown.
			snapshotFile = new File(snapshotDir + "/" + time + "-NG.jpg");

			try {
				OutputStream op = new FileOutputStream(snapshotFile);
				bi.compress(Bitmap.CompressFormat.JPEG, 90, op);
				op.flush();
				op.close();
				Toast.makeText(SimpleMainActivity.this, time, Toast.LENGTH_LONG)
						.show();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		case R.id.action_setup: {
			CharSequence check = statusText.getText();
			if (!(check.equals("Connected"))) {
				Intent setupintent = new Intent(this, Setup.class);
				// Settings are saved first so that the setup screen reads current values; the
				// REQUEST_SETUP branch then reloads them.
				saveSettings((String) aveFuelEcoValue.getText(), (String) instFuelValue.getText(), tankCapacity, unitMeasure);
				startActivityForResult(setupintent, REQUEST_SETUP);
			}
			return true;
		}
		case R.id.action_exit: {
			// Unlike Back, this exits without asking.
			saveSettings((String) aveFuelEcoValue.getText(), (String) instFuelValue.getText(), tankCapacity, unitMeasure);
			finish();
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	//
	//
	// LIFECYCLE
	//
	//

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * startBluetooth runs on every start, but it creates btConnection only once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		startBluetooth();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	//
	//
	// Calculation Tasks
	//
	//
	ObdParser connection;
	/**
	 * cycleTask is removed from uiMessageHandler and delayTask from uiHandler in onDestroy; each
	 * must be posted on that same handler for the removal to cancel it.
	 */
	Runnable cycleTask = new ObdCommandRunnable(this);
	Runnable delayTask = new GaugeUpdateRunnable(this);

	/**
	 * The cache directory itself is deleted along with its contents. Failures are swallowed.
	 */
	public void clearCache(Context context) {
		try {
			File dir = context.getCacheDir();

			if (dir != null && dir.isDirectory()) {
				deleteRecursive(dir);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends an intent with no extras; the IGN_OFF and FUEL_OFF actions registered in onCreate go
	 * to ignitionReceiver.
	 */
	public void sendBroadcastAction(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Starts the Bluetooth communications services
	 */
	private void startBluetooth() {
		// If BT is not on, request that it be enabled.
		// startBluetooth() will then be called during onActivityResult
		if (!btAdapter.isEnabled()) {
			// The request result comes back as REQUEST_ENABLE_BT. A refusal finishes the activity,
			// and approval calls this method again.
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, setup the chat session
		} else {
			// The null check keeps one service and one buffer for the life of the activity,
			// however often onStart runs.
			if (btConnection == null) {
				// Initialize the BluetoothChatService to perform bluetooth
				// connections
				btConnection = new BluetoothChatService(this, uiMessageHandler);
				// Initialize the buffer for outgoing messages
				commandBuffer = new StringBuffer("");
			}
		}
	}

	/***********/
	/*
	 * ENCRYPTION & DECRYPTION
	 */
	public String encryptText(String value2encrypt, byte[] encryptionkey)
			throws UnsupportedEncodingException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {
		// Takes any key that AES accepts (16, 24 or 32 bytes); other sizes throw
		// InvalidKeyException to the caller. Uses the provider's default mode and padding, as
		// decryptText does.
		SecretKeySpec secKey = new SecretKeySpec(encryptionkey, "AES");

		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, secKey);

		byte[] encryptedByteValue = cipher.doFinal(value2encrypt
				.getBytes("UTF-8"));
		String encryptedValue64 = Base64.encodeToString(encryptedByteValue,
				Base64.DEFAULT);

		return encryptedValue64;
	}

	/**
	 * Builds the folder path under external storage whether or not that storage is present.
	 * Returns true only when the folder exists as a directory and any mkdirs call it needed
	 * succeeded.
	 */
	public boolean prepareStorageDir() {
		boolean success = true;
		File sdCard = Environment.getExternalStorageDirectory();
		if (sdCard != null) {
			// The isDirectory result is discarded, so this check has no effect on the outcome.
			sdCard.isDirectory();
		}
		// Both the debug log and the snapshots go into this one folder.
		storageDir = new File(sdCard, getPackageName() + "/save");
		snapshotDir = storageDir;
		if (!storageDir.exists()) {
			success = storageDir.mkdirs();
		}

		if (storageDir.isDirectory()) {
			return success;
		} else {
			return false;
		}
	}

	/**
	 * Recursively delete a directory or file
	 */
	public boolean deleteRecursive(File dir) {
		// Children are deleted depth first; the first failure stops the walk and returns false,
		// leaving the parent in place.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// For a plain file this is the only step; for a directory it runs once all children are
		// gone.
		return dir.delete();
	}

	/**
	 * Returns the device's cached UUID list, or null when the call fails; connectToDevice relies
	 * on that null to pick the fallback UUID.
	 */
	public ParcelUuid[] getDeviceUuids(BluetoothDevice device) {
		ParcelUuid[] uuids = null;

		try {
			// getUuids is looked up and called through reflection with no arguments; any failure
			// is printed and leaves the result null.
			Class cl = Class.forName("android.bluetooth.BluetoothDevice");
			Class[] par = {};
			Method fetchUuidsWithSdpMethod = cl.getMethod("getUuids", par);
			Object[] args = {};
			uuids = (ParcelUuid[]) fetchUuidsWithSdpMethod.invoke(device, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uuids;
	}

	/**
	 * Resets the same polling counters as the secure-connect branch, then sends encodedValueX
	 * followed by a carriage return.
	 */
	public void resetConnection() {
		zeroCounter = 0;
		pollSlot = 0;
		sampleCount = 0;
		cycleCount = 0;
		sendCommand(encodedValueX + "\r");
	}

	/**
	 * Sends a message.
	 *
	 * @param message A string of text to send.
	 */
	public void sendCommand(String message) {
		// Check that we're actually connected before trying anything
		try {
			// Once notConnected is set, later calls skip the write even after the link returns;
			// only the secure-connect branch of onActivityResult clears it.
			if (btConnection.getState() != BluetoothChatService.STATE_CONNECTED) {
				notConnected = true;
				setStatusText(R.string.title_not_connected);
				return;
			}

			// Check that there's actually something to send
			if (message.length() > 0 && !notConnected) {
				// Get the message bytes and tell the BluetoothChatService to
				// write
				byte[] send = message.getBytes();
				// Bytes use the platform default charset. commandBuffer is emptied only after a
				// write, so an empty or blocked message leaves it unchanged.
				btConnection.write(send);

				// Reset the outgoing buffer
				commandBuffer.setLength(0);
			}
		} catch (Exception e) {
		}
		// The early return above skips this log line, while a swallowed exception, for example
		// from a null btConnection, still reaches it.
		Log.d(appName, "send function : " + message);
	}
}
