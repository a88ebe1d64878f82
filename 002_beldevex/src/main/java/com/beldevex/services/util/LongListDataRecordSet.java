/*
 * A row cursor over a SOAP LongListResponse, laid out and moved like the Gwt variant. Here
 * fieldByName converts each raw value into a DataField typed by the value's runtime class.
 */
package com.beldevex.services.util;

import com.beldevex.commands.DataField;
import com.beldevex.commands.IDataRecordSet;
import com.beldevex.commands.TicketDataField;
import com.beldevex.document.EElementNotFound;
import com.beldevex.server.soap.CLOBValue;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.VUnknown;

import java.util.HashMap;

public class LongListDataRecordSet implements IDataRecordSet {
	LongListResponse m_response;
	HashMap<String, Integer> m_colHash;
	int m_index;

	int m_dataStatus;

	public int getDataStatus() {
		return m_dataStatus;
	}

	public LongListDataRecordSet(LongListResponse resp) {
		m_response = resp;
		m_colHash = new HashMap<String, Integer>();
		m_index = 0;
		m_dataStatus = resp.getSourceStatus();
		for (int i = 0; i < resp.colNames().size(); i++)
			m_colHash.put(resp.colNames().get(i), new Integer(i));
	}

	@Override
	public DataField fieldByName(String fieldName) throws EElementNotFound {
		Integer in = m_colHash.get(fieldName);
		if (in == null)
			throw new EElementNotFound("Field " + fieldName + " not found in dataset");
		Object v = null;
		if (m_index + in < m_response.values().size())
			v = m_response.values().get(m_index + in);
		// VUnknown is checked first and gives an empty field of type UNKNOWN. A null value,
		// including any read past the end of values, gives a DataField built from null.
		if (v instanceof VUnknown) {
			return new DataField("",DataField.Type.UNKNOWN);
		} else if(v == null){
			return new DataField(null);
		}
		else if (v instanceof CLOBValue) {
			// CLOB values are converted into a ticket by RequestUtils and wrapped in a
			// TicketDataField.
			return new TicketDataField(RequestUtils.getTicketFromCLOB((CLOBValue) v));
		} else if (v instanceof Long) {
			// Long keeps its numeric form, Integer and Double are passed as text tagged with their
			// type, and any other object falls back to its toString.
			return new DataField(((Long) v).longValue());
		} else if (v instanceof Integer) {
			return new DataField(v.toString(),DataField.Type.INT);
		} else if (v instanceof Double) {
			return new DataField(v.toString(),DataField.Type.DOUBLE);
		} else
			return new DataField(v.toString());
	}

	public boolean isEof() {
		// With no columns the set reports end at once, because next would otherwise step by zero
		// forever.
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
