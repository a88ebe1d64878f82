/*
 * A family of authentication failures that all extend EAuth, so callers can catch the base type or
 * a single case. Most subclasses fix their own message. EUserNotFound and EInternalAuthError take
 * a caller's message, and ESessionNotFound and ESessionIsOfAnotherUser use the session id as the
 * message.
 */
package com.beldevex.server.srvapi.auth;

import com.beldevex.utils.ESafeException;

public class EAuth extends ESafeException {

	private static final long serialVersionUID = -7436001066783911148L;

	public static class EUserSystemCanNotLogIn extends EAuth {
		private static final long serialVersionUID = -3092404116116780878L;

		public EUserSystemCanNotLogIn() {
			super("You can not log in as 'System' user");
		}

	}

	public static class EUserNotFound extends EAuth {

		private static final long serialVersionUID = 9214677799501347653L;

		public EUserNotFound(String msg) {
			super(msg);
		}

	}

	public static class EUserDisabled extends EAuth {

		private static final long serialVersionUID = 5540032815072246033L;

		public EUserDisabled() {
			super("User is disabled");
		}

	}

	public static class EUserPwdNotMatch extends EAuth {

		private static final long serialVersionUID = -6519035805437964979L;

		public EUserPwdNotMatch() {
			super("Username and password do not match");
		}

	}

	public static class ERemoteServerUserPwdNotMatch extends EAuth {

		private static final long serialVersionUID = -6519035805437964979L;

		public ERemoteServerUserPwdNotMatch() {
			super("Remote server username and password do not match");
		}

	}

	public static class ESessionNotFound extends EAuth {

		private static final long serialVersionUID = -7280069785363617587L;

		/**
		 * The session id itself becomes the exception message.
		 */
		public ESessionNotFound(String sessionId) {
			super(sessionId);
		}
	}

	public static class ESessionIsOfAnotherUser extends
			EAuth {

		private static final long serialVersionUID = 5131557692463655070L;

		/**
		 * The message is only the session id; userId is accepted but not stored.
		 */
		public ESessionIsOfAnotherUser(long userId, String sessionId) {
			super(sessionId);
		}
	}

	public static class ESessionObsolete extends
			EAuth {

		private static final long serialVersionUID = 1L;

		public ESessionObsolete() {
			super("Session is obsolete");
		}

	}

	public static class EInternalAuthError extends EAuth {

		private static final long serialVersionUID = 1L;

		public EInternalAuthError(String msg) {
			super(msg);
		}

	}


	/**
	 * Passes the message to ESafeException for every subclass.
	 */
	public EAuth(String msg) {
		super(msg);
	}

}
