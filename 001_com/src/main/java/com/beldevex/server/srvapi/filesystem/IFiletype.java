/*
 * Describes a filetype definition: its fields by name or id, the tables that hold them, row and
 * field triggers, inner type headers, and bit flags read through getFlags. The Control interfaces
 * build a definition by adding tables, fields, inner headers and triggers, and copy is given such
 * a Control. Helper turns a type key or class name into a readable display name.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.IName;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface to access to filetype definition 
 */
public interface IFiletype extends IFiletypeHeader {
	
	String CLASSIFIER_LOC_SUFFIX = ".Names";

	/**
	 * Single-bit flags meant to be combined with bitwise OR. No two FF_ constants share a bit,
	 * counting 0x0001, 0x0002 and 0x0080 declared further down.
	 */
	long FF_CLASSIFIER =  0x0004;
	long FF_NODE_CLASSIFIER =  0x0008;
	long FF_COPY_DISABLED = 0x0010;
	long FF_CAN_BE_ACTIVATED = 0x0020;
	long FF_CAN_BE_ASSIGNED = 0x0040;
	long FF_CUSTOM_DATASET = 0x0100;
	long FF_READ_DENIED = 0x0200;
	long FF_INSERT_DENIED = 0x0400;
	long FF_UPDATE_DENIED = 0x0800;
	long FF_DELETE_DENIED = 0x1000;
	long FF_AFFECTS_USER_MEMBERSHIP = 0x2000;
	long FF_AFFECTS_PARENT_TREE_CACHE = 0x4000;
	long FF_AFFECTS_PARENT_USER_MEMBERSHIP = 0x8000;
	long FF_BIG_COLLECTION = 0x10000;
	long FF_NOT_PERSISTENT = 0x20000;
	long FF_CONFIGURATOR = 0x40000;
	long FF_NO_HISTORY = 0x80000;
	long FF_REVERT_DEFAULT_PARENT_MODIFICATION_STRATEGY = 0x100000;
	long FF_FOLDER = 0x200000;
	
	/**
	 * Equals 0x1C00: insert, update and delete are denied, but read is not.
	 */
	long CFF_READ_ONLY = 
		      FF_INSERT_DENIED
			| FF_UPDATE_DENIED
			| FF_DELETE_DENIED;
	/**
	 * Equals 0x1E00, which is CFF_READ_ONLY plus FF_READ_DENIED.
	 */
	long CFF_SYSTEM =
			FF_READ_DENIED
			| FF_INSERT_DENIED
			| FF_UPDATE_DENIED
			| FF_DELETE_DENIED;
	/**
	 * Equals 0x1400; update is left allowed.
	 */
	long CFF_MANAGED_BY_SYSTEM = 
			FF_INSERT_DENIED
			| FF_DELETE_DENIED;
	
	/**
	 * Equals 0xC000.
	 */
	long CFF_AFFECTS_PARENT_USER_MEMBERSHIP = 
			FF_AFFECTS_PARENT_TREE_CACHE
			| FF_AFFECTS_PARENT_USER_MEMBERSHIP;
	
	/**
	 * These are single bits distinct from the composite CFF_ values of similar name, so testing
	 * FF_READ_ONLY says nothing about CFF_READ_ONLY.
	 */
	long FF_READ_ONLY = 0x0001;
	
	long FF_SYSTEM = 0x0002;

	long FF_MANAGED_BY_SYSTEM = 0x0080;

	/**
	 * Each mode carries a fixed code returned by getCode: 0, 1 and 2 in declaration order.
	 */
	public enum ExtensionMode {

		INNER_TYPE(0),

		TYPE_MODIFIER(1),

		NOT_EXTENDER(2) ;
		
		protected int m_code ;
		
		ExtensionMode(int code)
		{
		  m_code = code ;	
		}

		public int getCode()
		{
			return m_code ;
		}
	}


	/**
	 * Returns field of filetype
	 */
	IField getField(String name) throws EFiles.EFieldNotFound;
	IField getField(IName fieldName) throws EFiles.EFieldNotFound;
	IField getField(long id) throws EFiles.EFieldNotFound;

	/**
	 * Unlike getField, the queryField variants declare no EFieldNotFound.
	 */
	IField queryField(String name);
	IField queryField(long id);

	/**
	 * @param field
	 * @return table containing field.
	 */
	ITable getFieldTable(IField field);

	Set<IRowTrigger> getRowTriggers(RowTriggerEventType type);
	Set<IFieldTrigger> getFieldTriggers(IField field);
	
	Set<IFiletypeHeader> getInnerTypeHeaders();

    /**
     * Provides building definition
     */
	void copy(Control control);
	
	boolean containsFlag(long filteFlag);
	
	
	/**
	 * @return collection of Field related to filetype's tables
	 * @see {@link IField}
	 */
	Collection<IField> getFields();
	
	Map<String, ITable> getTables();
	
	String getLocalizationPackage();
	
	public interface IHeader extends INamedId{

		/**
		 * Returns type which extend current type
		 */
		String getExtendeeName() ;

		/**
		 * Specifies how extension works
		 */
		ExtensionMode getExtensionMode() ;

	}

	public interface ITable extends INamedId {

		TableDef getTableDef();
		
		Collection<IField> getFields();

		public static interface Control {

			TableDef getTableDef();

			void addField(IField iField);

			void dropField(String fieldName) ;

			void setFieldRefId(String fieldName, long refId) ;

			IField getField(String fieldName);
		}
	}

	public static interface Control {

		void addTable(ITable ftTable);

		

		void addInnerTypeHeader(IFiletypeHeader header);

		void addTrigger(ITrigger trigger) throws EFiles.EFieldNotFound;

	}

	public interface IDisplayValueGetter{
		Object getDisplayValue(Object value);
	}

	public enum RowTriggerEventType {
		BEFORE_INSERT,
		BEFORE_UPDATE,
		BEFORE_FLUSH,
		AFTER_INSERT,
		AFTER_UPDATE,
	}

	public interface ITrigger extends INamedId {
	}


	public interface IRowTrigger extends ITrigger {
		void execute(IFileData fileData, IFiletype.RowTriggerEventType eventType);
		Set<IFiletype.RowTriggerEventType> getEvents();
	}

	public interface IFieldTrigger extends ITrigger {
		void execute(IFileData fileData, IField field);
		String getFieldName();
	}
	
	static class Helper{
		/**
		 * Derives a display name from a key or class name. For example, "com.x.FTUserGroupDef"
		 * loses its package to give "FTUserGroupDef", then its FT prefix to give "UserGroupDef".
		 * It gains spaces as "User Group Def" and ends as "User Group Definition".
		 */
		public static String getNameFromKey(String key){
			if (key.indexOf("'")>=0)
				return key; //сложное условие (например TRegVal.f_simple>0)
			String res = key;
			int ind;
			// Taking the text after the last dot and then after the last dollar sign reduces a
			// nested name such as "a.B$FTItem" to "FTItem", which the FT strip turns into "Item".
			ind = res.lastIndexOf(".");
			if(ind>=0)
				res = res.substring(ind+1);
			ind = res.lastIndexOf("$");
			if(ind>=0)
				res = res.substring(ind+1);
			if(res.startsWith("FT"))
				res = res.substring(2);
			// A name not starting with an uppercase letter (or empty) is returned without word
			// splitting or prefix expansion.
			if(
					res.isEmpty() || !Character.isUpperCase(res.charAt(0))
					)
				return res; 
			StringBuffer r = new StringBuffer();
			for(int i = 0 ; i< res.length() ; ++i){
				// The first and last characters never get a space before them, and because only
				// inner positions are examined, i+1 always stays in range.
				if(i >0 && i!=res.length()-1){
					Character cPrev = res.charAt(i-1);
					Character cNext = res.charAt(i+1);
					// A space goes before an uppercase letter when a neighbour is lowercase, so
					// runs of capitals stay together. For example, "ACUser" becomes "AC User": C
					// sits between two capitals, but U is followed by s. The space checks prevent
					// doubling spaces already in the input.
					if (' ' != cPrev && ' ' != cNext && Character.isUpperCase(res.charAt(i)) 
							&& (Character.isLowerCase(cPrev) || Character.isLowerCase(cNext))) 
						r.append(" ");
				}
				r.append(res.charAt(i));
			}
			res = r.toString();
			// Drops four characters, the space included, before appending " Definition".
			if(res.endsWith(" Def")){
				res = res.substring(0,res.length()-4)+" Definition";
			}
			// These prefix rewrites run on the spaced text, so "ACUser" ends as "Access Control
			// User".
			if(res.startsWith("AC ")){
				res = "Access Control "+ res.substring(3);
			}
            if(res.startsWith("Sys ")){
                res = "System "+ res.substring(4);
            }
			// A lone leading T is dropped: "TRegVal" is spaced to "T Reg Val" and returned as "Reg
			// Val".
			if(res.startsWith("T ")){
				res = res.substring(2);
			}
			return res;
		}

	}

}
