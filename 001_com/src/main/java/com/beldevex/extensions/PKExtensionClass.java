package com.beldevex.extensions;

/**
 * Base of objects that are their own extension.
 */
public class PKExtensionClass implements IPKExtension {

	@Override
	public Object getInstance() {
		return this;
	}
}
