/*
 * A dataset extension that reports its metadata and answers data requests with rows.
 */
package com.evtanix.datasets;

import com.beldevex.commands.LocalizedException;
import com.beldevex.document.datasets.DatasetMetadata;

public interface IPKDataset {
	public DatasetMetadata getMetadata();
	public PKDatasetDataResponse getData(PKDatasetDataRequest req) throws LocalizedException;
}
