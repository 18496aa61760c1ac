/*
 * Turns a duration into zero-padded hh:mm:ss text; one method takes milliseconds, the other takes
 * seconds and offers an optional mm:ss form.
 */
package com.tools.android.recorder.util;

public final class TimeFormatter {

	public static String formatDuration(long duration) {
        // Takes milliseconds: 3723000 gives 1 hour, 2 minutes and 3 seconds, so "01:02:03"; hours
        // wrap at 24.
        int sec = (int) (duration / 1000L) % 60;
        int min = (int) (duration / 60000L % 60L);
        int hour = (int) (duration / 3600000L % 24L);

        String result = "";
        if (hour < 10) {
            result += ("0" + hour);
        }
        else {
            result += hour;
        }

        result += ":";

        if (min < 10) {
            result += ("0" + min);
        }
        else {
            result += min;
        }

        result += ":";

        if (sec < 10) {
            result += ("0" + sec);
        }
        else {
            result += sec;
        }

        return result;
    }    
	
	public static String formatDurationPattern(long duration, String pattern) {
        int sec = (int) duration % 60;
        int min = (int) (duration / 60 % 60);
        int hour = (int) (duration / 3600 % 24);

        String h = hour < 10 ? "0" + hour : String.valueOf(hour);
        String m = min < 10 ? "0" + min : String.valueOf(min);
        String s = sec < 10 ? "0" + sec : String.valueOf(sec);

		// Takes seconds: 125 returns "02:05" for pattern "mm:ss" and "00:02:05" otherwise; the
		// short form needs zero hours and exactly that pattern.
		if (hour <= 0 && pattern.equals("mm:ss")) {
			return m + ":" + s;
		}

		return h + ":" + m + ":" + s;
	}
}
