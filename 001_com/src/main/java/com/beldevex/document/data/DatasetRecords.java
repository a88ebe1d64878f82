package com.beldevex.document.data;

import java.util.ArrayList;
import java.util.List;

/**
 * DatasetRecords is collection of {@link DatasetRecord}s, it is collection of rows.
 * It is one of two types of content of a grouping.
 * 
 */
public class DatasetRecords extends GroupingContent {
	private List<DatasetRecord> m_rows;
	/**
	 * Constructs DatasetRecords with empty collection of rows
	 * 
	 */
	public DatasetRecords(){
		m_rows = new ArrayList<DatasetRecord>();
	}
	
	/**
	 * Returns quantity of rows in collection.
	 * 
	 * @return quantity of rows in collection
	 */
	public int size(){
		return m_rows.size();
	}
	
	/**
	 * Get {@link DatasetRecord} with index from collection.
	 * 
	 * @return {@link DatasetRecord} with index from collection
	 */
	public DatasetRecord getRecord(int index){
		// Throws IndexOutOfBoundsException outside 0 to size()-1.
		return m_rows.get(index);
	}
	
	/**
	 * Adds {@link DatasetRecord}, row to collection.
	 * 
	 * @param datasetRecord {@link DatasetRecord}, row to add to collection
	 */
	public void addRecord(DatasetRecord datasetRecord){
		datasetRecord.setDatasetRecords(this);
		m_rows.add(datasetRecord);
	}
	
	/**
	 * Remove {@link DatasetRecord}, row with index from collection.
	 * 
	 * @param index index of row to remove.
	 */
	public void deleteRecord(int index) {
		// Later rows shift down one index; the removed row keeps its back-link.
		m_rows.remove(index);
	}
}
