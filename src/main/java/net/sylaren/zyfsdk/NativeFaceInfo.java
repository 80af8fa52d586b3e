package net.sylaren.zyfsdk;

import net.gdface.sdk.CodeInfo;

/**
 * 带有原始人脸数据(228个int)的人脸信息
 */
public class NativeFaceInfo extends CodeInfo {
	/**
	 * Indexes into a 228-int face record: the rectangle's edges, right and bottom exclusive.
	 */
	public enum FieldIndex {
		/**
		 * The ordinals 0 to 3 are the offsets within a record, so reordering these moves the
		 * fields.
		 */
		FRECT_LEFT, FRECT_RIGHT, FRECT_TOP, FRECT_BOTTOM
	}

	/** one face record as the engine gives it */
	int[] nativeData;
}
