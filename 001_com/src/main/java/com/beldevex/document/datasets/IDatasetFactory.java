/*
 * Contract for fetching a dataset's records, which go to a listener rather than being returned,
 * and for looking up a dataset's metadata by id.
 */
package com.beldevex.document.datasets;

import com.beldevex.commands.IDataRecordSetListener;

public interface IDatasetFactory {
	
	public void requestDataset(
			DatasetFactoryParams params, IDataRecordSetListener listener);
	
	public DatasetMetadata getDatasetMeta(String id);

}
