package net.sylaren.zyfsdk;

import android.content.Context;

/**
 * SDK运行环境: the Context that the caller hands in, read by the engine calls
 */
public class SdkRuntime {
	/**
	 * Volatile, so a Context set on one thread is seen on others.
	 */
	private static volatile Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		SdkRuntime.context = context;
	}
}
