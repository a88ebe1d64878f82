/*
 * A dataset field with an aggregate function name. It keeps its name and dataset name in its own
 * fields instead of the macro parameters the base class uses.
 */
package com.beldevex.document.elements;

import com.beldevex.document.TicketUtils;

import java.io.Serializable;

public class AggregateFieldDef extends DatasetFieldDef implements Serializable{
	private static final long serialVersionUID = 7766939438202949061L;
	private String m_func;
	private String m_datasetName;
	private String m_name;
	@Override
	public void setName(String name) {
		m_name = name;
	}
	@Override
	public String getName() {
		return m_name;
	}
	public AggregateFieldDef(String name, String func){
		super(name);
		m_func = func;
		// The base constructor has already called the overridden setName, so m_name holds name
		// here. It also set an internal id, which this line replaces with a fresh one.
		setInternalId(TicketUtils.generateId(this));
	}
	public AggregateFieldDef(){
		this(null, null);
	}
	public void setAggregateFunc(String func){
		m_func = func;
	}
	public String getAggregateFunc(){
		return m_func;
	}
	@Override
	public String getDatasetName() {
		return m_datasetName;
	}
	@Override
	public void setDatasetName(String name) {
		m_datasetName = name;
	}
}
