package com.beldevex.server.srvapi.filesystem.fields;

/**
 * Converts legacy values; because null means failure, a real null result cannot be told apart from
 * a failed one.
 */
public interface ILegacyValueFilter {
	/**
	 * 
	 * @param string
	 * @return null if failed to convert
	 */
	Object filter(Object string);
}
