package com.beldevex.utils;

/**
 * A source of interface implementors.
 */
public interface IApi {
	/**
	 * Returns the implementor of the interface; throws when there is none.
	 */
	<T> T getIntfImplementor(Class<T> intf);

	/**
	 * Returns the implementor of the interface, or null when there is none.
	 */
	<T> T queryIntfImplementor(Class<?> intf);
}
