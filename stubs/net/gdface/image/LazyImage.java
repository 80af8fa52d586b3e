// Stand-in for the maker's net.gdface.image.LazyImage on Android: a Bitmap whose pixels are read on open().
package net.gdface.image;

import android.graphics.Bitmap;

public class LazyImage extends BaseLazyImage {
	private final Bitmap bitmap;
	private byte[] rgb;

	private LazyImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static LazyImage create(Bitmap bitmap) {
		return new LazyImage(bitmap);
	}

	/** reads the Bitmap's pixels as RGB */
	public LazyImage open() throws ImageErrorException {
		if (null == rgb) {
			if (null == bitmap || bitmap.isRecycled()) {
				throw new ImageErrorException("no bitmap to read");
			}
			width = bitmap.getWidth();
			height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			byte[] out = new byte[pixels.length * 3];
			for (int i = 0, o = 0; i < pixels.length; ++i, o += 3) {
				out[o] = (byte) (pixels[i] >> 16);
				out[o + 1] = (byte) (pixels[i] >> 8);
				out[o + 2] = (byte) pixels[i];
			}
			rgb = out;
		}
		return this;
	}

	@Override
	public byte[] getMatrixData(MatType type) throws ImageErrorException {
		if (MatType.RGB != type) {
			throw new ImageErrorException("UNSUPPORTED matrix type " + type);
		}
		return open().rgb;
	}
}
