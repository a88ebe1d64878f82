/*
 * Declares lookups of collection size and header; the header lookup takes a tree node plus
 * collection id and may throw ECollectionHeaderNotFound.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.srvapi.ITreeCache;

import java.util.List;

public interface ICollectionHeaders { 
	public abstract long getCollectionSize(long collectionID);
	public abstract ICollectionHeader getCollectionHeader(ITreeCache.ITreeNode node, long collectionId) throws EFiles.ECollectionHeaderNotFound;
	public abstract List<Long> getNonEmptyTypeIds();
}
