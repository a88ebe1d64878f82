/*
 * Immutable query that pairs a resource id with its resource kind and an access type.
 */
package com.beldevex.server.srvapi.ac;

public class ResourceAccessQuery {
	final public Long resourceId;
	final public ResourceType rt;
	final public Consts.AccessType at;
	
	/**
	 * The public constructor always targets a file type; subclasses use the protected one to
	 * choose another ResourceType.
	 */
	public ResourceAccessQuery(Long ftId, Consts.AccessType at){
		this.resourceId = ftId;
		this.rt = ResourceType.FILETYPE;
		this.at = at;
	}
	
	protected ResourceAccessQuery(Long ftId, ResourceType rt, Consts.AccessType at){
		this.resourceId = ftId;
		this.rt = rt;
		this.at = at;
	}
}
