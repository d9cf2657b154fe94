/*
 * Click handler that finishes the dialog activity with RESULT_OK; its behaviour is identical to
 * ConfirmClickListener's.
 */
package com.du.NissanGaugeLite;

import android.app.Activity;
import android.view.View;

class OkClickListener implements View.OnClickListener {
    final dialogactivity activity;

    OkClickListener(dialogactivity dialogActivity) {
        this.activity = dialogActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
    }
}
