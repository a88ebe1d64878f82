/*
 * SMALLINT column field; the name-only constructor allows empty values, while the constructor
 * taking a value makes it the default and requires a value.
 */
package com.beldevex.server.plugins.kernel.filesystem.fields;

public class FTF_SMALLINT extends FTF_SIMPLE {
    public FTF_SMALLINT() {
        super();
    }
    public FTF_SMALLINT(String name) {
        super(name, SimpleType.SMALLINT);
    }

	public FTF_SMALLINT(String name, int value) {
		super(name, SimpleType.SMALLINT, value);
	}
}
