/*
 * Holds a list of field definitions and a list of values, serialized to and from a VObject as two
 * list properties under PROP_FIELD_DEFS and PROP_VALUES. fromVObject hands the lists it currently
 * holds to getListProp, and the setters replace them without copying.
 */
package com.beldevex.server.vobjects;

import com.beldevex.server.soap.VObject;

import java.util.ArrayList;

public class ResultList implements VObject.IVOSerializable {
	ArrayList<String> m_fieldDefs = new ArrayList<String>();
	ArrayList<Object> m_values = new ArrayList<Object>();
	public static final String PROP_FIELD_DEFS = "fieldDefs";
	public static final String PROP_VALUES = "values";

	public ArrayList<String> getFieldDefs() {
		return m_fieldDefs;
	}

	public void setFieldDefs(ArrayList<String> fieldDefs) {
		m_fieldDefs = fieldDefs;
	}

	public ArrayList<Object> getValues() {
		return m_values;
	}

	public void setValues(ArrayList<Object> values) {
		m_values = values;
	}

	public void fromVObject(VObject vObj) {
		vObj.getListProp(m_fieldDefs, PROP_FIELD_DEFS);
		vObj.getListProp(m_values, PROP_VALUES);
	}

	public VObject toVObject() {
		VObject res = new VObject(this);
		res.setListProp(PROP_FIELD_DEFS, m_fieldDefs);
		res.setListProp(PROP_VALUES, m_values);
		return res;
	}
}
