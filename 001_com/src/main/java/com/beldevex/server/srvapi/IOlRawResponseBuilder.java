/*
 * Fills a CustomDataset raw response for a collection view request and returns the result.
 */
package com.beldevex.server.srvapi;

import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.soap.CollectionViewRequest;

public interface IOlRawResponseBuilder {
	CustomDataset.RawResponse populateRawResponse(CollectionViewRequest request, CustomDataset.RawResponse response);
}
