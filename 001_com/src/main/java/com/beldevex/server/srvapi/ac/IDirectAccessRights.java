/*
 * Reports one access verdict: denied, allowed or none.
 */
package com.beldevex.server.srvapi.ac;

public interface IDirectAccessRights {


	//@configurable 
	public enum Access {
	    DENIED,
	    ALLOWED,
	    NONE
	}
	
	public Access getAccess();
}
