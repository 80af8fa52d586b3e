// Stand-in for the maker's net.gdface.sdk.ContextLoader: the host's part that reads a library's static CONTEXT.
package net.gdface.sdk;

import java.lang.reflect.Field;
import java.util.Map;

public class ContextLoader {
	public enum ContextField {
		INSTANCE, LICENCE_MANAGER
	}

	@SuppressWarnings("unchecked")
	public static Map<ContextField, Object> loadContext(String className) throws ReflectiveOperationException {
		Field field = Class.forName(className).getDeclaredField("CONTEXT");
		field.setAccessible(true);
		return (Map<ContextField, Object>) field.get(null);
	}
}
