/*
 * Returns the names of the fields the given user may update within the given operation.
 */
package com.beldevex.server.srvapi.ac;

import com.beldevex.server.soap.Operation;

import java.util.List;

public interface IModificationAccessResolver {
	List<String> getAllowedForUpdateFields(long userId, Operation op);
}
