// Stand-in for the maker's net.gdface.license.RegisterException: a licence registration that failed.
package net.gdface.license;

public class RegisterException extends Exception {
	private static final long serialVersionUID = 1L;

	public RegisterException(RegStatus status) {
		super(status.name());
	}

	public RegisterException(Throwable cause) {
		super(cause);
	}
}
