package com.beldevex.server.srvapi.ac;

import com.beldevex.server.soap.CollectionViewRequest;

/**
 * Decides from the whole collection view request whether reading is permitted.
 */
public interface IViewAccessResolver {
	// throws exception if operation in should not be allowed
	boolean canBeRead(CollectionViewRequest cvreq);
}
