/*
 * MNamedFile with one extra role name string, read and written through plain accessors.
 */
package com.beldevex.server.plugins.webclient.mobileclnt.types;

public class MTeamMember extends MNamedFile {
	private static final long serialVersionUID = -8849607094547415212L;
	String m_roleName;
	
	public String getRoleName()
	{
		return m_roleName;
	}
	
	public void setRoleName(String roleName)
	{
		m_roleName = roleName;
	}
}
