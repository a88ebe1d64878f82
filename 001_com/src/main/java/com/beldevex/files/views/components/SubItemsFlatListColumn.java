/*
 * Names one column of a sub-items flat list by its field name, such as severity or due_datetime.
 */
package com.beldevex.files.views.components;

public class SubItemsFlatListColumn {
	
	public SubItemsFlatListColumn(String colName){
		m_colName = colName;
	}
	
	String m_colName;

	public String getColName() {
		return m_colName;
	}

	public void setColName(String colName) {
		this.m_colName = colName;
	} 
}
