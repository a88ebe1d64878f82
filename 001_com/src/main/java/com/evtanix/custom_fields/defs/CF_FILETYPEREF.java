package com.evtanix.custom_fields.defs;

import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.ApiStack;

/**
 * Custom field holding the id of a file (user, issue type, delegate node, custom form). Values
 * are kept as Long; the display value is the name of the referenced file.
 */
public class CF_FILETYPEREF extends FTF_FIELD {

	public CF_FILETYPEREF() {
	}

	static Object toLong(Object value) {
		if (null == value || value instanceof VNone)
			return value;
		if (value instanceof Number)
			return ((Number) value).longValue();
		String s = value.toString().trim();
		if (s.length() == 0)
			return null;
		return Long.valueOf(s);
	}

	@Override
	public Object filterInput(Object value) {
		return toLong(super.filterInput(value));
	}

	public Object getDbValue(IWorkingFields data) {
		return toLong(data.getFieldData(getName()));
	}

	@Override
	public Object getDbAppValue(Object value) {
		return toLong(value);
	}

	@Override
	public Object getResponseValue(Object value) {
		return toLong(value);
	}

	@Override
	public Object convertLegacyField(Object value) {
		return toLong(super.convertLegacyField(value));
	}

	@Override
	public IFiletype.IDisplayValueGetter getDisplayValueFromResponseGetter() {
		return new DVG_FileName();
	}

	/**
	 * Shows the name of the referenced file; an id without a file is shown as it is.
	 */
	static class DVG_FileName extends Filetype.DisplayValueGetter {
		IFileApi.IGeneral m_gen = ApiStack.getInterface(IFileApi.IGeneral.class);

		@Override
		public Object getNotNullDisplayValue(Object value) {
			Long refId = (Long) toLong(value);
			Object[] name = m_gen.queryTableFields(refId, TFile.class.getName(), TFile.name.getName());
			if (null == name)
				return value;
			return name[0];
		}
	}
}
