/*
 * Error type that createDatabase and createDatabase2 declare; both constructors defer to
 * AdminServiceException.
 */
package com.beldevex.services.admservlet.intf;

public class PoolConfigurationException extends AdminServiceException {

	private static final long serialVersionUID = 4222319263521660972L;
	public PoolConfigurationException(){super();}
	public PoolConfigurationException(String message){super(message);}

}
