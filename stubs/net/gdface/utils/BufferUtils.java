// Stand-in for the maker's net.gdface.utils.BufferUtils: int[] and byte[] views of the same data.
package net.gdface.utils;

import java.nio.ByteBuffer;

public class BufferUtils {
	public static byte[] asByteArray(int[] src) {
		ByteBuffer buffer = ByteBuffer.allocate(src.length * 4);
		buffer.asIntBuffer().put(src);
		return buffer.array();
	}

	/** trailing bytes short of a whole int are dropped */
	public static int[] asIntArray(byte[] src) {
		int[] out = new int[src.length / 4];
		ByteBuffer.wrap(src).asIntBuffer().get(out);
		return out;
	}
}
