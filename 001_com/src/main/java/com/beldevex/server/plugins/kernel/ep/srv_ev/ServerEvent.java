package com.beldevex.server.plugins.kernel.ep.srv_ev;

/**
 * Events the server sends to the PKEPServerEvents handlers.
 */
public enum ServerEvent {
	/**
	 * Every plugin has registered its extensions, tables and procedures.
	 */
	PLUGINS_REGISTRATION_FINISHED,
	/**
	 * The plugins are initialised (sent in Running mode).
	 */
	SERVER_INIT
}
