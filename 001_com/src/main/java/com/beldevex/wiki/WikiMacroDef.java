/*
 * Holds a macro's name and source text. The parameter map is attached later with setParams, so
 * getParams gives null until then and otherwise the same map object.
 */
package com.beldevex.wiki;

import java.util.HashMap;


public class WikiMacroDef {
	
	String m_source;
	String m_name;
	HashMap<String,String> m_params;
	
	public WikiMacroDef(String name, String source)
	{
		m_name   = name;
		m_source = source;
	}
	
	public HashMap<String,String> getParams()
	{
		return m_params;
	}

	public void setParams(HashMap<String, String> map){
		m_params = map;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public String getSource()
	{
		return m_source;
	}	
}
