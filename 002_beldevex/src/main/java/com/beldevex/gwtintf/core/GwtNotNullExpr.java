/*
 * A column expression that adds nothing to GwtColumnExpr.
 */
package com.beldevex.gwtintf.core;

public class GwtNotNullExpr extends GwtColumnExpr {
	
}
