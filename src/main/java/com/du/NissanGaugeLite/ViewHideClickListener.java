package com.du.NissanGaugeLite;

import android.view.View;

/**
 * Starts device discovery on DeviceListActivity, then sets the clicked view to GONE so it is
 * hidden and takes no layout space.
 */
class ViewHideClickListener implements View.OnClickListener {

    final DeviceListActivity activity;

    ViewHideClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.doDiscovery();
        v.setVisibility(View.GONE);
    }
}
