/*
 * Tracks the acting user as a stack of user id and SID pairs, so code can act under another
 * identity for a while and then return. Helper wraps the instance from SrvApiAlgs. It pushes the
 * reserved system or admin SIDs, runs a task under a SID and pops it afterwards, and tests whether
 * the current or previous SID is the system one. Each push needs exactly one matching popUser, or
 * later calls see the wrong identity.
 */
package com.beldevex.server.srvapi.auth;

import com.beldevex.server.srvapi.IModeRunning;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.utils.ApiStack;

import java.util.EmptyStackException;

public interface ICurrentUser extends IModeRunning {
	
	public static class UserStackItem{
		private final long m_id;
		private long m_SID;
		
		public UserStackItem(long id, long SID){
			m_id = id;
			m_SID = SID;
		}

		public long getUserID(){return m_id;}
		public long getUserSID(){return m_SID;}
		/**
		 * Returns null in this class; only the enclosing interface exposes the stack.
		 */
		public IUserStack getUserStack(){return null;}
	}
	
	public interface IUserStack
	{
		UserStackItem peek();
		
		void pushUser(long userId, long sid);

		void pushUser(UserStackItem item);
		
		void pushSid(long sid);
		
		UserStackItem popUser() throws EmptyStackException;

		void cloneAndPush() throws EmptyStackException;
		
		void clearStack();
	}

	/* Return current user ID */
	long getCurrentUserID();

	/* Return current user SID */
	long getCurrentUserSID();
	
	/* Return current user Stack */
	IUserStack getUserStack();
	
	static public class Helper {
		/**
		 * Has no matching pop, so the caller must call popUser later. runAsSystem pops for you.
		 */
		static public void pushSystem() {
			SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		}

		static public void pushAdmin() {
			SrvApiAlgs.getICurrentUser().getUserStack().pushSid(SrvApiConsts.ReservedKeys.ADMIN.getKey());
		}

		/**
		 * The pop runs in finally, so the pushed SID is removed even when the task throws. The
		 * task must leave the stack balanced itself, or this pop removes the wrong item.
		 */
		static public void runAsSid(Runnable r, long sid){
			SrvApiAlgs.getICurrentUser().getUserStack().pushSid(sid);
			try{
				r.run();
			}finally{
				SrvApiAlgs.getICurrentUser().getUserStack().popUser();
			}
		}
		static public void runAsSystem(Runnable r){
			runAsSid(r, SrvApiConsts.ReservedKeys.SYSTEM.getKey());
		}
		
		static public void pushUser(long uid, long sid){
			SrvApiAlgs.getICurrentUser().getUserStack().pushUser(uid, sid);
		}

		static public void pushUser(UserStackItem usi){
			SrvApiAlgs.getICurrentUser().getUserStack().pushUser(usi);
		}


		static public UserStackItem popUser(){
			return SrvApiAlgs.getICurrentUser().getUserStack().popUser();
		}

		static public Long getCurrentUserID() {
			return SrvApiAlgs.getICurrentUser().getCurrentUserID();
		}

		static public Long getCurrentUserSID() {
			return SrvApiAlgs.getICurrentUser().getCurrentUserSID();
		}

		static public boolean isSystemSID() {
			ICurrentUser cu = SrvApiAlgs.getICurrentUser();
			long sid = cu.getCurrentUserSID();

			return sid == SrvApiConsts.ReservedKeys.SYSTEM.getKey();
		}

		/**
		 * Pops the top item for a moment, reads the SID now current, then pushes the same item
		 * back in finally, so the stack ends unchanged. popUser declares EmptyStackException.
		 * Unlike the other helpers, this one gets the instance through ApiStack.
		 */
		static public boolean isPreviousSystemSID() {
			ICurrentUser cu = ApiStack.getInterface(ICurrentUser.class);
			UserStackItem si = cu.getUserStack().popUser();
			try {
				return cu.getCurrentUserSID() == SrvApiConsts.ReservedKeys.SYSTEM.getKey();
			} finally {
				cu.getUserStack().pushUser(si);
			}
		}
	}
}
