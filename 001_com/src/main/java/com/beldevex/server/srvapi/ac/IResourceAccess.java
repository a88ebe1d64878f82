/*
 * Exposes allowed, denied and CAllowed ids for a resource as long arrays.
 */
package com.beldevex.server.srvapi.ac;

public interface IResourceAccess {
	//@configurable
	public long[] getAllowed();
	//@configurable
	public long[] getDenied();
	//@configurable
	public long[] getCAllowed();
}
