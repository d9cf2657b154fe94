package com.du.NissanGaugeLite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows nothing: hands the saved adapter address straight back to the main screen, which
 * connects to it.
 */
public class dummyactivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent();
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS,
				getIntent().getStringExtra("ADDRESS"));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
