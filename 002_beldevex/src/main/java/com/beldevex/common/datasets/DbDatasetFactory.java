/*
 * Looks up dataset metadata by name in a map supplied at construction, and fetches dataset rows
 * through an injected executor. The asynchronous reply is wrapped as a PKDatasetRecordSet and
 * handed to the caller's listener. Failures from the call or its callback go to the same
 * listener's onError.
 */
package com.beldevex.common.datasets;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.beldevex.commands.IDataRecordSetListener;
import com.beldevex.document.datasets.DatasetFactoryParams;
import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.document.datasets.IDatasetFactory;
import com.beldevex.gwtintf.IGwtGetDatasetExecutor;
import com.beldevex.gwtintf.extended.GwtGetDatasetRequest;
import com.beldevex.gwtintf.extended.GwtGetDatasetResponse;

import java.util.HashMap;

public class DbDatasetFactory implements IDatasetFactory {

	private IGwtGetDatasetExecutor m_executor;
	private HashMap<String, DatasetMetadata> m_datasets;

	public IGwtGetDatasetExecutor getExecutor() {
		return m_executor;
	}

	public DbDatasetFactory(IGwtGetDatasetExecutor executor,
			HashMap<String, DatasetMetadata> datasets) {
		super();
		m_executor = executor;
		m_datasets = datasets;
	}

	@Override
	public DatasetMetadata getDatasetMeta(String datasetName) {
		DatasetMetadata meta = m_datasets.get(datasetName);
		// A name that is absent, or mapped to null, throws instead of returning null, so callers
		// never see null metadata.
		if(meta == null){
			throw new RuntimeException("Unknown dataset \""+datasetName+"\"");
		}
		return meta;
	}

	@Override
	public void requestDataset(DatasetFactoryParams param, final IDataRecordSetListener listener) {
		GwtGetDatasetRequest datasetRequest = new GwtGetDatasetRequest();
		datasetRequest.setParams(param);
		// An exception thrown by the executor while starting the call lands in the same onError as
		// a failure reported later through the callback.
		try {
			m_executor.getDataset(datasetRequest, new AsyncCallback<GwtGetDatasetResponse>() {

				@Override
				public void onSuccess(GwtGetDatasetResponse result) {
					// The new record set starts at row zero over the response's row list.
					listener.onReceived(new PKDatasetRecordSet(result.getData()));
				}
				
				@Override
				public void onFailure(Throwable caught) {
					listener.onError(caught);
				}
			});

		} catch (Exception e1) {
			listener.onError(e1);
		}
	}

}
