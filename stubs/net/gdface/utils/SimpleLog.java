// Stand-in for the maker's net.gdface.utils.SimpleLog: '{}' placeholders filled in order.
package net.gdface.utils;

public class SimpleLog {
	public static String logString(String format, Object... args) {
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int at = format.indexOf("{}", from);
			if (at < 0) {
				break;
			}
			sb.append(format, from, at).append(arg);
			from = at + 2;
		}
		return sb.append(format.substring(from)).toString();
	}

	public static void log(String format, Object... args) {
		System.out.println(logString(format, args));
	}
}
