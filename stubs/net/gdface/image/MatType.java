// Stand-in for the maker's net.gdface.image.MatType: pixel formats of an image matrix.
package net.gdface.image;

public enum MatType {
	RGB, BGR, RGBA, NV21
}
