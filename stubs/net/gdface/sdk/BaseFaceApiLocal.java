// Stand-in for the maker's net.gdface.sdk.BaseFaceApiLocal: the base of a local face API, whose
// native* methods a library implements. The concrete members work through them.
package net.gdface.sdk;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.gdface.image.BaseLazyImage;
import net.gdface.image.ImageErrorException;
import net.gdface.image.MatType;
import net.gdface.utils.ShareLock;

public abstract class BaseFaceApiLocal {
	/** the library's limits and facts, such as FEATURE_SIZE */
	protected final Map<String, String> capacity = new HashMap<>();
	/** when set, at most its number of native calls of this base run at once */
	protected static ShareLock concurrentLock;

	public Map<String, String> getCapacity() {
		return capacity;
	}

	private static <T> T locked(Supplier<T> call) {
		ShareLock lock = concurrentLock;
		if (null == lock) {
			return call.get();
		}
		lock.lock();
		try {
			return call.get();
		} finally {
			lock.unlock();
		}
	}

	private byte[] nativeMatrix(BaseLazyImage image) {
		try {
			return image.getMatrixData(getNativeMatrixType());
		} catch (ImageErrorException e) {
			throw new RuntimeException(e);
		}
	}

	/** sets the face's code from its feature and returns the face */
	public CodeInfo getCodeInfo(BaseLazyImage image, CodeInfo face) {
		byte[] matrix = nativeMatrix(image);
		face.setCode(locked(() -> nativeGetFaceFeature(matrix, image.getWidth(), image.getHeight(), face)));
		return face;
	}

	/** codes for the first faceNum faces, for all when faceNum is 0 or less */
	public List<CodeInfo> getCodeInfo(BaseLazyImage image, int faceNum, List<CodeInfo> faces)
			throws NotFaceDetectedException {
		if (null == faces || faces.size() < faceNum) {
			throw new NotFaceDetectedException(faceNum + " faces asked, " + (null == faces ? 0 : faces.size()) + " given");
		}
		List<CodeInfo> out = new ArrayList<>();
		for (CodeInfo face : faces.subList(0, faceNum > 0 ? faceNum : faces.size())) {
			out.add(getCodeInfo(image, face));
		}
		return out;
	}

	public CodeInfo[] detectAndGetCodeInfo(BaseLazyImage image, int faceNum) throws NotFaceDetectedException {
		byte[] matrix = nativeMatrix(image);
		List<CodeInfo> faces = new ArrayList<>();
		locked(() -> {
			nativeDetectFace(matrix, image.getWidth(), image.getHeight(), faces);
			return null;
		});
		return getCodeInfo(image, faceNum, faces).toArray(new CodeInfo[0]);
	}

	public double compareCode(byte[] code1, byte[] code2) {
		return locked(() -> nativeCompareCode(code1, code2));
	}

	/** detects the faces of a matrix of any type that toNativeMatrix takes */
	public List<CodeInfo> detectFace(MatType matType, byte[] matrix, int width, int height) {
		byte[] nativeMatrix = toNativeMatrix(matType, matrix, width, height);
		List<CodeInfo> faces = new ArrayList<>();
		locked(() -> {
			nativeDetectFace(nativeMatrix, width, height, faces);
			return null;
		});
		return faces;
	}

	protected abstract MatType getNativeMatrixType();

	protected abstract byte[] toNativeMatrix(MatType matType, byte[] matData, int width, int height);

	protected abstract double nativeCompareCode(byte[] code1, byte[] code2);

	public abstract void nativeDetectFace(byte[] imgMatrix, int width, int height, List<CodeInfo> faceInfo);

	public abstract void nativeDetectFace(byte[] imgMatrix, int width, int height, List<CodeInfo> faceInfo, int detectMod);

	public abstract byte[] nativeGetFaceFeature(byte[] imgMatrix, int width, int height, CodeInfo faceInfo);

	public abstract CodeInfo nativeDetectMaxFace(byte[] imgMatrix, int width, int height, int portrait);

	public abstract CodeInfo detectMaxFace(Bitmap bitmap, int portrait);

	public abstract List<CodeInfo> detectFace(Bitmap bitmap, int portrait);

	public abstract List<CodeInfo> getCodeInfo(Bitmap bitmap, int faceNum, List<CodeInfo> facePos)
			throws NotFaceDetectedException;

	public abstract CodeInfo getCodeInfo(Bitmap bitmap, CodeInfo facePos);

	public abstract CodeInfo[] detectAndGetCodeInfo(Bitmap bitmap, int faceNum) throws NotFaceDetectedException;

	public abstract Boolean nativeWearMask(byte[] rgb, int width, int height, CodeInfo faceInfo);

	public abstract void nativeNv21DetectFace(byte[] nv21, int width, int height, List<CodeInfo> faceInfo);

	public abstract byte[] nativeNv21GetFaceFeature(byte[] nv21, int width, int height, CodeInfo faceInfo);

	public abstract CodeInfo[] nativeNv21DetectAndGetFeatures(byte[] nv21, int width, int height);

	public abstract Boolean nativeNv21WearMask(byte[] nv21, int width, int height, CodeInfo faceInfo);
}
