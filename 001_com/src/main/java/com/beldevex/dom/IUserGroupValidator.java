/*
 * Answers whether a user belongs to the group with the given id; DOMGenerator passes one to its
 * context.
 */
package com.beldevex.dom;

public interface IUserGroupValidator {
	public boolean isUserBelongsToGroup(Long m_groupId);
}
