/*
 * Defines schema-change commands that act on a table's Control and round-trip through VObject
 * property maps. Each subclass writes its arguments as named properties in toVObject, reads them
 * back in fromVObject and then calls the base method. Its applyToTable makes one change: add a
 * field, drop a field, set a field's reference id, or set a field property. The base class adds no
 * properties and changes nothing.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.filesystem.ICommand;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;

public class Command implements ICommand, VObject.IVOSerializable{

	public void applyToTable(IFiletype.ITable.Control ctrl) {
	}

	/**
	 * Builds the VObject from this object itself; subclasses add their own properties on top.
	 */
	public VObject toVObject() {
		VObject res = new VObject(this);
		return res;
	}

	public void fromVObject(VObject vobj) {
	}
	
	public static class AddField extends Command{
		private static final String PROP_FIELD = "field";
		IField m_Field;
		
		/**
		 * The field must be an FTF_FIELD, and it is stored as a nested VObject under "field".
		 */
		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_FIELD, ((FTF_FIELD)getField()).toVObject());
			return res;
		}
		
		public void fromVObject(VObject vobj) {
			// Rebuilds the field object from the nested VObject written by toVObject.
			IField field = (IField)VObject.getObject((VObject) vobj.getProp(PROP_FIELD));
			setField(field);
			super.fromVObject(vobj);
		}

		public IField getField() {
			return m_Field;
		}

		public void setField(IField field) {
			m_Field = field;
		}

		public void applyToTable(IFiletype.ITable.Control ctrl) {
			ctrl.addField(m_Field);
		}
	}
	
	public static class DropField extends Command{
		private String m_field;

		public void setField(String fname){
			m_field = fname;
		}

		public String getField(){
			return m_field;
		}


		/**
		 * Stored under "prop_field", while the other commands use "field" for their field name.
		 */
		static final String PROP_FIELD = "prop_field";

		@Override
		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_FIELD, m_field);
			return res;
		}

		@Override
		public void fromVObject(VObject vobj) {
			m_field = (String) vobj.getProp(PROP_FIELD);
			super.fromVObject(vobj);
		}

		@Override
		public void applyToTable(IFiletype.ITable.Control ctrl) {
			// The base call that follows does nothing.
			ctrl.dropField(m_field);
			super.applyToTable(ctrl);
		}
	}
	
	public static class SetFieldRefId extends Command{
		static final String PROP_FNAME = "field";
		static final String PROP_REFID = "refid";
		String m_fname;
		long m_refId;

		public long getRefId() {
			return m_refId;
		}
		public void setRefId(long refId) {
			m_refId = refId;
		}
		public String getFname() {
			return m_fname;
		}
		public void setFname(String fname) {
			m_fname = fname;
		}

		public void applyToTable(IFiletype.ITable.Control ctrl) {
			ctrl.setFieldRefId(m_fname, m_refId);
		}
		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_FNAME, m_fname);
			res.setProp(PROP_REFID, m_refId);
			return res;
		}
		public void fromVObject(VObject vobj) {
			m_fname = (String) vobj.getProp(PROP_FNAME);
			// Unboxing needs the property to be present and to be a Long.
			m_refId = (Long) vobj.getProp(PROP_REFID);
			super.fromVObject(vobj);
		}
	}
	
	public static class SetFieldProperty extends Command{
		static final String PROP_FNAME = "field";
		static final String PROP_PROPNAME = "prop_name";
		static final String PROP_PROPVAL = "prop_val";
		String m_fname;
		
		String m_propName;
		Object m_propVal;

		public String getFname() {
			return m_fname;
		}

		public void setFname(String fname) {
			m_fname = fname;
		}
		
		public void applyToTable(IFiletype.ITable.Control ctrl) {
			super.applyToTable(ctrl);
			// The named field must exist in ctrl and be a Filetype.Field, since it is cast without
			// a check. write_denied is the property a field takes by name; its value is "true" or
			// "false".
			Filetype.Field f = (Filetype.Field)ctrl.getField(m_fname);
			// Any other property name leaves the field unchanged; the value is turned into text
			// first, so Boolean true or the string "TRUE" both give true.
			if ("write_denied".equals(m_propName))
				f.setIsWriteDenied(Boolean.parseBoolean(String.valueOf(m_propVal)));
		}

		public VObject toVObject() {
			VObject res = super.toVObject();
			res.setProp(PROP_FNAME, m_fname);
			res.setProp(PROP_PROPNAME, m_propName);
			// The value is stored as given, with no conversion.
			res.setProp(PROP_PROPVAL, m_propVal);
			return res;
		}

		public void fromVObject(VObject vobj) {
			m_fname = (String) vobj.getProp(PROP_FNAME);
			m_propName = (String)vobj.getProp(PROP_PROPNAME);
			m_propVal = vobj.getProp(PROP_PROPVAL);
			super.fromVObject(vobj);
		}

		public String getPropName() {
			return m_propName;
		}

		public void setPropName(String propName) {
			m_propName = propName;
		}

		public Object getPropVal() {
			return m_propVal;
		}

		public void setPropVal(Object propVal) {
			m_propVal = propVal;
		}
	}
}
