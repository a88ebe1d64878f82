package com.beldevex.extensions;

import java.util.Map;

/**
 * A named set of extensions, keyed by id (usually a class name).
 */
public interface IPKExtensionPoint {
	Map<String, IPKExtension> getExtensions();

	IPKExtension getExtension(String id);

	/**
	 * Registers an extension: the instance itself, or a Class whose instances are made when needed.
	 */
	void putExtension(String id, Object instance);
}
