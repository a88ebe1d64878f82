package com.beldevex.server.plugins.kernel.filesystem.fields;

/**
 * Untyped dataset column: a value (or display value) of any type passed through as it is. It has
 * no table column of its own.
 */
public class FTF_FIELD_ANY extends FTF_FIELD {

	public FTF_FIELD_ANY() {
	}

	public FTF_FIELD_ANY(String name) {
		setName(name);
	}
}
