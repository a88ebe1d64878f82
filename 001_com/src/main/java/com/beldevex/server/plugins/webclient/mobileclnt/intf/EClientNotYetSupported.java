/*
 * Unchecked exception validateClient throws when the client's android version is above
 * CLIENT_ANDROID_VERSION, asking for a server update.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.intf;

public class EClientNotYetSupported extends RuntimeException {
	private static final long serialVersionUID = -4422868177053000078L;

	public EClientNotYetSupported()
	{
		super("Server not yet supports this client. Ask your administrator to update Project Kaiser server");
	}
}
