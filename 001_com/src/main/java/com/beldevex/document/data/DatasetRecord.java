package com.beldevex.document.data;

import com.beldevex.document.EElementNotFound;

import java.util.HashMap;
import java.util.Map;

/**
 * DatasetRecord is record (row) of Dataset.
 * record contains collection of DatasetFields and may contain {@link Dataset}
 * 
  */
public class DatasetRecord {	
	
	private DatasetRecords m_parent;
	
	/**
	 * Keyed by field name, so each name holds at most one field.
	 */
	private Map<String, DatasetField> m_fields;
	
	private Dataset m_dataset;
	
	private boolean m_hasDataset;
	
	private String m_id;
	
	/**
	 * Construct new DatasetRecord with empty collection of {@link DatasetField}s and 
	 * without child {@link Dataset}.
	 * 
	 */
	public DatasetRecord() {
		// Id combines the identity-based hash with the creation time in millis.
		generateId(this);
		m_fields = new HashMap<String, DatasetField>();
		m_hasDataset = false;
	}
	
	/**
	 * Gets {@link DatasetField} from collection of fields by its name.
	 * 
	 * @param name name of field
	 * @return {@link DatasetField} with defined name
	 * @throws EElementNotFound if {@link DatasetField} was not found.
	 */
	public DatasetField fieldByName(String name) throws EElementNotFound{
		DatasetField field = m_fields.get(name);
		if(field == null) {
			// Throws rather than returning null, so callers need no null check.
			throw new EElementNotFound("DatasetField with name "+name+" was not found.");
		}
		return field;
	}
	
	/**
	 * Returns quantity of {@link DatasetField}s in collection.
	 * 
	 * @return quantity of {@link DatasetField}s in collection
	 */
	public int size() {
		return m_fields.size();
	}

	/**
	 * Add DatasetField to collection of fields.
	 * 
	 * @param field field to be added 
	 */
	public void addField(DatasetField field) {
		field.setDatasetRecord(this);
		// A field with an existing name replaces the earlier one.
		m_fields.put(field.getName(), field);
	}
	
	/**
	 * Delete {@link DatasetField} from collection.
	 * 
	 * @param name Name of {@link DatasetField} to remove 
	 */
	public void deleteField(String name) {
		// A missing name is a no-op; a removed field keeps its back-link.
		m_fields.remove(name);
	}
	
	/**
	 * Gets parent {@link DatasetRecords} which contents this DatasetRecord.
	 * 
	 * @return parent which contents this DatasetRecord.
	 */
	public DatasetRecords getDatasetRecords() {
		return m_parent;
	}
	
	/**
	 * Sets parent {@link DatasetRecords} which contents this DatasetRecord.
	 * 
	 * @param parent which contents this DatasetRecord.
	 */
	public void setDatasetRecords(DatasetRecords parent) {
		m_parent = parent;
	}
	
	/**
	 * Gets {@link Dataset} contents in {@link DatasetRecord}
	 * 
	 * @return Dataset contents in {@link DatasetRecord}
	 */
	public Dataset getDataset() {
		return m_dataset;
	}
	
	/**
	 * Sets {@link Dataset} contents in {@link DatasetRecord}
	 * 
	 * @param dataset Dataset contents in {@link DatasetRecord}
	 */
	public void setDataset(Dataset dataset) {
		dataset.setParent(this);
		m_dataset = dataset;
		// Stays true once set; there is no way to clear it.
		m_hasDataset = true;
	}
	
	/*
	 * Returns true if {@link DatasetRecord} 
	 * is parent for {@link Dataset}
	 * 
	 * @return true if has child {@link Dataset}
	 */
	public boolean hasDataset() {
		return m_hasDataset;
	}
	
	protected void generateId(Object obj) {
        int objId = obj.hashCode();
        int time = (int) System.currentTimeMillis();
        if (time < 0) 
            time = 0 - time;
        m_id =  Integer.toHexString(objId) + Integer.toHexString(time);
	}
	
	public String getId() {
		return m_id;
	}
}
