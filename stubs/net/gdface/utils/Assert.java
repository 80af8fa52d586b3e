// Stand-in for the maker's net.gdface.utils.Assert: argument checks that throw IllegalArgumentException.
package net.gdface.utils;

public class Assert {
	public static void notNull(Object obj, String name) {
		if (null == obj) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}

	public static void isTrue(boolean cond, String expression, String message) {
		if (!cond) {
			throw new IllegalArgumentException(message + ": " + expression);
		}
	}
}
