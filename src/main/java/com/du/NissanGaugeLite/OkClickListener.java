package com.du.NissanGaugeLite;

import android.view.View;

/**
 * Returns RESULT_OK (-1) to the caller and closes the dialog.
 */
class OkClickListener implements View.OnClickListener {
    final dialogactivity activity;

    OkClickListener(dialogactivity dialogActivity) {
        this.activity = dialogActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.setResult(-1);
        this.activity.finish();
    }
}
