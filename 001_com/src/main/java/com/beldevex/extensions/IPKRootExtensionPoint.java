package com.beldevex.extensions;

/**
 * The root of the extension points: holds the extension points keyed by their class name.
 */
public interface IPKRootExtensionPoint {
	<T extends IPKExtensionPoint> T getExtensionPoint(Class<T> epClass);

	IPKExtension getExtension(String epClassName, String id);

	@SuppressWarnings("rawtypes")
	IPKExtension getExtension(Class epClass, Class extClass);

	void putExtensionPoint(IPKExtensionPoint ep);
}
