/*
 * Hands each collection-view request to a fresh RawResponseBuilder with part level size 500,
 * sharing one OlMeta across calls on this instance.
 */
package com.beldevex.server.plugins.kernel.outline;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.IOlRawResponseBuilder;

public class OlRawResponseBuilder implements IOlRawResponseBuilder {

	OlMeta m_meta;

	@Override
	public CustomDataset.RawResponse populateRawResponse(CollectionViewRequest req,
			CustomDataset.RawResponse res) {

		// Created on first use, so the filetype and column lookups run once.
		if(null == m_meta)
			m_meta = new OlMeta();
		
		RawResponseBuilder rrb = new RawResponseBuilder(req, res, m_meta);
		
		rrb.setPartLevelSize(500);
		
		return rrb.populateRawResponse();
	}

}
