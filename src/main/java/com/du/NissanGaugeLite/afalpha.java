package com.du.NissanGaugeLite;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Needle view of the main screen, drawn as tempread draws its needle.
 */
public class afalpha extends tempread {
    public afalpha(Context context, AttributeSet att) {
        super(context, att);
    }
}
