/*
 * Converts a pixel size to scaled pixels by dividing by the display's scaledDensity; for example,
 * 42 px at 3.0 gives 14.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.content.Context;

public class CommonUtils {

    public static float pixelsToSp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }
}
