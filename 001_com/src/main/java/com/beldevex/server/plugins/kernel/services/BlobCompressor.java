/*
 * Compresses the versioned blobs written by a queued transaction. A String item is only logged.
 * For a TransactionData item, it takes the transaction write lock first. Then, for every field
 * whose new value is a versioned field on a file that still has parents, it passes the blob id to
 * compress.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.plugins.kernel.filesystem.TransactionData;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.Map;

public class BlobCompressor extends QueuedService {

	/**
	 * Passed unchanged as the second argument of every compress call.
	 */
	static final int THRESHOLD = 1024;
	
	public BlobCompressor() {
		super(SrvApiConsts.ReservedKeys.SRV_BLOB_COMPRESSOR.getKey());
	}

	@Override
	public void doCycle() throws Throwable {
		
		if(m_item instanceof String) {
			ApiAlgs.getLog(this).trace(m_item);
			return;
		}
		
		TransactionData td = (TransactionData)m_item;		
		IVersionedBlob vb = SrvApiAlgs.getIVersionedBlob();		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		// The lock is taken before any blob is touched and is not released in this method, so it
		// covers the whole loop.
		gen.applyTransactionWriteLock();
		
		for(Map.Entry<Long, TransactionData.Row> rowEntry: td.entrySet()) {
			for(Map.Entry<Long, TransactionData.Field> fieldEntry: rowEntry.getValue().entrySet()) {
				if( !(fieldEntry.getValue().getNew() instanceof TransactionData.VersionedField) )
					continue;
								
				// Skip files that are no longer attached to any parent
				if(null == gen.queryParentsInfo(rowEntry.getKey())) {
					continue;
				}
				
				TransactionData.VersionedField vf = (TransactionData.VersionedField) fieldEntry.getValue().getNew();
				ApiAlgs.getLog(this).trace("Compress blob. FileId: " + rowEntry.getKey());
				// A versioned field with a null value has no blob id, so it is skipped.
				if(null!=vf.m_value) {
					vb.compress((Long)vf.m_value, THRESHOLD);
				}
			}
		}
		
	}

}
