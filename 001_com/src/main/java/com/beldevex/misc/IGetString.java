/*
 * Contract for looking up text by a single key or by two keys.
 */
package com.beldevex.misc;

public interface IGetString {
	public String getString( String key );

	public String getString( String key, String key2 );
}
