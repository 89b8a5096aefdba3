// Stand-in for Google Play services' DetectedActivity (play-services-location): an activity type with the confidence
// (0-100) that the user is doing it.
package com.google.android.gms.location;

public class DetectedActivity {
	public static final int IN_VEHICLE = 0;

	private final int type;
	private final int confidence;

	public DetectedActivity(int type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	public int getType() {
		return type;
	}

	public int getConfidence() {
		return confidence;
	}

	@Override
	public String toString() {
		return "DetectedActivity [type=" + type + ", confidence=" + confidence + "]";
	}
}
