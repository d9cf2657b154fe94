package com.du.NissanGaugeLite;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Needle view of the main screen, drawn as tempread draws its needle.
 */
public class FuelMeter extends tempread {
    public FuelMeter(Context context, AttributeSet att) {
        super(context, att);
    }
}
