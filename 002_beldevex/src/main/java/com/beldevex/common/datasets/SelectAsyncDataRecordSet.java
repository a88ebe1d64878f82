/*
 * Reads a flat GwtLongListResponse as a row cursor: the values list holds rows end to end with one
 * entry per column. m_index points at the first value of the current row. A field is read by
 * adding its column position, taken from m_colHash, to that offset.
 */
package com.beldevex.common.datasets;

import com.beldevex.commands.DataField;
import com.beldevex.commands.IDataRecordSet;
import com.beldevex.commands.IKnownSizeDataset;
import com.beldevex.commands.TicketDataField;
import com.beldevex.common.misc.HashMapDataField;
import com.beldevex.document.EElementNotFound;
import com.beldevex.gwtintf.core.GwtByteArray;
import com.beldevex.gwtintf.core.GwtHashMap;
import com.beldevex.gwtintf.core.GwtLongListResponse;
import com.beldevex.gwtintf.core.GwtTicketDef;
import com.beldevex.gwtintf.core.GwtVUnknown;

import java.util.HashMap;

public class SelectAsyncDataRecordSet implements IDataRecordSet, IKnownSizeDataset {

	GwtLongListResponse m_response;
	HashMap<String, Integer> m_colHash;
	/**
	 * A flat offset into the values list, not a row number; it moves by the column count.
	 */
	int m_index;
	int m_size;
	
	int m_dataStatus;
	
	public SelectAsyncDataRecordSet(GwtLongListResponse response) {
		m_response = response;
		
		m_colHash = new HashMap<String, Integer>();

		m_index = 0;
		for (int i = 0; i < response.colNames().size(); i++) {
				// If a column name repeats, its last position wins.
				m_colHash.put(response.colNames().get(i), new Integer(i));

		}
		// With 3 columns and 12 values this gives 4 rows; integer division drops a partial
		// trailing row, and no columns gives 0 without dividing by zero.
		m_size = m_colHash.size() == 0 ? 0 : (m_response.values().size() / m_response.colNames().size());
		m_dataStatus = response.getSourceStatus();
	}

	@Override
	public DataField fieldByName(String fieldName) throws EElementNotFound {

		int index;
		try {
			// An unknown name makes get return null, and unboxing it throws; that is reported as
			// EElementNotFound.
			index = m_colHash.get(fieldName);
		} catch (Throwable e) {
			throw new EElementNotFound("Field " + fieldName + " not found in dataset");
		}

		Object v = null;
		// An offset past the end of the values leaves v null, which becomes a null DataField
		// below.
		if (m_index + index < m_response.values().size())
				v = m_response.values().get(m_index + index);

		if (v instanceof GwtVUnknown) {
			return new DataField(v.toString(), DataField.Type.UNKNOWN);
		} else if (v == null) {
			return new DataField(null);
		} else if (v instanceof GwtTicketDef) {
			TicketDataField ret = new TicketDataField(null);
			ret.setTicket(((GwtTicketDef) v).getValue());
			return ret;
		} else if(v instanceof GwtHashMap){
			return new HashMapDataField(((GwtHashMap)v).getMap());
		} else if(v instanceof GwtByteArray){
			// Byte array values are passed on with the STRING type.
			return new DataField(((GwtByteArray)v).getValue(),DataField.Type.STRING);
		}

		// Any other value is passed on as its toString text.
		return new DataField(v.toString());
	}

	@Override
	public boolean isEof() {

		// The cursor is at end once the offset reaches the values size, or when there are no
		// columns.
		return m_index >= m_response.values().size() || m_colHash.size() == 0;
	}

	@Override
	public void next() {
		m_index += m_response.colNames().size();
	}

	@Override
	public void prev() {
		// At the first row this does nothing, so the offset is not stepped below zero.
		if (m_index > 0) {
			m_index -= m_response.colNames().size();
		}
	}

	@Override
	public int size() {

		return m_size;
	}

	@Override
	public int getDataStatus() {
		// The status is read from the response once, at construction.
		return m_dataStatus;
	}

}
