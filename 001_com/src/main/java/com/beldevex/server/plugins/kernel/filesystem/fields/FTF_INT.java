/*
 * Declares an integer field, optionally with an Integer default value.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

public class FTF_INT extends FTF_SIMPLE {

	public FTF_INT() {
	}
	public FTF_INT(String name){super(name, SimpleType.INT);}
	public FTF_INT(String name, Integer defaultValue){super(name, SimpleType.INT, defaultValue);}
}
