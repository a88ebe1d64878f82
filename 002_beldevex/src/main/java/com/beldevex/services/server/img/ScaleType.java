/*
 * Lists three image scaling modes: NONE, SIMPLE and FULL.
 */
package com.beldevex.services.server.img;

public enum ScaleType {
	NONE,
	SIMPLE,
	FULL,

}
