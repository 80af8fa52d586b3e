/*
 * Tests the face API against the engine on synthetic images: a dark 200x160 frame, given as
 * bitmap, packed RGB or NV21, with bright rectangles as faces. A Robolectric shadow replaces the
 * engine's init so that it reports success. Helpers build the images, and a detect shortcut runs
 * native detection on packed RGB. The tests cover detection, the largest face, features,
 * comparison, mask judging, min face size, input layouts, feature search and rebuilding native
 * data from a plain CodeInfo. tearDown restores the runtime parameters that a test may change.
 */
package net.sylaren.zyfsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import com.seltaren.facemodel.SeltaRenEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.gdface.image.MatType;
import net.gdface.sdk.CodeInfo;
import net.gdface.sdk.FRect;
import net.gdface.sdk.NotFaceDetectedException;
import net.sylaren.zyfsdk.ZyfAndroidArmBridge.RuntimeParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The face jobs, behind the licence check: this class alone lets the engine accept the test licence.
 * Images are dark with bright rectangles {left, top, right, bottom, grey} as faces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FaceApiTest.ShadowSeltaRenEngine.class, instrumentedPackages = "com.seltaren.facemodel")
public class FaceApiTest {
	/**
	 * The engine's init, its licence check, returns 0, the success code, for every handle and key.
	 */
	@Implements(SeltaRenEngine.class)
	public static class ShadowSeltaRenEngine {
		@Implementation
		protected static int ZYInitFace(long[] pHandle, byte[] keyCode, Context context) {
			return 0;
		}
	}

	/**
	 * SMALL is 70x70 and LARGE 90x110, both at grey 255, so both clear the default min face size
	 * of 60.
	 */
	private static final int W = 200, H = 160;
	private static final int[] SMALL = { 10, 10, 80, 80, 255 };
	private static final int[] LARGE = { 100, 30, 190, 140, 255 };
	/**
	 * Parameters set on this instance outlive a test, which is why tearDown resets them.
	 */
	private final FaceApiZyfAndroid api = FaceApiZyfAndroid.getInstance();

	@Before
	public void setUp() {
		// Each test needs the Android context in place before its first engine call.
		SdkRuntime.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Drops any local override and puts the global min face size back to 60, the value
		// minFaceSizeGlobalAndLocal changes.
		api.removeLocalRunTimeParam();
		api.setGlobalRuntimeParam(RuntimeParam.minFaceSize, 60);
	}

	/**
	 * Fills each rectangle's rows with its grey in all three channels, from left inclusive to
	 * right exclusive, so {10, 10, 80, 80} covers 70x70 pixels; later rectangles overwrite earlier
	 * ones where they overlap.
	 */
	private static byte[] rgb(int[]... rects) {
		byte[] out = new byte[W * H * 3];
		for (int[] r : rects) {
			for (int y = r[1]; y < r[3]; ++y) {
				Arrays.fill(out, (y * W + r[0]) * 3, (y * W + r[2]) * 3, (byte) r[4]);
			}
		}
		return out;
	}

	private static Bitmap bitmap(int[]... rects) {
		byte[] rgb = rgb(rects);
		int[] pixels = new int[W * H];
		for (int i = 0; i < pixels.length; ++i) {
			// Multiplying the grey by 0x010101 copies it into red, green and blue under an opaque
			// alpha; for example, 255 gives 0xffffffff.
			pixels[i] = 0xff000000 | (rgb[i * 3] & 0xff) * 0x010101;
		}
		Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, W, 0, 0, W, H);
		return bitmap;
	}

	/**
	 * NV21 is a full W*H Y plane followed by W*H/2 bytes of interleaved chroma; the grey becomes
	 * Y, and chroma 128 is neutral, so the image carries no colour.
	 */
	private static byte[] nv21(int[]... rects) {
		byte[] rgb = rgb(rects);
		byte[] out = new byte[W * H * 3 / 2];
		for (int i = 0; i < W * H; ++i) {
			out[i] = rgb[i * 3];
		}
		Arrays.fill(out, W * H, out.length, (byte) 128);
		return out;
	}

	/**
	 * FRect holds left, top, width and height, so right and bottom are rebuilt by adding before
	 * comparing with the rectangle's edges.
	 */
	private static void assertRect(int[] expected, CodeInfo face) {
		FRect pos = face.getPos();
		assertArrayEquals(new int[] { expected[0], expected[1], expected[2], expected[3] },
				new int[] { pos.getLeft(), pos.getTop(), pos.getLeft() + pos.getWidth(), pos.getTop() + pos.getHeight() });
	}

	/**
	 * Returns the faces that native detection appended to a fresh list for the packed RGB of the
	 * rectangles.
	 */
	private List<CodeInfo> detect(int[]... rects) {
		List<CodeInfo> faces = new ArrayList<>();
		api.nativeDetectFace(rgb(rects), W, H, faces);
		return faces;
	}

	@Test
	public void detectFaceGivesRectEyesAngleAndNativeData() {
		List<CodeInfo> faces = api.detectFace(bitmap(SMALL, LARGE), 0);
		assertEquals(2, faces.size());
		// Faces come in scan order, row by row: SMALL's top row 10 is reached before LARGE's row
		// 30.
		assertRect(SMALL, faces.get(0));
		assertRect(LARGE, faces.get(1));
		CodeInfo face = faces.get(1);
		// Eyes sit at a quarter and three quarters of the 90-pixel width and a third of the 110
		// height: 100+22=122, 30+36=66 and 100+67=167.
		assertEquals(100 + 90 / 4, face.getEi().getLeftx());
		assertEquals(30 + 110 / 3, face.getEi().getLefty());
		assertEquals(100 + 3 * 90 / 4, face.getEi().getRightx());
		// A uniform box has its centroid at its centre, so yaw is 0.
		assertEquals(0, face.getAngle().getYaw());
		assertEquals(228, ((NativeFaceInfo) face).nativeData.length);
		// 912 is 228 ints at 4 bytes each.
		assertEquals(912, face.getFacialData().length);
		// brighter on its left half: the centroid, and so the yaw, moves left
		CodeInfo turned = detect(SMALL, new int[] { 45, 10, 80, 80, 128 }).get(0);
		assertTrue(turned.getAngle().getYaw() < 0);
		// Every row is split the same way, so the centroid stays at mid-height and pitch is 0.
		assertEquals(0, turned.getAngle().getPitch());
	}

	@Test
	public void detectMaxFaceTakesLargestOrNull() {
		assertRect(LARGE, api.detectMaxFace(bitmap(SMALL, LARGE), 0));
		// An empty frame yields no faces, so the result is null rather than an exception.
		assertNull(api.detectMaxFace(bitmap(), 0));
	}

	@Test
	public void nv21DetectFaceFindsFaces() {
		List<CodeInfo> faces = new ArrayList<>();
		// The Y plane is read as grey, so NV21 finds the same two boxes in the same order.
		api.nativeNv21DetectFace(nv21(SMALL, LARGE), W, H, faces);
		assertEquals(2, faces.size());
		assertRect(LARGE, faces.get(1));
	}

	@Test
	public void featuresOfBitmapAndNv21() throws Exception {
		Bitmap bitmap = bitmap(SMALL, LARGE);
		List<CodeInfo> faces = api.detectFace(bitmap, 0);
		// A feature is 2056 bytes, the size the engine reports.
		assertEquals(2056, api.getCodeInfo(bitmap, faces.get(0)).getCode().length);
		assertEquals(1, api.getCodeInfo(bitmap, 1, faces).size());
		// Asking for 2 detects and codes both faces; the first must match the code from coding
		// faces.get(0) alone.
		CodeInfo[] coded = api.detectAndGetCodeInfo(bitmap, 2);
		assertEquals(2, coded.length);
		assertArrayEquals(faces.get(0).getCode(), coded[0].getCode());
		// The bitmap path and the packed RGB path read the same pixels, so their features agree.
		assertArrayEquals(coded[1].getCode(), api.nativeGetFaceFeature(rgb(SMALL, LARGE), W, H, faces.get(1)));
		byte[] nv21 = nv21(SMALL, LARGE);
		CodeInfo[] nv21Coded = api.nativeNv21DetectAndGetFeatures(nv21, W, H);
		assertEquals(2, nv21Coded.length);
		assertArrayEquals(nv21Coded[1].getCode(), api.nativeNv21GetFaceFeature(nv21, W, H, nv21Coded[1]));
		try {
			// Only 2 faces were found, so asking for 3 must throw NotFaceDetectedException.
			api.getCodeInfo(bitmap, 3, faces);
			fail();
		} catch (NotFaceDetectedException e) {
			// fewer faces than asked
		}
	}

	@Test
	public void compareCodeMatchesTheSameFaceAnywhere() {
		// A darker 30x10 band at offset (20, 40) inside SMALL; the second image places the same
		// 70x70 box with the same band at (110, 70), so the sampled cells match exactly.
		int[] stripe = { 30, 50, 60, 60, 160 };
		byte[] here = api.nativeGetFaceFeature(rgb(SMALL, stripe), W, H, detect(SMALL, stripe).get(0));
		byte[] there = api.nativeGetFaceFeature(rgb(new int[] { 110, 70, 180, 140, 255 }, new int[] { 130, 110, 160, 120, 160 }),
				W, H, detect(new int[] { 110, 70, 180, 140, 255 }).get(0));
		byte[] plain = api.nativeGetFaceFeature(rgb(SMALL), W, H, detect(SMALL).get(0));
		assertEquals(1.0, api.compareCode(here, there), 1e-6);
		// Without the band, only the cells that fall on it differ, by 255-160, so the similarity
		// drops below 1 but stays well above 0.5.
		double other = api.compareCode(here, plain);
		assertTrue(other < 1.0 && other > 0.5);
	}

	@Test
	public void wearMaskWhenLowerHalfIsDarker() {
		// Upper 80x40 at 255 and lower 80x60 at 150 form one bright region; 150 is below 3/4 of
		// 255 (191.25), so it counts as masked, while uniform SMALL does not.
		int[] upper = { 10, 10, 90, 50, 255 }, lower = { 10, 50, 90, 110, 150 };
		assertTrue(api.nativeWearMask(rgb(upper, lower), W, H, detect(upper, lower).get(0)));
		assertFalse(api.nativeWearMask(rgb(SMALL), W, H, detect(SMALL).get(0)));
		List<CodeInfo> faces = new ArrayList<>();
		api.nativeNv21DetectFace(nv21(upper, lower), W, H, faces);
		assertTrue(api.nativeNv21WearMask(nv21(upper, lower), W, H, faces.get(0)));
	}

	@Test
	public void minFaceSizeGlobalAndLocal() {
		// tiny is 50x50, below both 60 and 80, so it is never found; SMALL (70) drops out at 80,
		// while LARGE (90x110) stays.
		int[] tiny = { 10, 100, 60, 150, 255 };
		assertEquals(2, detect(tiny, SMALL, LARGE).size());
		api.setGlobalRuntimeParam(RuntimeParam.minFaceSize, 80);
		assertEquals(1, detect(tiny, SMALL, LARGE).size());
		// outside 60..300: ignored, 80 stays
		api.setGlobalRuntimeParam(RuntimeParam.minFaceSize, 40);
		assertEquals(1, detect(tiny, SMALL, LARGE).size());
		// The local value takes precedence over the global 80.
		api.setLocalRuntimeParam(RuntimeParam.minFaceSize, 60);
		assertEquals(2, detect(tiny, SMALL, LARGE).size());
		// With the local value removed, detection goes back to the global setting.
		api.removeLocalRunTimeParam();
		api.setGlobalRuntimeParam(RuntimeParam.minFaceSize, 80);
		assertEquals(1, detect(tiny, SMALL, LARGE).size());
	}

	/**
	 * Builds a dark image with pixelSize bytes per pixel, where each pixel inside the SMALL box
	 * takes the given channel values in order.
	 */
	private static byte[] image(int pixelSize, int... pixel) {
		byte[] out = new byte[W * H * pixelSize];
		// Walks rows SMALL[1] up to SMALL[3] pixel by pixel; the column test in the inner loop's
		// condition skips pixels outside the box.
		for (int i = (SMALL[1] * W) * pixelSize; i < SMALL[3] * W * pixelSize; i += pixelSize) {
			int x = i / pixelSize % W;
			for (int k = 0; x >= SMALL[0] && x < SMALL[2] && k < pixelSize; ++k) {
				out[i + k] = (byte) pixel[k];
			}
		}
		return out;
	}

	@Test
	public void detectFaceTakesBgrRgbaAndNv21() {
		// orange: grey 135 as RGB, 87 if the channels were read the wrong way round
		assertRect(SMALL, api.detectFace(MatType.BGR, image(3, 0, 100, 255), W, H).get(0));
		// The same orange laid out as RGBA, red first, with an opaque alpha byte last.
		assertRect(SMALL, api.detectFace(MatType.RGBA, image(4, 255, 100, 0, 255), W, H).get(0));
		assertRect(SMALL, api.detectFace(MatType.NV21, nv21(SMALL), W, H).get(0));
		// The same bytes read as RGB fall below the bright threshold of 128, so no face is found.
		assertTrue(api.detectFace(MatType.RGB, image(3, 0, 100, 255), W, H).isEmpty());
	}

	@Test
	public void featureSearchFindsMostSimilarFirst() {
		byte[] small = api.nativeGetFaceFeature(rgb(SMALL), W, H, detect(SMALL).get(0));
		// Every feature is sampled from SMALL's box, so only the grey differs: dim differs by 55
		// in every cell, 1 - 55/255 ≈ 0.78, while striped differs only on its band and ranks
		// between the two.
		byte[] dim = api.nativeGetFaceFeature(rgb(new int[] { 10, 10, 80, 80, 200 }), W, H, detect(SMALL).get(0));
		byte[] striped = api.nativeGetFaceFeature(rgb(SMALL, new int[] { 10, 40, 80, 50, 130 }), W, H, detect(SMALL).get(0));
		api.getFeatureSe().addFeature("dim", dim);
		api.getFeatureSe().addFeature("striped", striped);
		api.getFeatureSe().addFeature("small", small);
		Map<String, Double> found = api.getFeatureSe().searchFeature(small, 0.5, 2);
		assertEquals(Arrays.asList("small", "striped"), new ArrayList<>(found.keySet()));
		assertEquals(1.0, found.get("small"), 1e-6);
		// At 0.99 only the exact match qualifies, even though rows allows 10.
		assertEquals(1, api.getFeatureSe().searchFeature(small, 0.99, 10).size());
	}

	@Test
	public void plainCodeInfoIsTurnedBackIntoNativeData() {
		CodeInfo face = detect(SMALL).get(0);
		CodeInfo plain = new CodeInfo();
		// Only the facial data is copied, with no NativeFaceInfo record; the bridge's toNative
		// rebuilds the box from it, and feature extraction then gives the same bytes.
		plain.setFacialData(face.getFacialData());
		assertRect(SMALL, new ZyfAndroidArmBridge().toNative(plain));
		assertArrayEquals(api.nativeGetFaceFeature(rgb(SMALL), W, H, face), api.nativeGetFaceFeature(rgb(SMALL), W, H, plain));
		assertNotNull(api.nativeWearMask(rgb(SMALL), W, H, plain));
	}
}
