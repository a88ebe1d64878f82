package com.beldevex.server.srvapi.auth;

import com.beldevex.server.srvapi.IModeRunning;

/* 	Goal: helper functions for authentication
 *		- map names to authentication objects
 *		- return all the authenticators or a certain authenticator
 *		- checking user credentials with dispatching to different
 * 		  authenticators
 */
public interface IAuthenticators extends IModeRunning {
	/*	Goal: get authentication object by id
	 * 	Exceptions: EAuthenticatorNotFound
	 * 	Results: found authenticator
	 */
	IAuthenticator 	getById( long nAuthId) throws EAuthenticatorNotFound;

	/*	Goal: setup an authentication object for the local database
	 */
	void putByKey( long nKey, IAuthenticator aAuth);

	/*	Goal: get the default authentication object for an external authentication
	 *	Results: external authentication object. Null if it is not setup
	 */
	IAuthenticator 	getDefaultExternalAuthenticator();

	/* 	Goal: find and check a user by key/email
	 *
	 * 	Results: id of the enabled user
	 */
	long getEnabledUserByKeyAndPwd(String userKeyOrEmail, String pwd) throws EAuth.EUserPwdNotMatch, EAuth.EUserDisabled, EAuth.EUserSystemCanNotLogIn;

}
