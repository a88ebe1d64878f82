/*
 * A variant subclass with no fields; its toString is inherited and returns "GwtVariant".
 */
package com.beldevex.gwtintf.core;

public class GwtNull extends GwtVariant {
	
}
