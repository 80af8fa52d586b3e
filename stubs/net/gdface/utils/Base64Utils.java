// Stand-in for the maker's net.gdface.utils.Base64Utils, handing on to java.util.Base64.
package net.gdface.utils;

import java.util.Base64;

public class Base64Utils {
	public static byte[] encode(byte[] src) {
		return Base64.getEncoder().encode(src);
	}

	/** line breaks, such as the one Android's Base64.DEFAULT appends, are skipped */
	public static byte[] decode(String src) {
		return Base64.getMimeDecoder().decode(src);
	}
}
