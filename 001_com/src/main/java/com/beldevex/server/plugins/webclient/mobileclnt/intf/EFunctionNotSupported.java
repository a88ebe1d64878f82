/*
 * Unchecked exception with a fixed "Function not supported" message and no constructor arguments.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.intf;

public class EFunctionNotSupported extends RuntimeException {

	private static final long serialVersionUID = 3979493422569938528L;
	public EFunctionNotSupported()
	{
		super("Function not supported");
	}

}
