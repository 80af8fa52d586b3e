/*
 * Checked exception for failed initialisation; its message is a status's name and text, or plain
 * text.
 */
package net.sylaren.zyfsdk;

/**
 * SDK初始化异常
 */
public class SdkInitException extends Exception {
	private static final long serialVersionUID = 1L;

	public SdkInitException(SdkStatus status) {
		super(status.name() + ": " + status.msg);
	}

	public SdkInitException(String message) {
		super(message);
	}
}
