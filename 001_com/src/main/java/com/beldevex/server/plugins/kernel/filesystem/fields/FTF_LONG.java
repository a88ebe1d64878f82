/*
 * Declares a long integer field, optionally with a Long default value.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

public class FTF_LONG extends FTF_SIMPLE {

	public FTF_LONG() {
	}
	
	public FTF_LONG(String name){super(name, SimpleType.LONG);}
	public FTF_LONG(String name, Long defaultValue){super(name, SimpleType.LONG, defaultValue);}
}
