/*
 * Response bundle with the user's locale data and two boolean switches: one for allowing user
 * signup and one for a shorter add-team-member dialog.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;

public class GwtGetInitialResponse  implements IsSerializable{
	
	/**
	 * Starts as an empty GwtUserLocale, so getUserLocale is non-null unless setUserLocale(null) is
	 * called.
	 */
	private GwtUserLocale m_userLocale = new GwtUserLocale();
	/**
	 * Both flags default to false until their setters run.
	 */
	private boolean m_allowUserSignup;
    private boolean m_shortAddTeamMemberDlg;
	
	
	public boolean isShortAddTeamMemberDlg() {
		return m_shortAddTeamMemberDlg;
	}
	public void setShortAddTeamMemberDlg(boolean shortAddTeamMemberDlg) {
		m_shortAddTeamMemberDlg = shortAddTeamMemberDlg;
	}
	public GwtUserLocale getUserLocale() {
		return m_userLocale;
	}
	public void setUserLocale(GwtUserLocale userLocale) {
		m_userLocale = userLocale;
	}
	public boolean isAllowUserSignup() {
		return m_allowUserSignup;
	}
	public void setAllowUserSignup(boolean allowUserSignup) {
		m_allowUserSignup = allowUserSignup;
	}
	
	
	
}
