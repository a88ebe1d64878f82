/*
 * Mutable holder for one installed language definition record: its name, key string and numeric
 * id, filled field by field from a data set.
 */
package com.beldevex.locales;

public class InstalledLocaleInfo {
	private String m_name;
	private String m_fkey;
	private Long m_id;
	
	public String getName() {
		return m_name;
	}
	
	public void setName( String name ) {
		m_name = name;
	}
	public String getFkey() {
		return m_fkey;
	}
	public void setFkey( String fkey ) {
		m_fkey = fkey;
	}
	
	public Long getId() {
		return m_id;
	}
	
	public void setId( Long id ) {
		m_id = id;
	}

	
}
