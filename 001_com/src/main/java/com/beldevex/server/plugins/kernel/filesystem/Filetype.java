/*
 * Holds the in-memory description of a filetype: its header values, its tables, the fields of
 * those tables indexed both by name and by id, its inner type headers and its triggers. addTable
 * registers every field of the table in both indexes after letting the field check itself against
 * this filetype. addField(String, IField) and dropField keep the table and both indexes in step.
 * Nested classes supply named ids compared by id, field and trigger base types, and a display
 * value getter. copy replays the tables, inner headers and triggers into another Control.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_BINARYINTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_CLOBWIKI;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_EXTERNALVERSIONEDBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SIMPLE;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_VERSIONEDBLOB;
import com.beldevex.server.soap.VNone;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.soap.VUnknown;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeader;
import com.beldevex.server.srvapi.filesystem.INamedId;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.IName;
import com.beldevex.utils.StringSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Filetype implements IFiletype, IFiletype.Control {
	private HashSet<IFiletypeHeader> m_innerHeaders = new HashSet<IFiletypeHeader>();
	protected long m_id;
	private final String m_name;
	private final String m_extendee;
	private final ExtensionMode m_extMode;
	private HashMap<String, ITable> m_tables;
	private HashMap<String, IField> m_fields;
	protected HashMap<Long, IField> m_fieldByIds;
	private TriggerSet m_triggers;
	private final long m_flags;
	boolean m_isPkgCalculcated;
	String m_pkg;
	
	public static class NamedId implements INamedId{
		long m_id;
		String m_name;
		public long getId() {
			return m_id;
		}
		public String getName() {
			return m_name;
		}
		public void setId(long id) {
			m_id = id;
		}
		public void setName(String name) {
			m_name = name;
		}
		/**
		 * Identity rests on the id alone: equals accepts any INamedId with the same id and
		 * hashCode hashes only m_id, so names play no part in sets or maps.
		 */
		@Override
		public int hashCode() {
			return Long.valueOf(m_id).hashCode();
		}
		@Override
		public String toString() {
			return getName();
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj==null||!(obj instanceof INamedId)) {
				return false;
			}
			INamedId other = (INamedId) obj;
			return getId()==other.getId();
		}
	}
		
	public static class Field extends FTF_FIELD {
		public static class VersionedBLOB extends FTF_VERSIONEDBLOB{}
		public static class SystemDatetime extends FTF_SYSTEMDATETIME{}
		public static class BinaryInternalBLOB extends FTF_BINARYINTERNALBLOB{}
		public static class InternalBLOB extends FTF_INTERNALBLOB{}
		public static class NamedDbIdRef extends FTF_NAMEDDBIDREF{
			public NamedDbIdRef() {
			}
			public NamedDbIdRef(String name) {
				super(name);
			}
		}
		public static class FileTypeRef extends FTF_FILETYPEREF{
			public FileTypeRef(){}
			public FileTypeRef(String name, String filetypeKey) {
				super(name, filetypeKey);
				
			}
			public FileTypeRef(String name, Class filetype) {
				super(name, filetype);
			}
		}
		public static class Simple extends FTF_SIMPLE{
			public Simple(String name, SimpleType st) {
				super(name, st);
			}
			public Simple(String name, SimpleType st, Object defVal) {
				super(name, st, defVal);
			}
			public Simple(String name, int length) {
				super(name, length);
			}
			public Simple(String name) {
				super(name);
			}
			public Simple(String name, int length, String defVal) {
				super(name, length, defVal);
			}
			public Simple(){}
		}
		public static class SimpleIdField extends Simple {
			@Override
			public Object getDbAppValue(Object v) {
				return null==v?null:Long.valueOf(((Number)v).longValue());
			}

			@Override
			public Object getHistoryResponseValue(String v) {
				// History values arrive as text; non-numeric text makes parseLong throw
				// NumberFormatException.
				return null==v?null:Long.valueOf(Long.parseLong(v));
			}
		}
		public static class CLOBWiki extends FTF_CLOBWIKI {
			public CLOBWiki() {
			}
			public CLOBWiki(String name) {
				super(name);
			}
		}
		public static class WorkflowBLOB extends InternalBLOB{}
		public static class ActivityData extends InternalBLOB{
			@Override
			public Object getResponseValue(Object v) {
				String res = (String)super.getResponseValue(v);
				if(null==res){
					return res;
				}else{
					return StringSerializer.string2Object(res);
				}
			}
		}
		public static class ExternalVersionedBLOB extends FTF_EXTERNALVERSIONEDBLOB{}
	}

	/**
	 * A trigger's name is always its class name, and toVObject sends only that name with no
	 * payload, so fromVObject has nothing to read. Equality still comes from the id inherited from
	 * NamedId.
	 */
	public static class Trigger extends NamedId implements ITrigger, VObject.IVOSerializable {

		public static abstract class FieldTrigger extends Trigger implements IFieldTrigger {
			public FieldTrigger() {
			}
		}

		public static abstract class RowTrigger extends Trigger
		implements IRowTrigger {
		}


		public void fromVObject(VObject vObj) {
		}

		public VObject toVObject() {
			return new VObject(getClass().getName(), null);
		}

		@Override
		public String getName() {
			return getClass().getName();
		}

	}
	

	public static class DisplayValueGetter implements IDisplayValueGetter{
		/**
		 * Filetype the displayed field belongs to; null when not known.
		 */
		protected final IFiletype m_filetype;

		public DisplayValueGetter() {
			this(null);
		}

		public DisplayValueGetter(IFiletype ft) {
			m_filetype = ft;
		}

		/**
		 * Null returns null, and VUnknown and VNone markers come back as fresh instances of the
		 * same marker, so an override of getNotNullDisplayValue only sees real values.
		 */
		public Object getDisplayValue(Object srcValue) {
			if(null==srcValue) return null;
			else if (srcValue instanceof VUnknown) {
				return new VUnknown();
			}
			else if (srcValue instanceof VNone) {
				return new VNone();
			}
			else {
				return getNotNullDisplayValue(srcValue);
			}
		}

		public Object getNotNullDisplayValue(Object srcValue) {
			return srcValue;
		}
	}
	
	/**
	 * Copies the header values once; the tables, fields and triggers start empty and are filled
	 * through addTable and addTrigger.
	 */
	public Filetype(IFiletypeHeader header) {
		m_id = header.getId();
		m_name = header.getName();
		m_extendee = header.getExtendeeName();
		m_extMode = header.getExtensionMode();
		m_flags = header.getFlags();
		m_tables = new HashMap<String, ITable>();
		m_fields = new HashMap<String, IField>();
		m_fieldByIds = new HashMap<Long, IField>();
		m_triggers = new TriggerSet();
	}

	public IField queryField(String fieldName) {
		return m_fields.get(fieldName);
	}

	/**
	 * Logs the known field names at trace level before throwing, to show what the lookup was
	 * compared against.
	 */
	public IField getField(String fieldName) throws EFiles.EFieldNotFound {
		IField res = m_fields.get(fieldName);
		if(res==null) {
			ApiAlgs.getLog(this).trace("Filetype.getField() failed: "
					+ fieldName
					+": "
					+ m_fields.keySet());
			throw new EFiles.EFieldNotFound(getName(), fieldName);
		}
		return res;
	}

	public Set<IFieldTrigger> getFieldTriggers(IField fd) {
		return m_triggers.getFieldTriggers(fd.getName());
	}

	public Set<IRowTrigger> getRowTriggers(RowTriggerEventType ev) {
		return m_triggers.getRowTriggers(ev);
	}

	@Override
	public String toString() {
		return getName();
	}

	public String getName() {
		return m_name;
	}

	public long getId() {
		return m_id;
	}

	public String getExtendeeName() {
		return m_extendee;
	}

	public ExtensionMode getExtensionMode() {
		return m_extMode;
	}

	/**
	 * Returns null if the field does not belong to this filetype or no table holds it
	 */
	public ITable getFieldTable(IField field) {
		// Checks membership by name first, then scans every table's fields for one equal to the
		// given field, so the cost grows with the total number of fields.
		if(!m_fields.keySet().contains(field.getName())) return null;

		for(ITable tab:m_tables.values()) {
			for(IField f:tab.getFields()) {
				if(f.equals(field)) {
					return tab;
				}
			}
		}

		return null;
	}

	public Set<IFiletypeHeader> getInnerTypeHeaders() {
		return m_innerHeaders;
	}

	public void addInnerTypeHeader(IFiletypeHeader header) {
		m_innerHeaders.add(header);
	}

	public void addTable(ITable table) {
		m_tables.put(table.getName(), table);
		for(IField field : table.getFields()) {
			addField(field);
		}
	}

	/**
	 * The field checks itself against this filetype before it is indexed; a later field with the
	 * same name or id replaces the earlier one in that index.
	 */
	protected void addField(IField field) {
		field.checkWithFiletype(this);
		m_fields.put(field.getName(), field);
		m_fieldByIds.put(field.getId(), field);
	}

	/**
	 * Passes the same table, header and trigger objects to the target rather than new ones.
	 */
	public void copy(Control to) {
		for(ITable tab : m_tables.values()) {
			to.addTable(tab);
		}
		for(IFiletypeHeader h: m_innerHeaders) {
			to.addInnerTypeHeader(h);
		}
		for(ITrigger t: m_triggers.getTriggers()) {
			to.addTrigger(t);
		}
	}

	public void addTrigger(ITrigger trigger) throws EFiles.EFieldNotFound {

		if (trigger instanceof IFiletype.IFieldTrigger) {
		}

		m_triggers.addTrigger(trigger);
	}

	@Deprecated
	public long getOwnerId() {
		return 0;
	}

	public Collection<IField> getFields() {
		return m_fields.values();
	}

	public IField queryField(long fieldId) {
		// Returns null for an unknown id, while getField(long) throws with the id as text.
		return m_fieldByIds.get((fieldId));
	}

	public IField getField(long fieldId) throws EFiles.EFieldNotFound {
		IField res = m_fieldByIds.get(fieldId);
		if(null==res) {
			throw new EFiles.EFieldNotFound(getName(), Long.toString(fieldId));
		}
		return res;
	}

	public long getFlags() {
		return m_flags;
	}

	/**
	 * True only when every bit of flag is set: with flags 0b0110, containsFlag(0b0100) is true and
	 * containsFlag(0b0101) is false, and a flag of 0 always gives true.
	 */
	public boolean containsFlag(long flag) {
		return flag == (m_flags&flag);
	}

	/**
	 * Builds a sorted list of distinct table names by binary-searching each field's table name and
	 * inserting it where the search reports, so a miss returning -3 inserts at index 2. Each field
	 * of ft must belong to a table.
	 */
	static public List<String> getFiletypeTables(IFiletype ft) {
		ArrayList<String> res = new ArrayList<String>();

		for(IField field: ft.getFields()) {
			String tab = ft.getFieldTable(field).getName();
			int idx = Collections.binarySearch(res, tab);
			if(idx<0) {
				res.add(-idx-1, tab);
			}
		}
		return res;
	}

	/**
	 * Returns the live map, so tables put through it bypass the field indexes that addTable fills.
	 */
	public Map<String, ITable> getTables() {
		return m_tables;
	}

	/**
	 * The named table must exist and implement ITable.Control; the field goes into the table
	 * first, then into both indexes.
	 */
	public void addField(String tname, IField f) {
		ITable iTab = getTables().get(tname);
		ITable.Control ctrl = (ITable.Control) iTab;
		ctrl.addField(f);

		addField(f);
	}

	/**
	 * The field must belong to a table of this filetype. It is dropped from that table and from
	 * both indexes, and the assertion fails if its name was not indexed.
	 */
	public void dropField(IField field) {
		ITable.Control iTab = (ITable.Control) getFieldTable(field);
		iTab.dropField(field.getName());
		ApiAlgs.assertNotNull(m_fields.remove(field.getName()), field.getName());
		m_fieldByIds.remove(field.getId());
	}

	/**
	 * Returns m_pkg only once m_isPkgCalculcated is true, and null before that.
	 */
	@Override
	public String getLocalizationPackage() {
		if(m_isPkgCalculcated) {
			return m_pkg;
		}
		return null;
	}

	@Override
	public IField getField(IName fieldName) throws EFiles.EFieldNotFound {
		return getField(fieldName.getName());
	}

}
