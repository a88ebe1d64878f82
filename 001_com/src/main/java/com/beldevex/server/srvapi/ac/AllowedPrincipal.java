/*
 * Base for access-control principals that are named by a string key and turned into a numeric id;
 * each subclass sets its own default key and how the id is found.
 */
package com.beldevex.server.srvapi.ac;

import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.utils.StringSerializer;

public abstract class AllowedPrincipal implements StringSerializer.IAfterDeserialization {
	private String key;
	
	public String toString(){
		return getClass().getSimpleName()+": " +getKey();
	}
	
	/**
	 * afterDeserialization is dispatched to the subclass before the subclass's field initializers
	 * run, so a subclass default must not read its own fields.
	 */
	public AllowedPrincipal(){
		afterDeserialization();
	}
	public String getKey() {
		return key;
	}
	/**
	 * Returns this so that calls can be chained.
	 */
	public AllowedPrincipal setKey(String key) {
		this.key = key;
		return this;
	}
	
	abstract public long ggetId() throws EFiles.EDbObjectNotFound;

}
