/*
 * Click handler that ends the dialog activity with RESULT_CANCELED, so whatever started it for a
 * result sees the dialog as dismissed.
 */
package com.du.NissanGaugeLite;

import android.app.Activity;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final dialogactivity activity;

    CancelClickListener(dialogactivity dialogActivity) {
        this.activity = dialogActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }
}
