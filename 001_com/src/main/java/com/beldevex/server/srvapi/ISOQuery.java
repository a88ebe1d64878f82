package com.beldevex.server.srvapi;

/**
 * Registered server objects (table definitions) by name.
 */
public interface ISOQuery {

	public static class EServerObjectNotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EServerObjectNotFound(String name) {
			super("Server object not found: " + name);
		}
	}

	/** The object, or null. */
	Object quieryEntity(String name);

	/** The object; throws EServerObjectNotFound when absent. */
	Object getEntity(String name);
}
