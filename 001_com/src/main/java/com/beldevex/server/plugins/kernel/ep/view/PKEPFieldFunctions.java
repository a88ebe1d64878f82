/*
 * Declares an extension point whose extensions are FieldFunction types, with single extension
 * instances turned off.
 */
package com.beldevex.server.plugins.kernel.ep.view;

import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.dbo.datasets.FieldFunction;

public class PKEPFieldFunctions extends PKExtensionPoint {

	public PKEPFieldFunctions() {
		setExtensionClass(FieldFunction.class);
		setSingleExtensionInstances(false);
	}
}
