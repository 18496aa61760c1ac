package com.tools.android.recorder.util;

import android.content.Context;

import java.io.File;

public final class FileUtils {

	/**
	 * The VoiceRecorder folder that holds the saved recordings, ending in a separator.
	 */
	public static String getRecordingPath() {
		return Config.recordingDirectory;
	}

	/**
	 * The folder for the segments of the recording in progress, ".../VoiceRecorder/temp/". It ends
	 * in a separator, since RecordingService appends file names to it directly.
	 */
	public static String getTempDirectory() {
		return getRecordingPath() + "temp/";
	}

	public static void createRecordingDirectory(Context context) {
		new File(getRecordingPath()).mkdirs();
	}
}
