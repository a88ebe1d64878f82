/*
 * A serializable holder of three plain strings (a field name, a function name and a result name),
 * each null until its setter is called.
 */
package com.beldevex.gwtintf.core;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtFieldFunctionRequest implements IsSerializable{
	
	/**
	 * The fields are protected, so subclasses can read and write these names directly without the
	 * accessors.
	 */
	protected String m_fieldName;
	protected String m_resultName;
	protected String m_functionName;
	
	
	public String getFieldName() {
		return m_fieldName;
	}

	public void setFieldName(String fieldName) {
		m_fieldName = fieldName;
	}

	public String getFunctionName() {
		return m_functionName;
	}

	public void setFunctionName(String functionName) {
		m_functionName = functionName;
	}

	public String getResultName() {
		return m_resultName;
	}

	public void setResultName(String resultName) {
		m_resultName = resultName;
	}
	
}
