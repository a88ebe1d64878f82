/*
 * Typed value holder that keeps every value as a string plus a Type tag and converts it on read.
 * Equality and hashing use only the string form, so the type tag plays no part: a STRING field "5"
 * equals a LONG field built from 5. Subclasses add extra state and override copy so that
 * duplicates keep their own class.
 */
package com.beldevex.commands;

import java.io.Serializable;

public class DataField implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {STRING, INT, CLOB, LONG, DOUBLE,
		UNKNOWN, NONE, CUSTOM};

	public boolean isNumeric() {
		return m_dataType == Type.INT || m_dataType == Type.DOUBLE || m_dataType == Type.LONG;
	}
	
	protected void setDataType(Type dataType) {
		m_dataType = dataType;
	}

	protected String getInternalData() {
		return m_data;
	}
	
	public void setInternalData(String data) {
		m_data = data;
	}
	public DataField(String data, Type dataType) {
		m_data = data;
		m_dataType = dataType; 
	}
	
	public DataField copy() {
		return new DataField(m_data, getDataType());
	}
	
	private String m_data = null;
	
	public DataField(String data) {
		m_data = data;
		m_dataType = Type.STRING;
	}

	public DataField (long data) {
		m_data = String.valueOf(data);
		m_dataType = Type.LONG;
	}

	private Type m_dataType = Type.UNKNOWN;
	
	public DataField() {
	}
	
	public Type getDataType() {
		return m_dataType;
	}
	
	public boolean isNull() {
		return m_data == null;
	}
	public boolean isUnknown() {
		return m_dataType == Type.UNKNOWN;
	};
	
	public boolean isNone() {
		return m_dataType == Type.NONE;
	};
	
	/**
	 * Two null fields are equal. A null field and a non-null field are not, even when the non-null
	 * one holds an empty string.
	 */
	public boolean _equals(DataField obj) {
		if (isNull() && obj.isNull()) {
			return true;
		} else if (isNull() || obj.isNull()) {
			return false;
		} else {
			return getAsString().equals(obj.getAsString());
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataField) 
			return _equals((DataField)obj);
		else
			return false;
	}
	
	@Override
	public int hashCode() {
		// Null hashes to 0, matching _equals, which treats all null fields as equal.
		return isNull() ? 0 : getAsString().hashCode();
	}
	
	public String getAsString() {
		if (null == m_data)
			return "";
		else
			return m_data;
	}
	
	@Override
	public String toString() {
		return getAsString();
	};
	
	public int getAsInt() {
		
		if (isNull() || null == m_data)
			return 0;
		
		try {
			// DOUBLE data is rounded first, so "2.5" gives 3. Other types are parsed as int, and
			// text that does not parse, such as "abc" or "3000000000" (beyond the int range),
			// yields 0.
			if (Type.DOUBLE == m_dataType)
				return (int) Math.round(getAsDouble());
			else
				return Integer.parseInt(m_data);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public double getAsDouble() {
		if (isNull() || null == m_data)
			return 0;
		
		try {
			return Double.parseDouble(m_data);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public long getAsLong() {
		if (isNull() || null == m_data)
			return 0;
		
		try {
			if (Type.DOUBLE == m_dataType)
				return Math.round(getAsDouble());
			else
				return Long.parseLong(m_data);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
