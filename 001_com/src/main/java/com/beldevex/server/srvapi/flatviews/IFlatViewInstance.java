/*
 * One flat-view instance: it receives per-file add, update and delete calls and folder activation
 * changes, and it answers collection view requests. It also reports its id, definition, holder and
 * persisted version.
 */
package com.beldevex.server.srvapi.flatviews;

import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;

public interface IFlatViewInstance {
	void add(long fileId );
	void update(long fileId);
	void delete(long fileId);
	int getPersistedVersion();
	
	void activate(long folderId);
	void deactivate(long folderId);
	
	public long getInstanceId();

	IFlatViewDef getFlatViewDef();

	/**
	 * 
	 * @return true if connected to any holder
	 */
	public boolean isConnected();

	public Long getHolderId();

	LongListResponse processRequest(CollectionViewRequest request);
}
