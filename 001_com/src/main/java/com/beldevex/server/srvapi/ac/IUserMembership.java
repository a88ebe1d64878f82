/*
 * Gives a user's direct and expanded group ids. It also declares two getter types with the same
 * signature, which return a user's membership for an object id.
 */
package com.beldevex.server.srvapi.ac;

import java.util.Set;

public interface IUserMembership {
	/**
	 * @return set of m_group IDs except system groups
	 */
	Set<Long> getDirectMembership();
	Set<Long> getExpandedMembership();
	
	public interface IUserMembershipGetter {
    Set<Long> getUserMembership(long objectId, long userid);
	}	
	public interface IParentUserMembershipGetter {
    Set<Long> getUserMembership(long objectId, long userid);
	}
}
