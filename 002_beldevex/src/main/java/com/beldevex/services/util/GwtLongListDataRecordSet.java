/*
 * A cursor over a GwtLongListResponse whose values list is flat, with each row taking
 * colNames().size() consecutive values. next and prev move m_index one row at a time. fieldByName
 * reads the value at m_index plus the column's position, which is looked up in m_colHash.
 */
package com.beldevex.services.util;

import com.beldevex.commands.DataField;
import com.beldevex.commands.IDataRecordSet;
import com.beldevex.document.EElementNotFound;
import com.beldevex.gwtintf.core.GwtLongListResponse;

import java.util.HashMap;

public class GwtLongListDataRecordSet implements IDataRecordSet {
	GwtLongListResponse m_response;
	HashMap<String, Integer> m_colHash;
	/**
	 * Offset of the current row's first value in values(); it starts at 0 and changes only by
	 * whole rows.
	 */
	int m_index;

	int m_dataStatus;

	public int getDataStatus() {
		return m_dataStatus;
	}

	public GwtLongListDataRecordSet(GwtLongListResponse resp) {
		m_response = resp;
		m_colHash = new HashMap<String, Integer>();
		m_index = 0;
		m_dataStatus = resp.getSourceStatus();
		for (int i = 0; i < resp.colNames().size(); i++)
			m_colHash.put(resp.colNames().get(i), new Integer(i));
	}

	@Override
	public DataField fieldByName(String fieldName) throws EElementNotFound {
		int index;
		try {
			index = m_colHash.get(fieldName).intValue();
		} catch (Throwable t) {
			throw new RuntimeException("Field " + fieldName + " not found in dataset");
		}
		Object v = null;
		// Reading past the end of values, or finding a null value, gives an empty DataField
		// instead of an error.
		if (m_index + index < m_response.values().size())
			v = m_response.values().get(m_index + index);
		if(v == null){
			return new DataField();
		}
		else
			return new DataField(v.toString());
	}

	public boolean isEof() {
		// A response with no columns counts as finished at once, since next would otherwise add
		// zero and never reach the end.
		return m_index >= m_response.values().size() || m_colHash.size() == 0;
	}

	public void next() {
		m_index += m_response.colNames().size();
	}

	public void prev() {
		if (m_index > 0)
			m_index -= m_response.colNames().size();
	}

}
