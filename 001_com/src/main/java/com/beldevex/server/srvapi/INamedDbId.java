package com.beldevex.server.srvapi;

/**
 * Stable ids of names kept in the database.
 */
public interface INamedDbId {
	/** Id of the name, created on first use. */
	long createId(String name);

	/** Name of an id, or null. */
	String getName(Long id);
}
