/*
 * Unchecked exception validateClient throws when the client string has no android entry.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.intf;

public class EUnknownClient extends RuntimeException {
	private static final long serialVersionUID = -1388872666612840839L;
	
	public EUnknownClient()
	{
		super("Unknown Client");
	}

}
