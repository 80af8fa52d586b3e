// Stand-in for the maker's net.gdface.sdk.NotFaceDetectedException: fewer faces than asked for.
package net.gdface.sdk;

public class NotFaceDetectedException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotFaceDetectedException(String message) {
		super(message);
	}
}
