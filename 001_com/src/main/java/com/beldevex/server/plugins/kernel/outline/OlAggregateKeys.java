/*
 * Defines the grouping keys used by outline aggregates. Each key compares by its stored values, so
 * equal keys collapse into one aggregate entry, and getEntryFields turns a key into the name/value
 * map reported with that entry. User and issue subtype ids are turned into names through the flat
 * tree cache by reading the name field of the node's TFile row. Subclasses extend the map by
 * calling the parent's addFields first.
 */
package com.beldevex.server.plugins.kernel.outline;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.ITableRow;

import java.util.HashMap;
import java.util.Map;

public class OlAggregateKeys {

	public abstract static class OlEntryKey{
		/**
		 * Builds a new map on each call and lets the subclass fill it.
		 */
		public Map<String, Object> getEntryFields(){
			Map<String, Object> fields = new HashMap<String, Object>();
			addFields(fields);
			return fields;
		}

		protected abstract void addFields(Map<String, Object> fields);
	}
	
	/**
	 * Key made of status and issue subtype, where either may be null and two nulls count as equal.
	 */
	public static class OlEKStatusType extends OlEntryKey{
		Object m_status;
		Object m_issue_subtype;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime
					* result
					+ ((m_issue_subtype == null) ? 0 : m_issue_subtype
							.hashCode());
			result = prime * result
					+ ((m_status == null) ? 0 : m_status.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OlEKStatusType other = (OlEKStatusType) obj;
			if (m_issue_subtype == null) {
				if (other.m_issue_subtype != null)
					return false;
			} else if (!m_issue_subtype.equals(other.m_issue_subtype))
				return false;
			if (m_status == null) {
				if (other.m_status != null)
					return false;
			} else if (!m_status.equals(other.m_status))
				return false;
			return true;
		}
		
		@Override
		protected void addFields(Map<String, Object> fields) {
			fields.put("status", m_status);
			fields.put("issue_subtype_id", m_issue_subtype);
			// The subtype id is resolved with the same lookup as user names, so a null id gives a
			// null name.
			fields.put("issue_subtype_name", OlEKUser.getNameById(m_issue_subtype));
		}
		
		public OlEKStatusType(Object status, Object m_issue_subtype) {
			m_status = status;
			this.m_issue_subtype = m_issue_subtype;
		}
	}
	
	public static class OlEKUser extends OlEntryKey{
		final Long m_userId;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((m_userId == null) ? 0 : m_userId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OlEKUser other = (OlEKUser) obj;
			if (m_userId == null) {
				if (other.m_userId != null)
					return false;
			} else if (!m_userId.equals(other.m_userId))
				return false;
			return true;
		}

		OlEKUser(Long userId){
			m_userId = userId; 
		}

		/**
		 * Returns null for a null id, "unknown" when the node's TFile item yields no row, and
		 * otherwise the row's name field.
		 */
		public static Object getNameById(Object id){
			if(null != id){
				ITreeCache.ITreeNode node = SrvApiAlgs.getIFlatCache().getNode((Long)id);
				ITreeCache.ITreeNodeItem item = node.getNodeItem(ITableRow.class, TFile.class.getName());
				ITableRow row = (ITableRow)item.getInterface();
				if(null == row)
					return "unknown";
				else
					return row.getField(TFile.name);
			}
			return null;
		}
		
		@Override
		protected void addFields(Map<String, Object> fields) {
			fields.put("user_id", m_userId);
			fields.put("user_name", getNameById(m_userId));
		}
	}
	
	/**
	 * Equality and hash use only the user id and the value; the field name and reference flag are
	 * not compared, but the getClass check still keeps a status key apart from an issue type key
	 * with equal values.
	 */
	public static class OlEKUserSomeField extends OlEKUser{
		private final Object m_value;
		private final String m_fieldName;
		private final boolean m_isReference;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ ((m_value == null) ? 0 : m_value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			OlEKUserSomeField other = (OlEKUserSomeField) obj;
			if (m_value == null) {
				if (other.m_value != null)
					return false;
			} else if (!m_value.equals(other.m_value))
				return false;
			return true;
		}
		
		OlEKUserSomeField(Long userId, Object value, String fieldName) {
			this(userId, value, fieldName, false);
		}

		OlEKUserSomeField(Long userId, Object value, String fieldName, boolean isReference) {
			super(userId);
			m_value = value;
			m_fieldName = fieldName;
			m_isReference = isReference;
		}
		
		@Override
		protected void addFields(Map<String, Object> fields) {
			super.addFields(fields);
			// References are emitted as "<field>_id" plus the resolved "<field>_name"
			String actualFieldName = m_isReference ? m_fieldName+"_id" : m_fieldName;
			fields.put(actualFieldName, m_value );
			if(m_isReference)
				fields.put(m_fieldName+"_name", getNameById(m_value) );
		}
	}
	
	public static class OlEKUserStatus extends OlEKUserSomeField{
		OlEKUserStatus(Long userId, Object value) {
			// Uses the name of the TFile state field as the map key and reports the raw status
			// value without a name lookup.
			super(userId, value, TFile.state.getName(), false);
		}
	}
	
	public static class OlEKUserIssueType extends OlEKUserSomeField{
		OlEKUserIssueType(Long userId, Object value) {
			// Marked as a reference, so both the subtype id and its resolved name are reported.
			super(userId, value, "issue_subtype", true);
		}
	}

}
