package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.ep.trg.PKEPTriggers;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

public class FileTriggers implements IFileTriggers {
	/**
	 * The server is looked up on ApiStack at each call, so a server must be on the current stack.
	 * Triggers registered by id go to PKEPTriggers as proxy triggers.
	 */
	public void addTrigger(String id, IFileTrigger trigger, Loc loc, IFTFilter ftFilter) {
		IBasicServer srv = ApiStack.getInterface(IBasicServer.class);
		((PKEPTriggers)srv.getExtensionPoint(PKEPTriggers.class)).addProxyTrigger(id, trigger, loc, ftFilter);
	}

	public void fireTriggers(IFiletype ft, Loc loc, IFileData data, boolean isInsert) {
		IBasicServer srv = ApiStack.getInterface(IBasicServer.class);
		((PKEPTriggers)srv.getExtensionPoint(PKEPTriggers.class)).fireTriggers(ft, loc, data, isInsert);
	}

	/**
	 * This registers the trigger itself as an extension, under its class name. removeTrigger removes
	 * it from that same extension collection by that name, not from the proxy triggers.
	 */
	public void addTrigger(IFileTrigger trigger) {
		IBasicServer srv = ApiStack.getInterface(IBasicServer.class);
		srv.getExtensionPoint(PKEPTriggers.class).putExtension(trigger);
	}

	public void removeTrigger(IFileTrigger t) {
		IBasicServer srv = ApiStack.getInterface(IBasicServer.class);
		srv.getExtensionPoint(PKEPTriggers.class).getExtensions().remove(t.getClass().getName());
	}

}
