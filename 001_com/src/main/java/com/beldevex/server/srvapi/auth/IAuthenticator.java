package com.beldevex.server.srvapi.auth;

/**
 * checkUserPwd reports a wrong password or a disabled user by exception, and an unknown key by
 * null.
 */
public interface IAuthenticator {
	/**
	 * @return Information from provider retrieved by 'userKey'. Null if user key is not found.
	 *         mailDefaultProvider: return user's email if the user is unique in the whole list of
	 *                               users from all the providers in 'com_beldevex_server_srvapi_authenticators'. Null otherwise;
	 */
	AuthUserRec checkUserPwd(CrackedUserKey userKey, String pwd, DbUserRec userRec) throws EAuth.EUserPwdNotMatch, EAuth.EUserDisabled;
	String getDistinguishedName();
}
