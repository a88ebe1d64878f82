/*
 * In-memory record set in which each record is a map from field name to DataField and a single
 * cursor index selects the current record. Callers add rows, optionally sort them, then walk with
 * next until isEof, reading values through fieldByName. clear empties the rows and rewinds the
 * cursor.
 */
package com.beldevex.commands;

import com.beldevex.document.EElementNotFound;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SimpleDataRecordSet implements IDataRecordSet {
	
	private List<HashMap<String, DataField>> m_records = new Vector<HashMap<String, DataField>>();
	private int m_current;
	
	public void clear() {
		m_records.clear();
		m_current = 0;
	}
	
	/**
	 * Each entry is a field name, optionally followed by whitespace and "desc" for descending
	 * order. Any other second word sorts ascending, and entries with more than two words are
	 * skipped. Values compare as strings, so "10" sorts before "9". A null list leaves the order
	 * unchanged.
	 */
	public void sort(final List<String> fields) {
		if (fields != null)
			Collections.sort(m_records, new Comparator<HashMap<String, DataField>>() {
	
				@Override
				public int compare(HashMap<String, DataField> o1,
						HashMap<String, DataField> o2) {
					for (String key : fields) {
	
						String[] keyparts = key.split("\\s");
						
						
						
						if (keyparts.length == 1) {
							if (o1.get(key) == null || o2.get(key) == null) {
								// A missing field aborts the sort with this exception instead of
								// ordering the rows.
								throw new EElementNotFound("Field [" + key + "] not found in dataset");
							}
							
							String v1 = o1.get(key).getAsString();
							String v2 = o2.get(key).getAsString();
		
							if (v1.compareTo(v2) != 0) {
								return v1.compareTo(v2);
							}							
						} else if (keyparts.length == 2) {
							String v1 = o1.get(keyparts[0]).getAsString();
							String v2 = o2.get(keyparts[0]).getAsString();
							if ("desc".equalsIgnoreCase(keyparts[1])) {
								if (v2.compareTo(v1) != 0) {
									return v2.compareTo(v1);
								}							
							} else {
								if (v1.compareTo(v2) != 0) {
									return v1.compareTo(v2);
								}
							}
						}
					}
					
					return 0;
				}
	
				
			});
	}

	@Override
	public DataField fieldByName(String name) throws EElementNotFound {
		HashMap<String, DataField> row = m_records.get(m_current);
		Object data = row.get(name);
		if (data == null) {
			throw new EElementNotFound("Field [" + name + "] not found in dataset");
		}
		return (DataField) data;
	}

	@Override
	public boolean isEof() {
		if (m_current < m_records.size()) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void next() {
		m_current++;
	}
	
	@Override
	public void prev() {
		m_current--;
	}

	@Override
	public int getDataStatus() {
		return 0;
	}
	
	public void add(HashMap<String, DataField> row) {
		m_records.add(row);
	}
}
