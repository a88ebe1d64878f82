/*
 * Handles server events. On SERVER_INIT it asks the workflow-package cache to load its
 * localizations, so they are available once the server has started. Every other event is ignored.
 */
package com.evtanix.wfp;

import com.evtanix.wfp.api.IWFPCache;
import com.beldevex.server.plugins.kernel.ep.srv_ev.ServerEvent;
import com.beldevex.server.plugins.kernel.ep.srv_ev.ServerEventHandler;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.utils.ApiStack;

public class ExWFPLocalizationLoading extends ServerEventHandler {

    @Override
    public void handleEvent(IBasicServer srv, ServerEvent event) {
        if (event.equals(ServerEvent.SERVER_INIT)) {
            IWFPCache wfpc = ApiStack.getInterface(IWFPCache.class);
            wfpc.loadWFPLocalizations();
        }
    }

}
