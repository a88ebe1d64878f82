package com.beldevex.server.soap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.beldevex.utils.IName;

/**
 * Asks a field function (a FieldFunction class) to compute a result column from a field.
 */
public class FieldFunctionRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_fieldName;
	private String m_functionName;
	private String m_resultName;
	private Map<String, Object> m_params = new HashMap<String, Object>();

	public FieldFunctionRequest() {
	}

	public FieldFunctionRequest(String fieldName, String functionName, String resultName) {
		m_fieldName = fieldName;
		m_functionName = functionName;
		m_resultName = resultName;
	}

	public FieldFunctionRequest(IName field, Class<?> function, IName result) {
		this(field.getName(), function.getName(), result.getName());
	}

	public FieldFunctionRequest(IName field, Class<?> function, String resultName) {
		this(field.getName(), function.getName(), resultName);
	}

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

	public Map<String, Object> getParams() {
		return m_params;
	}

	public void setParams(Map<String, Object> params) {
		m_params = null == params ? new HashMap<String, Object>() : params;
	}
}
