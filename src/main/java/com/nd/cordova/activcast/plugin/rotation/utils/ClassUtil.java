/*
 * Reflection helpers that look up a declared method by name, using parameter types found from that
 * name.
 */
package com.nd.cordova.activcast.plugin.rotation.utils;

import java.lang.reflect.Method;

public class ClassUtil {

	public static Class<?>[] getMethodParamTypes(Class<?> clazz, String methodName) {
		// Stays null when no declared method has that name. With overloads, the first match from
		// getDeclaredMethods wins, and that order is unspecified.
		Class<?>[] paramTypes = null;
		for (Method method : clazz.getDeclaredMethods()) {
			if (methodName.equals(method.getName())) {
				paramTypes = method.getParameterTypes();
				break;
			}
		}
		return paramTypes;
	}

	public static Method getMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes) throws NoSuchMethodException {
		return clazz.getDeclaredMethod(methodName, paramTypes);
	}
}
