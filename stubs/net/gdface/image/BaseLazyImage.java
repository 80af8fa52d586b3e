// Stand-in for the maker's net.gdface.image.BaseLazyImage: an image read only when its pixels are needed.
package net.gdface.image;

public abstract class BaseLazyImage {
	protected int width;
	protected int height;

	public static LazyImageFactory getLazyImageFactory() {
		return LazyImage::create;
	}

	/** the pixels in the given format, rows without padding */
	public abstract byte[] getMatrixData(MatType type) throws ImageErrorException;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
