/*
 * Field function that ignores its input and always returns the shared VUnknown.unknown instance.
 */
package com.beldevex.server.plugins.kernel.ff;

import com.beldevex.dbo.datasets.FieldFunction;
import com.beldevex.server.soap.VUnknown;

/**
 * field function returns VUnknown object
 */
public class FFUnknown extends FieldFunction {

	@Override
	public Object exec(Object value) {
		return VUnknown.unknown;
	}

}
