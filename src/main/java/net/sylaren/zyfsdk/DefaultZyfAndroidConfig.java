/*
 * Supplies a configuration with no limit on concurrent native calls, and formats any provider as
 * its class name and concurrency.
 */
package net.sylaren.zyfsdk;

/**
 * 默认配置: no limit on concurrent calls
 */
public class DefaultZyfAndroidConfig implements ZyfAndroidConfigProvider {
	@Override
	public int getConcurrency() {
		return 0;
	}

	public static String toString(ZyfAndroidConfigProvider provider) {
		return provider.getClass().getName() + "[concurrency=" + provider.getConcurrency() + "]";
	}
}
