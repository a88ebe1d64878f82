/*
 * Enumerates aggregate function kinds: NONE plus five functions.
 */
package com.beldevex.document.render.data;

public enum AggFunction {
	NONE, SUM, AVERAGE, MAX, MIN, COUNT
}
