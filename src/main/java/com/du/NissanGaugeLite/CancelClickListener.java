package com.du.NissanGaugeLite;

import android.view.View;

/**
 * Returns RESULT_CANCELED (0) to the caller and closes the dialog.
 */
class CancelClickListener implements View.OnClickListener {
    final dialogactivity activity;

    CancelClickListener(dialogactivity dialogActivity) {
        this.activity = dialogActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.setResult(0);
        this.activity.finish();
    }
}
