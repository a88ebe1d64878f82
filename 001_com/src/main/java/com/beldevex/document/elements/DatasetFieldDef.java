/*
 * A field macro inside a dataset. Its name, dataset name, format, visibility and id are stored as
 * macro parameters under TicketFieldMacroDef keys, and an internal id is kept apart from them. The
 * constructors set the name and format, then the internal id, then make the field visible and set
 * the macro name.
 */
package com.beldevex.document.elements;

import com.beldevex.document.TicketUtils;
import com.beldevex.document.elements.macros.TicketSimpleMacro;
import com.beldevex.document.elements.macros.def.intf.ITicketMacro;
import com.beldevex.document.elements.macros.def.single.TicketFieldMacroDef;

import java.io.Serializable;

public class DatasetFieldDef extends TicketSimpleMacro implements Serializable
,ITicketMacro
{
	private static final long serialVersionUID = -1074541435210259284L;
	
	private String m_internalId;

	public void setName(String name){
		setParam(TicketFieldMacroDef.NAME, name);
	}
	
	public String getName(){
		return getParam(TicketFieldMacroDef.NAME);
	}

	public String getInternalId(){
		return m_internalId;
	}
	
	/**
	 * Protected so that subclasses such as AggregateFieldDef can replace the id.
	 */
	protected void setInternalId(String id){
		m_internalId = id;
	}

	public String getDatasetName() {
		return getParam(TicketFieldMacroDef.DATASET);
	}
	public void setDatasetName(String datasetName) {
		setParam(TicketFieldMacroDef.DATASET,datasetName);
	}
	
	public DatasetFieldDef(String name){
		this(name, null);
	}
	public DatasetFieldDef(String name, String format){
		setName(name);
		setFormat(format);
		setInternalId(TicketUtils.generateId(this));
		setVisible(true);
		setMacroDefName(TicketFieldMacroDef.MACRO);
	}
	
	/**
	 * Leaves name and format null, but the field is still visible and has an internal id.
	 */
	public DatasetFieldDef(){
		this(null);
	}
	
	public void setFormat(String format){
		setParam(TicketFieldMacroDef.FORMAT,format);
	}
	
	public String getFormat(){
		return getParam(TicketFieldMacroDef.FORMAT);
	}
	
	public void setVisible(boolean visible){
		setParam(TicketFieldMacroDef.VISIBLE, visible ? "true":"false");
	}
	
	public boolean isVisible(){
		// True for "true" in any case or for "1". A missing or other value means hidden.
		return "true".equalsIgnoreCase(getParam(TicketFieldMacroDef.VISIBLE)) || "1".equals(getParam(TicketFieldMacroDef.VISIBLE));
	}

	public void setId(String value) {
		setParam(TicketFieldMacroDef.ID, value);			
	}

	public String getId() {
		return getParam(TicketFieldMacroDef.ID);			
	}

}
