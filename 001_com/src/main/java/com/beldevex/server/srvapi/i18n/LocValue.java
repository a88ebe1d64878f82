/*
 * Holds a translated string together with the vendor annotation active when it was parsed. Two
 * values are equal when both the text and the vendor match, with null equal only to null, and
 * hashCode is built from the same two fields.
 */
package com.beldevex.server.srvapi.i18n;

public class LocValue 
{
	String m_value;
	String m_vendor;
	
	public String getValue() {
		return m_value;
	}
	
	public void setValue(String value) {
		m_value = value;
	}

	public String getVendor() {
		return m_vendor;
	}
	
	public void setVendor(String vendor) {
		m_vendor = vendor;
	}

	@Override
	public synchronized boolean equals(Object obj) {
		// The instanceof test already rejects null, so the later null check never returns.
		if(!(obj instanceof LocValue)){
			return false;
		}
		LocValue other = (LocValue) obj;
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		boolean result = 
			(
					(m_value == null && other.m_value == null) ||
					(m_value != null && m_value.equals(other.m_value))
			) && (
					(m_vendor == null && other.m_vendor == null) ||
					(m_vendor != null && m_vendor.equals(other.m_vendor))
			);
		return result;
	}

	@Override
	public int hashCode() {
		
		// don't use super.hashCode, because equals method does not depend on it
		
		int res = 0;
		// Sums the field hashes, with null counting as zero, so values equal under equals always
		// hash alike.
		if(null!=m_value) res += m_value.hashCode();
		if(null!=m_vendor) res += m_vendor.hashCode();
		return res;
	}

	@Override
	public String toString() {
		// Renders as vendor:value, printing null for a missing field.
		return String.format("%s:%s", m_vendor, m_value);
	}
	
}
