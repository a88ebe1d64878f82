/*
 * Adapts a DBOCustomDataset to the CustomDataset interface by forwarding every hook to the wrapped
 * dataset. The raw response is built from the wrapped dataset's key, used as the filetype name.
 * Extended request processing goes to the wrapped dataset only when its m_bProcessRequestEx flag
 * is set, and otherwise to the CustomDataset base.
 */
package com.beldevex.server.plugins.kernel.filesystem.dbo;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.utils.Api;

public class CustomDatasetFT extends CustomDataset implements CustomDataset.ICDWithContext{
	
	private DBOCustomDataset m_dsFt;

	public CustomDatasetFT(DBOCustomDataset dsFt) {
		m_dsFt = dsFt;
	}

	@Override
	public RawResponse createRawResponse(CollectionViewRequest req) {
		// Uses getKey rather than getDatasetName. The DBOCustomDataset constructor also treats
		// that key as a class name.
		return createRawResponse(m_dsFt.getKey());
	}
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req, RawResponse res) {
		m_dsFt.populateRawResponse(ctx, req, res);
	}
	
	@Override
	public void populateRawResponse(CollectionViewRequest req, RawResponse res) {
		m_dsFt.populateRawResponse(req, res);
	}
	
	@Override
	public LongListResponse postProcessFilteredAndOrdered(Api ctx, CollectionViewRequest req, LongListResponse res) {
		return m_dsFt.postProcessFilteredAndOrdered(ctx, req, res);
	}
	
	@Override
	public LongListResponse postProcess(Api ctx, CollectionViewRequest req, LongListResponse res) {
		return m_dsFt.postProcess(ctx, req, res);
	}
	
	@Override
	public LongListResponse postProcessOrdered(Api ctx, CollectionViewRequest req, LongListResponse res) {
		return m_dsFt.postProcessOrdered(ctx, req, res);
	}
	
	@Override
	public CDResponse processRequestEx(CollectionViewRequest req) {
		// When the flag is false, the base CustomDataset processing is used instead.
		if(m_dsFt.isProcessRequestEx())
			return m_dsFt.processRequestEx(req);
		else return super.processRequestEx(req);
	}
	


}
