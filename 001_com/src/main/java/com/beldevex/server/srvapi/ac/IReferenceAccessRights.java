/*
 * Exposes a set of allowed field ids.
 */
package com.beldevex.server.srvapi.ac;

import java.util.Set;

public interface IReferenceAccessRights {
	public Set<Long> getAllowedFieldIds();
}
