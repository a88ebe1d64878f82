/*
 * Deprecated collection view adding file data access and IData flushes to a header.
 */
package com.beldevex.server.srvapi.filesystem;

import java.util.Set;

@Deprecated
public interface ICollectionDataOld extends IData, ICollectionHeader {
	IFileDataOld getNew(String name);
	
	IFileDataOld getExisting(long id);

	IFileDataOld getParent();

	Set<IFileDataOld> getFileDataSet();
	
}
