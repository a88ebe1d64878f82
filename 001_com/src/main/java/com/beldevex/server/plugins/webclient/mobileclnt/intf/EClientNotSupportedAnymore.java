/*
 * Unchecked exception MobileClientIntf.validateClient throws when the client's android version is
 * below CLIENT_ANDROID_VERSION.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.intf;

public class EClientNotSupportedAnymore extends RuntimeException {
	private static final long serialVersionUID = 1636727709034222967L;

	public EClientNotSupportedAnymore()
	{
		super("Client is too old and not supported anymore. Update client application");
	}
	
}
