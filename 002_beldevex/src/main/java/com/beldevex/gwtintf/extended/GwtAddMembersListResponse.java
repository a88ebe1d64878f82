/*
 * Response that holds two GwtLongListResponse values, one for all users and one for team members.
 * Both stay null until their setters run.
 */
package com.beldevex.gwtintf.extended;

import com.beldevex.gwtintf.core.GwtBasicResponse;
import com.beldevex.gwtintf.core.GwtLongListResponse;

public class GwtAddMembersListResponse extends GwtBasicResponse {

	GwtLongListResponse m_allUsersList;
	
	GwtLongListResponse m_myTeamMembersList;

	public GwtLongListResponse getAllUsersList() {
		return m_allUsersList;
	}

	/**
	 * The parameter shadows the field, so the this. prefix is what makes the assignment reach the
	 * field.
	 */
	public void setAllUsersList(GwtLongListResponse m_allUsersList) {
		this.m_allUsersList = m_allUsersList;
	}

	public GwtLongListResponse getMyTeamMembersList() {
		return m_myTeamMembersList;
	}

	public void setMyTeamMembersList(GwtLongListResponse teamMembersList) {
		this.m_myTeamMembersList = teamMembersList;
	}
}
