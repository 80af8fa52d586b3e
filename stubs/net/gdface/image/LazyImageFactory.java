// Stand-in for the maker's net.gdface.image.LazyImageFactory: makes a lazy image of a Bitmap.
package net.gdface.image;

import android.graphics.Bitmap;

public interface LazyImageFactory {
	BaseLazyImage create(Bitmap image);
}
