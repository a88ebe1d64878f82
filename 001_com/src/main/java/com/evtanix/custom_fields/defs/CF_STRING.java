package com.evtanix.custom_fields.defs;

import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;

/**
 * String custom field. Non-string values are stored as their text; VNone (unset) and null pass
 * unchanged. A legacy value goes through the field's legacy value filter first.
 */
public class CF_STRING extends FTF_FIELD {

	public CF_STRING() {
	}

	static Object toStr(Object value) {
		if (null == value || value instanceof VNone || value instanceof String)
			return value;
		return value.toString();
	}

	@Override
	public Object filterInput(Object value) {
		return toStr(super.filterInput(value));
	}

	public Object getDbValue(IWorkingFields data) {
		return toStr(data.getFieldData(getName()));
	}

	@Override
	public Object getDbAppValue(Object value) {
		return toStr(value);
	}

	@Override
	public Object convertLegacyField(Object value) {
		return toStr(super.convertLegacyField(value));
	}
}
