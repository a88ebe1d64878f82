/*
 * Data item holding a string-keyed map of calculated fields and an ordered list of child data
 * items. Both collections are returned directly, so callers fill them in place.
 */
package com.beldevex.document.render.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataRecordSetItem extends DataItem {
	private HashMap<String, CalcFieldItem> m_calcFields = new HashMap<String, CalcFieldItem>();
	private List<DataItem> m_items = new ArrayList<DataItem>();

	public List<DataItem> getItems() {
		return m_items;
	}

	public HashMap<String, CalcFieldItem> getCalcFields() {
		return m_calcFields;
	}

}
