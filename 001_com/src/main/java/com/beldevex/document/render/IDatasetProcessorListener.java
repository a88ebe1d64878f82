/*
 * Callbacks through which DatasetProcessor reports progress. For each dataset it sends
 * beginDataset, an optional header, rows and nested grouping blocks with their headers and
 * footers, an optional footer, then endDataset. At the end it sends onNewAfield for each computed
 * aggregate, onDatasetRendered for each dataset, then onTicketComplete.
 */
package com.beldevex.document.render;

import com.beldevex.document.elements.FooterDef;
import com.beldevex.document.elements.HeaderDef;
import com.beldevex.document.render.data.AggDatasetFieldItem;
import com.beldevex.document.render.data.DataItem;
import com.beldevex.document.render.data.DataRecordSetItem;
import com.beldevex.document.render.data.DatasetGroupingItem;
import com.beldevex.document.render.data.DatasetItem;
import com.beldevex.document.render.data.DatasetRecordItem;
import com.beldevex.document.render.data.TicketItem;

public interface IDatasetProcessorListener {

	void onTicketComplete(TicketItem item);

	void beginDataset(DatasetItem dataset);
	void endDataset(DatasetItem dataset);
	
	void beginGrouping(DatasetGroupingItem grouping);
	void endGrouping(DatasetGroupingItem grouping);
	
	void onHeader(HeaderDef header, DataItem item);
	void onFooter(FooterDef footer, DataItem item);
	
	void onDatasetRow(DatasetRecordItem item);

	void onNewAfield(AggDatasetFieldItem afield, DataRecordSetItem item);

	void onDatasetRendered(DatasetItem dataset);

	/**
	 * Sent when the factory fails a request; the failed dataset then no longer counts as pending.
	 */
	void onDatasetRequestError(DatasetItem dataset, Throwable error);
}
