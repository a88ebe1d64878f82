/*
 * Session request carrying DatasetFactoryParams and a distinct field name, both stored as given.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.document.datasets.DatasetFactoryParams;
import com.beldevex.gwtintf.core.GwtSessionRequest;

public class GwtGetDatasetRequest extends GwtSessionRequest {
	private DatasetFactoryParams m_params;
	/**
	 * Null until setDistinctFieldName is called; this class does not check the name against the
	 * dataset.
	 */
	private String m_distinctFieldName;

	public String getDistinctFieldName() {
		return m_distinctFieldName;
	}

	public void setDistinctFieldName(String distinctFieldName) {
		m_distinctFieldName = distinctFieldName;
	}

	public DatasetFactoryParams getParams() {
		return m_params;
	}

	public void setParams(DatasetFactoryParams params) {
		m_params = params;
	};
}
