/*
 * A cursor over an in-memory list of rows, where each row maps field names to DataField values and
 * the position starts at row zero.
 */
package com.beldevex.common.datasets;

import com.beldevex.commands.DataField;
import com.beldevex.commands.IDataRecordSet;
import com.beldevex.commands.IKnownSizeDataset;
import com.beldevex.document.EElementNotFound;

import java.util.ArrayList;
import java.util.HashMap;

public class PKDatasetRecordSet implements IDataRecordSet, IKnownSizeDataset {

	ArrayList<HashMap<String, DataField>> m_data;
	int m_row = 0;

	@Override
	public int size() {
		return m_data.size();
	}

	@Override
	public boolean isEof() {
		// next() never stops at the last row, so the cursor counts as at end once the position
		// reaches or passes size; an empty list is always at end.
		return size() == 0 || m_row >= size();
	}

	@Override
	public void next() {
		m_row++;
	}

	@Override
	public void prev() {
		// Stepping back stops at row zero, so the position never goes negative.
		if (m_row > 0){
			m_row--;
		}
	}

	@Override
	public DataField fieldByName(String fieldName) throws EElementNotFound {
		// Reading at end throws rather than indexing past the list.
		if(isEof())throw new EElementNotFound("at eof");
		
		DataField f = m_data.get(m_row).get(fieldName);
		if (f == null) {
			throw new EElementNotFound("field " + fieldName + " not found");
		}
		return f;
	}

	@Override
	public int getDataStatus() {
		// Always reports status 0.
		return 0;
	}

	public PKDatasetRecordSet(ArrayList<HashMap<String, DataField>> data) {
		super();
		m_data = data;
	}

}
