package com.beldevex.server.srvapi.filesystem;

/**
 * Adds buffered changes and flushing on top of the read-only header.
 */
public interface ICollectionData extends ICollectionHeader {
	/**
	 * This collection is  not stored in DB.
	 * Unless flush is called all changes are ignored 
	 */
	boolean isNew();
	
	/*
	 * These two functions will change Modifier and Modified fields only if they were not set by caller
	 */
	void setModifier(long mod);
	void setModified(long time);

	/**
	 * Change Size attribute of collection
	 * @param delta - value to be added (can be negative)
	 */
	void changeSize(int delta);
	
	/**
	 * Reports whether flush has written the buffered changes.
	 */
	boolean isFlushed();
	
	/**
	 * Flush buffered changes to DB. For new collection store inserts new record;
	 * for existing it updates its size and modifier/modified.
	 * Flush should be called once per modification pass (file insertions/deletions).
	 * 
	 */
	void flush();
}
