/*
 * Error type for queryDBConfiguration and checkBusy; the no-argument constructor passes null, and
 * the overrides only delegate to the base class.
 */
package com.beldevex.services.admservlet.intf;

public class QueryDbException extends AdminServiceException{
	private static final long serialVersionUID = 3592110387899758590L;
	public QueryDbException(String msg){super(msg);}
	public QueryDbException(){super(null);}
	@Override
	public String getMessage() {
		return super.getMessage();
	}
	@Override
	public void setMessage(String message) {
		super.setMessage(message);
	}
	
}
