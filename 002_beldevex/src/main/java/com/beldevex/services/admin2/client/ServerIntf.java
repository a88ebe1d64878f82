/*
 * Builds the asynchronous RPC proxy for AdminService, bound to the "adm" path under the host
 * page's base URL.
 */
package com.beldevex.services.admin2.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.beldevex.services.admservlet.intf.AdminService;
import com.beldevex.services.admservlet.intf.AdminServiceAsync;

public class ServerIntf {
	public static AdminServiceAsync getService() {
		 // Each call creates and configures a new proxy; the entry point must be set before any
		 // call goes through it.
		 AdminServiceAsync service = GWT.create(AdminService.class);
		 ((ServiceDefTarget)service).setServiceEntryPoint(GWT.getHostPageBaseURL()+"adm");
		 
		 return service;
	}
}
