/*
 * Response holding a list of DatasetMetadata entries.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.document.datasets.DatasetMetadata;
import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.ArrayList;

public class GwtListDatasetsResponse extends GwtBasicResponse {

	/**
	 * Starts as an empty list, so getDatasets returns non-null until setDatasets replaces it,
	 * possibly with null.
	 */
	ArrayList<DatasetMetadata> m_datasets = new ArrayList<DatasetMetadata>();

	public ArrayList<DatasetMetadata> getDatasets() {
		return m_datasets;
	}

	public void setDatasets(ArrayList<DatasetMetadata> datasets) {
		m_datasets = datasets;
	}
	
}
