// Stand-in for the maker's net.gdface.image.ImageErrorException: an image that can't be read.
package net.gdface.image;

public class ImageErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImageErrorException(String message) {
		super(message);
	}
}
