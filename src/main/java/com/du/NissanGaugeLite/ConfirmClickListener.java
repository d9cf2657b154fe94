/*
 * Click handler that finishes the dialog activity with RESULT_OK, reporting a confirmation back to
 * whatever started it for a result.
 */
package com.du.NissanGaugeLite;

import android.app.Activity;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final dialogactivity activity;

    ConfirmClickListener(dialogactivity dialogActivity) {
        this.activity = dialogActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}
