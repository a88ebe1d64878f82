/*
 * A response that holds a list of column names and a list of variant values, plus an int source
 * status and an export id string.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Arrays;

public class GwtLongListResponse extends GwtBasicResponse implements IsSerializable {
	 ArrayList<String>     m_colNames = new ArrayList<String>();
	 ArrayList<GwtVariant> m_values= new ArrayList<GwtVariant>();

	private int m_sourceStatus;

	private String m_exportGuid;

	/**
	 * colNames and values return the live lists, so callers can add to them in place.
	 */
	public ArrayList<String> colNames() {
		return m_colNames;
	}

	public ArrayList<GwtVariant> values() {
		return m_values;
	}

	/**
	 * Returns a new array on each call, so changing it leaves the stored list untouched.
	 */
	public String[] getColNames() {
		return m_colNames.toArray(new String[0]);
	}

	/**
	 * Builds a new mutable ArrayList from the array, so later additions through colNames still
	 * work; for example, setting {"a","b"} and then adding "c" gives three names.
	 */
	public void setColNames(String[] colNames) {
		m_colNames = new ArrayList<String>(Arrays.asList(colNames));
	}

	public int getSourceStatus() {
		return m_sourceStatus;
	}

	public void setSourceStatus(int sourceStatus) {
		m_sourceStatus = sourceStatus;
	}

	public String getExportGuid() {
		return m_exportGuid;
	}

	public void setExportGuid(String exportGuid) {
		m_exportGuid = exportGuid;
	}
	
}
