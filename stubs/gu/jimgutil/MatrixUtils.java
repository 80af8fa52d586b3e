// Stand-in for the maker's gu.jimgutil.MatrixUtils: pixel format conversions in pure Java.
// Inputs are rows of 'stride' bytes; outputs are packed, without padding.
package gu.jimgutil;

public class MatrixUtils {
	private static void checkSize(byte[] src, int width, int height, int stride, int pixelSize) {
		if (null == src || width <= 0 || height <= 0 || stride < width * pixelSize
				|| src.length < stride * (height - 1) + width * pixelSize) {
			throw new IllegalArgumentException("INVALID matrix size");
		}
	}

	public static byte[] RGB2BGR(byte[] rgb, int width, int height, int stride) {
		checkSize(rgb, width, height, stride, 3);
		byte[] out = new byte[width * height * 3];
		for (int y = 0, o = 0; y < height; ++y) {
			for (int x = 0, i = y * stride; x < width; ++x, i += 3, o += 3) {
				out[o] = rgb[i + 2];
				out[o + 1] = rgb[i + 1];
				out[o + 2] = rgb[i];
			}
		}
		return out;
	}

	public static byte[] RGBA2RGB(byte[] rgba, int width, int height, int stride) {
		checkSize(rgba, width, height, stride, 4);
		byte[] out = new byte[width * height * 3];
		for (int y = 0, o = 0; y < height; ++y) {
			for (int x = 0, i = y * stride; x < width; ++x, i += 4, o += 3) {
				System.arraycopy(rgba, i, out, o, 3);
			}
		}
		return out;
	}

	/** luma of ITU-R BT.601: 0.299 R + 0.587 G + 0.114 B */
	public static byte[] RGB2GRAY(byte[] rgb, int width, int height, int stride) {
		checkSize(rgb, width, height, stride, 3);
		byte[] out = new byte[width * height];
		for (int y = 0, o = 0; y < height; ++y) {
			for (int x = 0, i = y * stride; x < width; ++x, i += 3) {
				out[o++] = (byte) ((77 * (rgb[i] & 0xff) + 150 * (rgb[i + 1] & 0xff) + 29 * (rgb[i + 2] & 0xff)) >> 8);
			}
		}
		return out;
	}

	/** NV21: a Y plane, then V,U pairs for each 2x2 block; ITU-R BT.601 video range */
	public static byte[] NV212RGB(byte[] nv21, int width, int height) {
		if (null == nv21 || width <= 0 || height <= 0
				|| nv21.length < width * height + ((width + 1) / 2) * ((height + 1) / 2) * 2) {
			throw new IllegalArgumentException("INVALID NV21 size");
		}
		int chromaStride = ((width + 1) / 2) * 2;
		byte[] out = new byte[width * height * 3];
		for (int y = 0, o = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x, o += 3) {
				int uv = width * height + (y / 2) * chromaStride + (x / 2) * 2;
				int c = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 298;
				int e = (nv21[uv] & 0xff) - 128;
				int d = (nv21[uv + 1] & 0xff) - 128;
				out[o] = clip((c + 409 * e + 128) >> 8);
				out[o + 1] = clip((c - 100 * d - 208 * e + 128) >> 8);
				out[o + 2] = clip((c + 516 * d + 128) >> 8);
			}
		}
		return out;
	}

	private static byte clip(int v) {
		return (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
	}
}
