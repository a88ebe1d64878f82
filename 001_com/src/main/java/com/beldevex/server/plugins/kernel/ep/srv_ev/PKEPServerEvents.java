package com.beldevex.server.plugins.kernel.ep.srv_ev;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.srvapi.IBasicServer;

import java.util.ArrayList;

/**
 * Extension point of the server event handlers; each registered id keeps a single instance.
 */
public class PKEPServerEvents extends PKExtensionPoint {

	public PKEPServerEvents() {
		setExtensionClass(ServerEventHandler.class);
		setSingleExtensionInstances(true);
	}

	/**
	 * Hands the event to every handler, in registration order.
	 */
	public void fireEvent(IBasicServer srv, ServerEvent event) {
		for (IPKExtension ext : new ArrayList<IPKExtension>(getExtensions().values()))
			((ServerEventHandler) ext.getInstance()).handleEvent(srv, event);
	}
}
