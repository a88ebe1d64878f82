package com.beldevex.server.srvapi.auth;

import com.beldevex.server.srvapi.IModeRunning;

/**
 * checkEnabled reports failure by throwing EUserNotFound or EUserDisabled, not through a return
 * value.
 */
public interface IDbUser extends IModeRunning {

	DbUserRec getUserRec(long nameAuthenticator);

	/**
	 * Retrieves a user by "login name" as it is stored in the local database.
	 * @return DbUser with email in form 
	 *         <setkey>:1000@mail.example, user name = "jdoe",
	 *         -OR-
	 *         user@mail.example
	 */
	DbUserRec queryUserRecByKeyOrMail(String sKeyOrMail);

	/**
	 @throws EAuth.EUserNotFound
	 @throws EAuth.EUserDisabled
	 */
	
	void checkEnabled(long nUserID) throws EAuth.EUserNotFound, EAuth.EUserDisabled;
}
