/*
 * Shared settings: a display density value, three audio quality presets held as parallel arrays
 * indexed 0 (low) to 2 (high), and the recordings folder under external storage.
 */
package com.tools.android.recorder.util;

import android.os.Environment;

public final class Config {

	public static float density = 1.0f;

	public static final String[] qualityNames = new String[]{"LOW 64kbps, 44.1kHz", "MID 128kbps, 44.1kHz", "HIGH 256kbps, 48kHz"};
	public static final int[] sampleRates = new int[]{44100, 44100, 48000};
	public static final int[] bitDepths = new int[]{8, 16, 24};

	public static final String recordingDirectory = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder/");
}
