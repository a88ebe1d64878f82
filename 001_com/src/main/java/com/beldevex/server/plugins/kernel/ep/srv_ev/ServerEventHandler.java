package com.beldevex.server.plugins.kernel.ep.srv_ev;

import com.beldevex.server.srvapi.IBasicServer;

/**
 * An extension of PKEPServerEvents.
 */
abstract public class ServerEventHandler {
	abstract public void handleEvent(IBasicServer srv, ServerEvent event);
}
