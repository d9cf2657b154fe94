package com.du.NissanGaugeLite;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Returns the chosen device's address, the last 17 characters of its list entry.
 */
class DeviceClickListener implements AdapterView.OnItemClickListener {
    final DeviceListActivity activity;

    DeviceClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        activity.btAdapter.cancelDiscovery();
        String info = ((TextView) v).getText().toString();
        // The "none paired" and "none found" entries hold no address.
        if (!info.contains("\n")) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
