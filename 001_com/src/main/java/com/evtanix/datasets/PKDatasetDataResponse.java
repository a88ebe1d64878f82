/*
 * Holds a dataset's result rows, each a map from field name to DataField.
 */
package com.evtanix.datasets;

import com.beldevex.commands.DataField;

import java.util.ArrayList;
import java.util.HashMap;

public class PKDatasetDataResponse {

	/**
	 * Starts as an empty list, so rows can be added without calling setData.
	 */
	private ArrayList<HashMap<String, DataField>> m_data = new ArrayList<HashMap<String,DataField>>();

	
	public ArrayList<HashMap<String, DataField>> getData() {
		return m_data;
	}


	public void setData(ArrayList<HashMap<String, DataField>> data) {
		m_data = data;
	}
}
