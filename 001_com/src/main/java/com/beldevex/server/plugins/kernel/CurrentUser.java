/*
 * Keeps the acting user as a stack of ID/SID pairs. getCurrentUserID and getCurrentUserSID read
 * the top item, so they throw EmptyStackException when nothing is pushed.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;

import java.util.EmptyStackException;
import java.util.Stack;

public class CurrentUser implements ICurrentUser  {
	public static class UserStack implements 		IUserStack {
		protected Stack<UserStackItem> m_stack;
		public UserStack(){
			m_stack = new Stack<UserStackItem>();
		}

		public ICurrentUser.UserStackItem peek() {
			return m_stack.peek();
		}

		public void clearStack() {
			m_stack.clear();
		}

		public void cloneAndPush() throws EmptyStackException {
			final UserStackItem top = m_stack.peek();
			// Pushes a new item with the same ID and SID, so popping it returns to the same user.
			UserStackItem copy = new UserStackItem(top.getUserID(), top.getUserSID());
			m_stack.push(copy);
		}

		public UserStackItem popUser() throws EmptyStackException {
			return m_stack.pop();
		}

		public void pushUser(long key, long sid) {
			UserStackItem usr = new UserStackItem(key, sid);
			pushUser(usr);
		}

		public void pushSid(long sid)
		{
			// On an empty stack the SYSTEM key is used as the ID. Otherwise the ID comes from the
			// user currently reported by SrvApiAlgs.
			final long userId = m_stack.isEmpty() ? SrvApiConsts.ReservedKeys.SYSTEM.getKey() :  SrvApiAlgs.getICurrentUser().getCurrentUserID();
			pushUser(userId,sid);
		}

		public void pushUser(UserStackItem stackItem) {
			m_stack.push(stackItem);
		}
	}

	UserStack m_user;


	public CurrentUser() {
		m_user = new UserStack();

	}
	public long getCurrentUserID() {
		return m_user.peek().getUserID();
	}

	public long getCurrentUserSID() {
		return m_user.peek().getUserSID();
	}

	public IUserStack getUserStack() {
		return m_user;
	}


	public void linkToSession(String session) {
		throw new RuntimeException("Not implemented yet"); 
	}
	public void linkToLocalStorage() {
		// Replaces the stack with a new empty one, discarding every pushed user.
		m_user = new UserStack();
	}

}
