package com.beldevex.server.plugins.kernel.filesystem.filedata;

import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.filedata.IFieldReader;
import com.beldevex.server.srvapi.filesystem.filedata.IWorkingFields;
import com.beldevex.utils.IName;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Working copy of one owner's fields. Values are read through the reader on first use (a new
 * owner has nothing stored, so it reads nothing); the value a field had before its first change
 * is kept as the old value. Changes stay visible after flush(), for the triggers that run after
 * the write. "Saved" values are the db values the writer stored for changed fields; changing a
 * field again drops its saved value, so it is written again.
 */
public class WorkingFields implements IWorkingFields {
	private final long m_notNullParentId;
	private final IFieldReader m_reader;
	private boolean m_bNew;
	private final Map<String, Object> m_values = new HashMap<String, Object>();
	private final Map<String, Object> m_oldValues = new HashMap<String, Object>();
	private final Set<String> m_changed = new LinkedHashSet<String>();
	private final Map<String, Object> m_saved = new HashMap<String, Object>();

	/**
	 * @param notNullParentId owner id (the parent file id, or the file's own row id for custom fields)
	 * @param reader reads stored values
	 * @param bNew nothing is stored yet
	 */
	public WorkingFields(long notNullParentId, IFieldReader reader, boolean bNew) {
		m_notNullParentId = notNullParentId;
		m_reader = reader;
		m_bNew = bNew;
	}

	private Object read(String fieldName) {
		return m_bNew ? null : m_reader.read(fieldName);
	}

	@Override
	public long getNotNullParentId() {
		return m_notNullParentId;
	}

	@Override
	public Set<String> getChangedFields() {
		return m_changed;
	}

	@Override
	public Object getFieldData(String fieldName) {
		if (!m_values.containsKey(fieldName)) {
			m_values.put(fieldName, read(fieldName));
		}
		return m_values.get(fieldName);
	}

	@Override
	public Object getFieldData(IName field) {
		return getFieldData(field.getName());
	}

	@Override
	public Object getOldFieldData(String fieldName) {
		if (m_oldValues.containsKey(fieldName)) {
			return m_oldValues.get(fieldName);
		}
		// never changed: the old value is the current one
		return getFieldData(fieldName);
	}

	@Override
	public Object getOldFieldData(IName field) {
		return getOldFieldData(field.getName());
	}

	@Override
	public void setFieldData(String fieldName, Object data) {
		if (!m_oldValues.containsKey(fieldName)) {
			m_oldValues.put(fieldName, getFieldData(fieldName));
		}
		m_values.put(fieldName, data);
		m_changed.add(fieldName);
		m_saved.remove(fieldName);
	}

	@Override
	public void setFieldData(IName field, Object data) {
		setFieldData(field.getName(), data);
	}

	@Override
	public boolean wasChanged(String fieldName) {
		return m_changed.contains(fieldName);
	}

	@Override
	public boolean wasChanged(IName field) {
		return wasChanged(field.getName());
	}

	/**
	 * The owner is stored from now on, so unread values come from the reader.
	 */
	@Override
	public void flush() {
		m_bNew = false;
		m_reader.flush();
	}

	@Override
	public IField getField(String fieldName) throws EFiles.EFieldNotFound {
		return m_reader.getField(fieldName);
	}

	@Override
	public boolean isSaved(String key) {
		return m_saved.containsKey(key);
	}

	@Override
	public void setSaved(String key, Object value) {
		m_saved.put(key, value);
	}

	@Override
	public Object getSaved(String key) {
		return m_saved.get(key);
	}
}
