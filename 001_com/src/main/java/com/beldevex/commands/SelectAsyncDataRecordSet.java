/*
 * Walks a GwtLongListResponse whose values form one flat list in row order, with each row taking
 * as many values as there are column names. The constructor maps names to column positions and
 * counts rows. m_index points at the current row's first value; next and prev move it, and
 * fieldByName reads from it, wrapping each value in a DataField subtype chosen by its runtime
 * type.
 */
package com.beldevex.commands;

import com.beldevex.document.EElementNotFound;
import com.beldevex.gwtintf.core.GwtActivityData;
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
	 * Offset into values of the current row's first cell, and a multiple of the column count,
	 * since only next and prev change it.
	 */
	int m_index; 
	int m_size;
	int m_dataStatus;
	
	public SelectAsyncDataRecordSet(GwtLongListResponse response)
	{
		m_response = response;
		m_colHash = new HashMap<String, Integer>();
		m_index = 0;
		// A duplicate column name overwrites the earlier index, so the later position wins.
		for(int  i =0; i < response.colNames().size(); i++){
			m_colHash.put((String) response.colNames().get(i), new Integer(i));
		}
		// Integer division drops a partial last row: 3 columns and 7 values give 2 rows. The zero
		// check avoids dividing by zero when there are no columns.
		m_size = m_colHash.size() == 0 ? 0 : response.values().size() / response.colNames().size();
		m_dataStatus = response.getSourceStatus();
	}
	
	
	/**
	 * An unknown key makes the map return null, and the NullPointerException this causes is turned
	 * into EElementNotFound. Example: with 3 columns, on the second row (m_index 3), column 1
	 * reads values[4].
	 */
	public DataField fieldByName(String key) throws EElementNotFound {
		int i;
		try
		{
			i = m_colHash.get(key).intValue();
		} 
		catch (Throwable e)
		{
			throw new EElementNotFound("Field " + key + " not found in dataset");			
		}
		Object val = null;
		if (m_index + i < m_response.values().size()) {
			val = m_response.values().get(m_index + i);
		}
		
		if (val == null)
		{
			return new DataField();
		} 
		else if(val instanceof GwtTicketDef)
		{
			TicketDataField field = new TicketDataField(null);
			field.setTicket(((GwtTicketDef)val).getValue());
			return field;
		}
        else if( val instanceof GwtHashMap ) {
            return new HashMapDataField( ( (GwtHashMap) val ).getMap() );
		}
		else if( val instanceof GwtActivityData ) {
			return new ActivityDataField( (GwtActivityData) val );
		} 
		else if (val instanceof GwtVUnknown)
		{			
			return new DataField(val.toString(), DataField.Type.UNKNOWN);
		}
		else if (val instanceof GwtByteArray)
		{
			GwtByteArray gwtval = (GwtByteArray)val;
			return new DataField(gwtval.getValue(), DataField.Type.CLOB);
		}
		else
		{
			return new DataField(val.toString());
		}
	}

	public boolean isEof() {
		return (m_index >= m_response.values().size()) || ( m_colHash.size() == 0 );
	}

	public void next() {
		m_index += m_response.colNames().size();
	}

	public void prev() {
		if (m_index > 0)
		{
			m_index -= m_response.colNames().size();
		}
	}

	
	/**
	 * Number of rows the response holds.
	 */
	public int size() {
		return m_size;
	}
	
	public int getDataStatus() {
		return m_dataStatus;
	}
}
