package com.du.NissanGaugeLite;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Needle view of the main screen, drawn as tempread draws its needle.
 */
public class InstFuelEco extends tempread {
    public InstFuelEco(Context context, AttributeSet att) {
        super(context, att);
    }
}
