/*
 * Describes group-to-member id pairs and lookup of the expanded group ids of a user.
 */
package com.beldevex.server.srvapi.ac;

import java.util.Set;

public interface IGroupMembership {
	
	/**
	 * Mutable pair of a group id and a member id. Equality and hashing use both ids, so it works
	 * as a set element, but it must not be changed while it is stored in a hash set.
	 */
	public static class GroupMember{
		protected long m_group;
		protected long m_member;
		public long getGroup() {
			return m_group;
		}
		public void setGroup(long group) {
			m_group = group;
		}
		public long getMember() {
			return m_member;
		}
		public void setMember(long member) {
			m_member = member;
		}
		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			// Each 64-bit id is folded to 32 bits by xoring its two halves, as Long.hashCode does,
			// then mixed in with the prime 31.
			result = PRIME * result + (int) (m_group ^ (m_group >>> 32));
			result = PRIME * result + (int) (m_member ^ (m_member >>> 32));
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
			final GroupMember other = (GroupMember) obj;
			if (m_group != other.m_group)
				return false;
			if (m_member != other.m_member)
				return false;
			return true;
		}
		
	}
	/**
	 * 
	 * @return set of m_group memberships except system groups (implicitly derived)
	 */
	Set<GroupMember> getDirectMembership();
	Set<Long> getExpandedMembership(long userId);
}
