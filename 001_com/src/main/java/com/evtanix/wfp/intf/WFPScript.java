/*
 * Holds script text, storing an empty string whenever null is given.
 */
package com.evtanix.wfp.intf;

public class WFPScript{
	private String m_text = "";
	
	public void setText(String v){
		m_text = null == v ? "" : v;
	}
	
	public String getText(){
		return m_text;
	}
}
