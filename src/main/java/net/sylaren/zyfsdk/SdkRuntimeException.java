/*
 * Unchecked exception for a failed call; its message is the status name, then its text.
 */
package net.sylaren.zyfsdk;

/**
 * SDK调用异常
 */
public class SdkRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SdkRuntimeException(SdkStatus status) {
		super(status.name() + ": " + status.msg);
	}
}
