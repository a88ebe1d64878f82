/*
 * Read-only accessors for a collection's id, size, type, ownership, timestamps and parent.
 */
package com.beldevex.server.srvapi.filesystem;

public interface ICollectionHeader {
	long getId();
	long getSize();
	long getTypeId();
	long getOwner();
	long getCreator();
	long getCreated();
	long getModifier();
	long getModified();
	long getParentId();
}
