/*
 * Holds one recording's timestamp, file path, size, name and duration text.
 */
package com.tools.android.recorder.model;

public final class Recording {
	public long timestamp;
	public String path;
	public String size;
	public String name;
	public String duration;
}
