/*
 * One record: a string-keyed map of DatasetFieldItem objects and a list of inner DatasetItem
 * objects. Both are returned directly, so callers fill them in place.
 */
package com.beldevex.document.render.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatasetRecordItem extends DataItem {
	private HashMap<String, DatasetFieldItem> m_items = new HashMap<String, DatasetFieldItem>();
	private List<DatasetItem> m_innerDatasets = new ArrayList<DatasetItem>();
	
	public List<DatasetItem> getInnerDatasets() {
		return m_innerDatasets;
	}

	public HashMap<String, DatasetFieldItem> getItems() {
		return m_items;
	}
	
}
