package net.sylaren.zyfsdk;

/**
 * SDK配置, found by ServiceLoader
 */
public interface ZyfAndroidConfigProvider {
	/**
	 * @return how many native calls may run at once; 0 or less for no limit
	 */
	int getConcurrency();
}
