/*
 * Response holding rows as a list of maps from string keys to DataField values.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.commands.DataField;
import com.beldevex.gwtintf.core.GwtBasicResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class GwtGetDatasetResponse extends GwtBasicResponse {

	/**
	 * Starts as an empty list, so an empty result needs no setData call; getData returns the live
	 * list.
	 */
	private ArrayList<HashMap<String, DataField>> m_data = new ArrayList<HashMap<String,DataField>>();

	public ArrayList<HashMap<String, DataField>> getData() {
		return m_data;
	}

	public void setData(ArrayList<HashMap<String, DataField>> data) {
		this.m_data = data;
	}
	
}
