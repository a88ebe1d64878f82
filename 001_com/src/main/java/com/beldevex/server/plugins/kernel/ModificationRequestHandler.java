/*
 * Handles a modification request within a session by taking a fresh file modification object from
 * the factory, letting it process the request, and handing it to the factory's destroy in a
 * finally block so it is released even when processing throws.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.SessionRequest;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileModification;
import com.beldevex.server.srvapi.filesystem.IFileModificationFactory;

public class ModificationRequestHandler extends RequestWithSessionHandler {

	@Override
	public ModificationResponse executeWithinSession(SessionRequest arg) {
		// The request must be a ModificationRequest, otherwise the cast throws ClassCastException.
		ModificationRequest req = (ModificationRequest)arg;
		IFileModificationFactory fmf = SrvApiAlgs.getIFileModificationFactory();
		
		IFileModification fm = fmf.create();
		try{
			ModificationResponse res = fm.processRequest(req);
			return res;
		}finally{
			fmf.destroy(fm);
		}
	}

}
