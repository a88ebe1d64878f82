package com.evtanix.custom_fields.defs;

import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;

/**
 * Integer custom field. Values are kept as Integer; numbers and numeric strings are converted.
 * VNone (unset) and null pass unchanged.
 */
public class CF_INT extends FTF_FIELD {

	public CF_INT() {
	}

	static Object toInt(Object value) {
		if (null == value || value instanceof VNone)
			return value;
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		if (value instanceof Number)
			return ((Number) value).intValue();
		String s = value.toString().trim();
		if (s.length() == 0)
			return null;
		return Integer.valueOf(s);
	}

	@Override
	public Object filterInput(Object value) {
		return toInt(super.filterInput(value));
	}

	public Object getDbValue(IWorkingFields data) {
		return toInt(data.getFieldData(getName()));
	}

	@Override
	public Object getDbAppValue(Object value) {
		return toInt(value);
	}

	@Override
	public Object getResponseValue(Object value) {
		return toInt(value);
	}

	@Override
	public Object convertLegacyField(Object value) {
		return toInt(super.convertLegacyField(value));
	}
}
