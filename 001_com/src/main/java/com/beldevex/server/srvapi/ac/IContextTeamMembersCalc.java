/*
 * Gives a team's member records and the team file's id. Each Member ties a user and a group to a
 * project, with manager and access levels, a context path and a user-to-project id.
 */
package com.beldevex.server.srvapi.ac;

import java.util.List;

public interface IContextTeamMembersCalc {
	static public class Member{
		long m_projectId;
		long m_userId;
		long m_groupId;
		int m_managerLevel;
		int m_accessLevel;
		String m_contextPath;
		long m_userToProjectId;
		@Override
		public String toString() {
			// Prints only the project and user ids; the other fields are left out.
			return "{projectId:"+m_projectId+",  userId:"+m_userId+"}";
		}
		/**
		 * The parameter order differs from the field order. groupId comes before usrId, so callers
		 * swapping the two longs would store them silently wrong.
		 */
		public Member(long projectId, long groupId, long usrId, int managerLevel, int accessLevel, String contextPath, long userToProjectId){
			m_projectId = projectId;
			m_groupId = groupId;
			m_userId = usrId;
			m_managerLevel = managerLevel;
			m_contextPath = contextPath;
			m_accessLevel = accessLevel;
			m_userToProjectId = userToProjectId;
		}
		public long getUserId() {
			return m_userId;
		}	
		public long getProjectId() {
			return m_projectId;
		}
		public long getGroupId() {
			return m_groupId;
		}
		public int getManagerLevel() {
			return m_managerLevel;
		}
		public String getContextPath() {
			return m_contextPath;
		}
		public int getAccessLevel() {
			return m_accessLevel;
		}
		public long getUserToProjectId() {
			return m_userToProjectId;
		}
		
		
	}
	List<Member> 	getMembers();
	long 			getTeamFileId();
}
