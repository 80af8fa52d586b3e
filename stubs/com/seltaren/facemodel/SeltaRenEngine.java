// Stand-in for the vendor's native face engine, a JNI library that can't be had here: plain Java
// static methods with the signatures that the bridge calls, 0 for success, else an SdkStatus code
// (2 bad arguments, 15 buffer too small, 35 licence refused). A face is a 4-connected region of
// grey >= 128; every answer is computed from the input. ZYInitFace is the licence check: this
// stand-in can't verify a licence, so it refuses every code.
package com.seltaren.facemodel;

import android.content.Context;
import android.provider.Settings;

import gu.jimgutil.MatrixUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.sylaren.zyfsdk.NativeFaceInfo.FieldIndex;

public class SeltaRenEngine {
	private static final int ZY_OK = 0;
	private static final int ZY_E_INVALIDARG = 2;
	private static final int ZY_E_NOT_ENOUGH_MEMORY = 15;
	private static final int ZY_E_KEY_CHANGED = 35;
	/** ints in one face record */
	private static final int RECORD_SIZE = 228;
	private static final int FEATURE_SIZE = 2056;
	/** the feature samples the face on a grid of this many columns */
	private static final int GRID_COLUMNS = 46;
	private static final int BRIGHT = 128;
	private static final int LEFT = FieldIndex.FRECT_LEFT.ordinal();
	private static final int RIGHT = FieldIndex.FRECT_RIGHT.ordinal();
	private static final int TOP = FieldIndex.FRECT_TOP.ordinal();
	private static final int BOTTOM = FieldIndex.FRECT_BOTTOM.ordinal();
	/** min face size of each handle array */
	private static final Map<long[], Integer> minFaceSizes = Collections.synchronizedMap(new WeakHashMap<long[], Integer>());

	public static int ZYInitFace(long[] pHandle, byte[] keyCode, Context context) {
		return ZY_E_KEY_CHANGED;
	}

	public static int ZYReleaseFace(long[] pHandle) {
		minFaceSizes.remove(pHandle);
		return ZY_OK;
	}

	/** SHA-256 of the key, the package name and ANDROID_ID */
	public static int ZYGetKeyCode(byte[] buf, int[] len, String key, Context context) {
		if (null == key || key.isEmpty() || null == buf || null == len || len.length < 1 || null == context) {
			return ZY_E_INVALIDARG;
		}
		String device = key + '\n' + context.getPackageName() + '\n'
				+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		if (len[0] < digest.length || buf.length < digest.length) {
			return ZY_E_NOT_ENOUGH_MEMORY;
		}
		System.arraycopy(digest, 0, buf, 0, digest.length);
		len[0] = digest.length;
		return ZY_OK;
	}

	public static int ZYSetPortrait(long[] pHandle, int portrait) {
		return null == pHandle ? ZY_E_INVALIDARG : ZY_OK;
	}

	public static int ZYSetThreadNum(long[] pHandle, int threadNum) {
		return null == pHandle || threadNum < 1 ? ZY_E_INVALIDARG : ZY_OK;
	}

	public static int ZYSetMinFace(long[] pHandle, int minFaceSize) {
		if (null == pHandle || minFaceSize < 1) {
			return ZY_E_INVALIDARG;
		}
		minFaceSizes.put(pHandle, minFaceSize);
		return ZY_OK;
	}

	public static int ZYDetectMultiFaceByRGB(long[] pHandle, byte[] gray, byte[] rgb, int width, int height,
			int[] pFacePos, int[] pnDetectFaceNum) {
		return detect(pHandle, gray, width, height, pFacePos, pnDetectFaceNum);
	}

	/** the Y plane at the start of NV21 is the grey image */
	public static int ZYDetectMultiFaceAndEyeEx(long[] pHandle, byte[] nv21, int width, int height,
			int[] pFacePos, int[] pnDetectFaceNum) {
		return detect(pHandle, nv21, width, height, pFacePos, pnDetectFaceNum);
	}

	/** boxes of the bright regions, up to the capacity in pnDetectFaceNum[0], which gets the count */
	private static int detect(long[] pHandle, byte[] gray, int width, int height, int[] pFacePos, int[] pnDetectFaceNum) {
		if (null == pHandle || !isImage(gray, width, height, 1) || null == pFacePos || null == pnDetectFaceNum
				|| pnDetectFaceNum.length < 1) {
			return ZY_E_INVALIDARG;
		}
		int capacity = Math.min(pnDetectFaceNum[0], pFacePos.length / RECORD_SIZE);
		Integer minFace = minFaceSizes.get(pHandle);
		int minFaceSize = null == minFace ? 60 : minFace;
		boolean[] seen = new boolean[width * height];
		int[] stack = new int[width * height];
		int found = 0;
		for (int start = 0; start < width * height && found < capacity; ++start) {
			if (seen[start] || (gray[start] & 0xff) < BRIGHT) {
				continue;
			}
			int left = width, right = 0, top = height, bottom = 0;
			int size = 0;
			seen[start] = true;
			stack[size++] = start;
			while (size > 0) {
				int p = stack[--size], x = p % width, y = p / width;
				left = Math.min(left, x);
				right = Math.max(right, x + 1);
				top = Math.min(top, y);
				bottom = Math.max(bottom, y + 1);
				if (x > 0) {
					size = push(gray, seen, stack, size, p - 1);
				}
				if (x < width - 1) {
					size = push(gray, seen, stack, size, p + 1);
				}
				if (y > 0) {
					size = push(gray, seen, stack, size, p - width);
				}
				if (y < height - 1) {
					size = push(gray, seen, stack, size, p + width);
				}
			}
			if (right - left < minFaceSize || bottom - top < minFaceSize) {
				continue;
			}
			int offset = found++ * RECORD_SIZE;
			Arrays.fill(pFacePos, offset, offset + RECORD_SIZE, 0);
			pFacePos[offset + LEFT] = left;
			pFacePos[offset + RIGHT] = right;
			pFacePos[offset + TOP] = top;
			pFacePos[offset + BOTTOM] = bottom;
		}
		pnDetectFaceNum[0] = found;
		return ZY_OK;
	}

	private static int push(byte[] gray, boolean[] seen, int[] stack, int size, int p) {
		if (!seen[p] && (gray[p] & 0xff) >= BRIGHT) {
			seen[p] = true;
			stack[size++] = p;
		}
		return size;
	}

	/** eyes at a quarter and three quarters of the width, a third of the height down */
	public static int ZYGetEyes(long[] pHandle, int[] pFacePos, int[] pEyePos) {
		if (!isFace(pFacePos, Integer.MAX_VALUE, Integer.MAX_VALUE) || null == pEyePos || pEyePos.length < 4) {
			return ZY_E_INVALIDARG;
		}
		int w = pFacePos[RIGHT] - pFacePos[LEFT], h = pFacePos[BOTTOM] - pFacePos[TOP];
		pEyePos[0] = pFacePos[LEFT] + w / 4;
		pEyePos[1] = pFacePos[TOP] + h / 3;
		pEyePos[2] = pFacePos[LEFT] + 3 * w / 4;
		pEyePos[3] = pFacePos[TOP] + h / 3;
		return ZY_OK;
	}

	/**
	 * pose: [0] pitch, [2] yaw, the offset of the box's grey-weighted centroid from its centre in
	 * percent of half the box; [1] roll 0
	 */
	public static int ZYJudgeFaceQuality(long[] pHandle, byte[] gray, int width, int height, int[] pFacePos,
			int[] pnFaceScore, float[] pfFacePose) {
		if (!isImage(gray, width, height, 1) || !isFace(pFacePos, width, height) || null == pfFacePose
				|| pfFacePose.length < 3) {
			return ZY_E_INVALIDARG;
		}
		double sum = 0, sumX = 0, sumY = 0;
		for (int y = pFacePos[TOP]; y < pFacePos[BOTTOM]; ++y) {
			for (int x = pFacePos[LEFT]; x < pFacePos[RIGHT]; ++x) {
				int g = gray[y * width + x] & 0xff;
				sum += g;
				sumX += g * (x + 0.5);
				sumY += g * (y + 0.5);
			}
		}
		double halfWidth = (pFacePos[RIGHT] - pFacePos[LEFT]) / 2.0, halfHeight = (pFacePos[BOTTOM] - pFacePos[TOP]) / 2.0;
		double centreX = pFacePos[LEFT] + halfWidth, centreY = pFacePos[TOP] + halfHeight;
		pfFacePose[0] = sum == 0 ? 0 : (float) ((sumY / sum - centreY) / halfHeight * 100);
		pfFacePose[1] = 0;
		pfFacePose[2] = sum == 0 ? 0 : (float) ((sumX / sum - centreX) / halfWidth * 100);
		return ZY_OK;
	}

	public static int ZYGetFeatureSize(long[] pHandle, int[] size) {
		if (null == size || size.length < 1) {
			return ZY_E_INVALIDARG;
		}
		size[0] = FEATURE_SIZE;
		return ZY_OK;
	}

	/** the box's grey, sampled at the centres of a grid's cells */
	public static int ZYGetFaceFeatureEx(long[] pHandle, byte[] rgb, int width, int height, int[] pFacePos,
			byte[] feature) {
		if (!isImage(rgb, width, height, 3) || !isFace(pFacePos, width, height) || null == feature) {
			return ZY_E_INVALIDARG;
		}
		if (feature.length < FEATURE_SIZE) {
			return ZY_E_NOT_ENOUGH_MEMORY;
		}
		byte[] gray = MatrixUtils.RGB2GRAY(rgb, width, height, width * 3);
		int w = pFacePos[RIGHT] - pFacePos[LEFT], h = pFacePos[BOTTOM] - pFacePos[TOP];
		int rows = (FEATURE_SIZE + GRID_COLUMNS - 1) / GRID_COLUMNS;
		for (int k = 0; k < FEATURE_SIZE; ++k) {
			int x = pFacePos[LEFT] + (2 * (k % GRID_COLUMNS) + 1) * w / (2 * GRID_COLUMNS);
			int y = pFacePos[TOP] + (2 * (k / GRID_COLUMNS) + 1) * h / (2 * rows);
			feature[k] = gray[y * width + x];
		}
		return ZY_OK;
	}

	/** 1 - mean |a - b| / 255 */
	public static int ZYCompareFaceFeatureMix(long[] pHandle, byte[] feature1, byte[] feature2, float[] similarity) {
		if (null == feature1 || null == feature2 || feature1.length != feature2.length || feature1.length == 0
				|| null == similarity || similarity.length < 1) {
			return ZY_E_INVALIDARG;
		}
		long diff = 0;
		for (int i = 0; i < feature1.length; ++i) {
			diff += Math.abs((feature1[i] & 0xff) - (feature2[i] & 0xff));
		}
		similarity[0] = 1f - (float) diff / feature1.length / 255f;
		return ZY_OK;
	}

	/** masked when the lower half of the box is darker than 3/4 of the upper; scores: both means */
	public static int ZYJudgeMask(long[] pHandle, byte[] rgb, int width, int height, int[] pFacePos, int[] pnRst,
			float[] pfScore) {
		if (!isImage(rgb, width, height, 3) || !isFace(pFacePos, width, height) || null == pnRst || pnRst.length < 1
				|| null == pfScore || pfScore.length < 2) {
			return ZY_E_INVALIDARG;
		}
		byte[] gray = MatrixUtils.RGB2GRAY(rgb, width, height, width * 3);
		int middle = (pFacePos[TOP] + pFacePos[BOTTOM]) / 2;
		float upper = mean(gray, width, pFacePos[LEFT], pFacePos[RIGHT], pFacePos[TOP], middle);
		float lower = mean(gray, width, pFacePos[LEFT], pFacePos[RIGHT], middle, pFacePos[BOTTOM]);
		pnRst[0] = lower < upper * 3 / 4 ? 1 : 0;
		pfScore[0] = upper;
		pfScore[1] = lower;
		return ZY_OK;
	}

	private static float mean(byte[] gray, int width, int left, int right, int top, int bottom) {
		long sum = 0;
		for (int y = top; y < bottom; ++y) {
			for (int x = left; x < right; ++x) {
				sum += gray[y * width + x] & 0xff;
			}
		}
		return (float) sum / Math.max(1, (right - left) * (bottom - top));
	}

	public static int ZYNV21TORGB(int width, int height, byte[] nv21, byte[] rgb) {
		if (null == rgb || !isImage(nv21, width, height, 1)) {
			return ZY_E_INVALIDARG;
		}
		byte[] out;
		try {
			out = MatrixUtils.NV212RGB(nv21, width, height);
		} catch (IllegalArgumentException e) {
			return ZY_E_INVALIDARG;
		}
		if (rgb.length < out.length) {
			return ZY_E_NOT_ENOUGH_MEMORY;
		}
		System.arraycopy(out, 0, rgb, 0, out.length);
		return ZY_OK;
	}

	private static boolean isImage(byte[] matrix, int width, int height, int pixelSize) {
		return null != matrix && width > 0 && height > 0 && matrix.length >= (long) width * height * pixelSize;
	}

	/** a record whose box is not empty and lies in a width x height image */
	private static boolean isFace(int[] pFacePos, int width, int height) {
		return null != pFacePos && pFacePos.length >= RECORD_SIZE && pFacePos[LEFT] >= 0 && pFacePos[TOP] >= 0
				&& pFacePos[LEFT] < pFacePos[RIGHT] && pFacePos[TOP] < pFacePos[BOTTOM]
				&& pFacePos[RIGHT] <= width && pFacePos[BOTTOM] <= height;
	}
}
