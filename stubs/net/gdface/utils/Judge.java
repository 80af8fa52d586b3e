// Stand-in for the maker's net.gdface.utils.Judge.
package net.gdface.utils;

public class Judge {
	/** true for null or a string of length 0 */
	public static boolean isEmpty(String str) {
		return null == str || str.isEmpty();
	}
}
