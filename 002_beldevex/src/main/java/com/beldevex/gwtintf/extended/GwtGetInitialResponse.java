/*
 * Carries the settings a client receives at session start: a user locale, flags for user signup
 * and the short add-team-member dialog, and a list of OAuthClientItem entries. It implements
 * IsSerializable so GWT RPC can send it.
 */
package com.beldevex.gwtintf.extended;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public class GwtGetInitialResponse implements IsSerializable {

    /**
     * Locale info for new session.
     */
    private GwtUserLocale m_userLocale = new GwtUserLocale();

    private boolean m_allowUserSignup;

    private boolean m_shortAddTeamMemberDlg;

    /**
     * Null until setAuthList runs; the list is stored and returned as given.
     */
    private List<OAuthClientItem> m_authList;

	public List<OAuthClientItem> getAuthList() {
		return m_authList;
	}

	public void setAuthList(List<OAuthClientItem> authList) {
		m_authList = authList;
	}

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
