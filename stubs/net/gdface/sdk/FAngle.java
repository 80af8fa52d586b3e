// Stand-in for the maker's net.gdface.sdk.FAngle: a face's pose.
package net.gdface.sdk;

public class FAngle {
	private final int yaw;
	private final int pitch;
	private final int roll;
	private final float confidence;

	public FAngle(int yaw, int pitch, int roll, float confidence) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
		this.confidence = confidence;
	}

	public int getYaw() {
		return yaw;
	}

	public int getPitch() {
		return pitch;
	}
}
