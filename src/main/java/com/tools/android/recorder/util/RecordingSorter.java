/*
 * Sorts a list of recordings in place by timestamp, name or duration, ascending or, when reverse
 * is set, descending. Each method builds a comparator and hands it to Collections.sort, wrapping
 * it in Collections.reverseOrder for the reverse case. Null or empty lists are returned untouched.
 */
package com.tools.android.recorder.util;

import com.tools.android.recorder.model.Recording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class RecordingSorter {
    
    /**
     * Collections.sort is stable, so recordings with equal timestamps keep their earlier relative
     * order.
     */
    public static void sortByDate(ArrayList<Recording> recordings, boolean reverse) {
        if (recordings == null || recordings.isEmpty()) {
            return;
        }
        
        Comparator<Recording> c = new Comparator<Recording>() {
            @Override
            public final int compare(Recording v1, Recording v2) {
                // Long.compare gives the order directly, with no risk of the overflow that
                // subtracting two timestamps could cause.
                return Long.compare(v1.timestamp, v2.timestamp);
            }
        };
        
        if (reverse) {
            Collections.sort(recordings, Collections.reverseOrder(c));
        }
        else {
            Collections.sort(recordings, c);
        }
    }

    public static void sortByName(ArrayList<Recording> recordings, boolean reverse) {
        if (recordings == null || recordings.isEmpty()) {
            return;
        }

        Comparator<Recording> c = new Comparator<Recording>() {
            @Override
            public final int compare(Recording v1, Recording v2) {
                // Plain case-sensitive String order, so uppercase names sort before lowercase
                // ones; a null name throws NullPointerException.
                return v1.name.compareTo(v2.name);
            }
        };

        if (reverse) {
            Collections.sort(recordings, Collections.reverseOrder(c));
        }
        else {
            Collections.sort(recordings, c);
        }
    }

    public static void sortByDuration(ArrayList<Recording> recordings, boolean reverse) {
        if (recordings == null || recordings.isEmpty()) {
            return;
        }

        Comparator<Recording> c = new Comparator<Recording>() {
            @Override
            public final int compare(Recording v1, Recording v2) {
                // Dropping the colons turns "01:02:03" into 10203 and "00:59:59" into 5959, so
                // zero-padded durations compare numerically in time order.
                long du1 = Long.valueOf(v1.duration.replaceAll(":", ""));
                long du2 = Long.valueOf(v2.duration.replaceAll(":", ""));
                return Long.compare(du1, du2);
            }
        };

        if (reverse) {
            Collections.sort(recordings, Collections.reverseOrder(c));
        }
        else {
            Collections.sort(recordings, c);
        }
    }
}
