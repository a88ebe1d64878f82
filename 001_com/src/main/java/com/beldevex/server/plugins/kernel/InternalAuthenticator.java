/*
 * Checks a password against the stored user record by recomputing the hash with the record's salt
 * and the stored hash and comparing the result with the stored hash.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.srvapi.auth.AuthUserRec;
import com.beldevex.server.srvapi.auth.CrackedUserKey;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.IAuthenticator;
import com.beldevex.utils.TFUtils;

public class InternalAuthenticator implements IAuthenticator {

	public void checkUserPwd(DbUserRec rec, String password) throws EAuth.EUserPwdNotMatch , EAuth.EUserDisabled {	
	}

	@Override
	public String getDistinguishedName() {
		return "Internal authenticator";
	}

	@Override
	public AuthUserRec checkUserPwd(CrackedUserKey cuk, String password,
			DbUserRec dbUserRec) throws EAuth.EUserPwdNotMatch, EAuth.EUserDisabled {
		TFUtils.assertNotNull(dbUserRec, "dbUserRec");
		// Any difference from the stored hash throws EUserPwdNotMatch.
		if (!dbUserRec.getHash().equals(FTUser.getHash(dbUserRec.getSalt(), password, dbUserRec.getHash())))
			throw new EAuth.EUserPwdNotMatch();
		// A matching password returns null rather than an AuthUserRec.
		return null;
	}
}
