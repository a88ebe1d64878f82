/*
 * A variant whose toString returns null instead of any text.
 */
package com.beldevex.gwtintf.core;

public class GwtVUnknown extends GwtVariant {

	@Override
	public String toString() {
		return null;
	}
	
}
