package com.beldevex.server.plugins.kernel.ep.loc;

public class PKLocalization {

	public PKLocalization() {
	}

	/**
	 * A subclass named Foo yields "Foo.l10n", so the bundle must match the simple class name.
	 */
	public String getResourceName(){
		return getClass().getSimpleName() + ".l10n";
	}
}
