package com.beldevex.extensions;

/**
 * One extension registered at an extension point.
 */
public interface IPKExtension {
	/**
	 * Returns the extension object: the shared one when the point keeps single instances, otherwise a
	 * new one for each call when the extension was registered as a class.
	 */
	Object getInstance();
}
