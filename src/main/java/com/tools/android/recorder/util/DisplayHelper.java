/*
 * Reads the screen density scale factor from an activity's display metrics.
 */
package com.tools.android.recorder.util;

import android.app.Activity;

public final class DisplayHelper {

	public static float getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}
}
