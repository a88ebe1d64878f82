package com.evtanix.custom_fields.defs;

import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.srvapi.INamedDbId;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

/**
 * Custom field holding a named db id (for example a workflow id made by
 * INamedDbId.createId(qualifiedKey)). Values are kept as Long; the display value is the localized
 * "&lt;name&gt;.name" entry, else the last dotted segment of the name.
 */
public class CF_NAMEDDBIDREF extends FTF_FIELD {

	public CF_NAMEDDBIDREF() {
	}

	@Override
	public Object filterInput(Object value) {
		value = CF_FILETYPEREF.toLong(super.filterInput(value));
		if (value instanceof Long) {
			// looked up only to check that the id is known
			if (null == ((INamedDbId) ApiStack.getInterface(INamedDbId.class)).getName((Long) value))
				throw new IllegalArgumentException("Unknown named db id: " + value);
		}
		return value;
	}

	public Object getDbValue(IWorkingFields data) {
		return CF_FILETYPEREF.toLong(data.getFieldData(getName()));
	}

	@Override
	public Object getDbAppValue(Object value) {
		return CF_FILETYPEREF.toLong(value);
	}

	@Override
	public Object getResponseValue(Object value) {
		return CF_FILETYPEREF.toLong(value);
	}

	@Override
	public Object convertLegacyField(Object value) {
		return CF_FILETYPEREF.toLong(super.convertLegacyField(value));
	}

	@Override
	public IFiletype.IDisplayValueGetter getDisplayValueFromResponseGetter() {
		return new DVG_NamedDbId();
	}

	static class DVG_NamedDbId extends Filetype.DisplayValueGetter {
		INamedDbId m_nid = ApiStack.getInterface(INamedDbId.class);
		IServerBundleCache m_sbc = ApiStack.getInterface(IServerBundleCache.class);

		@Override
		public Object getNotNullDisplayValue(Object value) {
			String idType = m_nid.getName((Long) CF_FILETYPEREF.toLong(value));
			if (null == idType)
				return value;
			String displayName = m_sbc.getString("qualified", idType + ".name", "???");
			if ("???".equals(displayName))
				displayName = idType.substring(idType.lastIndexOf(".") + 1);
			return displayName;
		}
	}
}
