/*
 * Registry of authenticators keyed by id, plus the login check that maps a key and password to a
 * user id. The constructor registers the internal authenticator. getById falls back to a lookup
 * through Helper for ids not in the map. For a login, a key known to the user store is checked by
 * the authenticator recorded on the user. An unknown key with a domain part is checked by the
 * authenticator that domain names, and on success a new user is created under the root while
 * running as the system user.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.plugins.kernel.files.FTAuthenticator;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.AuthUserRec;
import com.beldevex.server.srvapi.auth.CrackedUserKey;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.EAuthenticatorNotFound;
import com.beldevex.server.srvapi.auth.IAuthenticator;
import com.beldevex.server.srvapi.auth.IAuthenticators;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;

public class Authenticators implements IAuthenticators {

    public static class EUserMailIsNull extends RuntimeException {
        private static final long serialVersionUID = 1653612855706617099L;
    }
    
	/**
	 * Entries here are found before the Helper lookup in getById.
	 */
	private HashMap<Long, IAuthenticator> m_auths = new HashMap<Long, IAuthenticator>();
	
	public Authenticators(){
		putByKey(SrvApiConsts.ReservedKeys.INTERNAL_AUTHENTICATOR.getKey(), new InternalAuthenticator());
	}
	
	/**
	 * Map first, then Helper.getFCItem; EAuthenticatorNotFound carries the key as text when both
	 * give null.
	 */
	public IAuthenticator getById(long key)
			throws EAuthenticatorNotFound {
		
		IAuthenticator auth = m_auths.get(key);
		if(auth == null){
            auth = Helper.getFCItem(key, IAuthenticator.class);
            if(auth == null)
                throw new EAuthenticatorNotFound(Long.toString(key));
		}
		return auth;
	}

	public void putByKey(long key, IAuthenticator auth) {
		
		m_auths.put(key, auth);
	}

	/**
	 * Always returns null.
	 */
	public IAuthenticator getDefaultExternalAuthenticator() {
		return null;
	}

	public long getEnabledUserByKeyAndPwd(String key, String pwd)
			throws EAuth.EUserPwdNotMatch, EAuth.EUserDisabled,EAuth.EUserSystemCanNotLogIn {
		
		// Exact, case-sensitive match; the guest id is returned without looking at the password.
		if(key.equals("Guest"))
			return SrvApiConsts.ReservedKeys.GUEST.getKey();

		CrackedUserKey cuk = new CrackedUserKey(key);
		
		IDbUser dbUser = ((IDbUser)ApiStack.getInterface(IDbUser.class));
        // The record may be found by email as well as by key, yet the domain part still comes from
        // the key as typed.
        DbUserRec rec = dbUser.queryUserRecByKeyOrMail(key);
        
		if(null != rec){
			if(SrvApiConsts.ReservedKeys.SYSTEM.getKey() == rec.getId())
				throw new EAuth.EUserSystemCanNotLogIn();
			
			if(!rec.isEnabled())
				throw new EAuth.EUserDisabled();
		}
		
		Long authId = null;

		if(null != rec){
			if(SrvApiConsts.ReservedKeys.SYSTEM.getKey() == rec.getId())
				throw new EAuth.EUserSystemCanNotLogIn();	
			
			if(!rec.isEnabled())
				throw new EAuth.EUserDisabled();
			
			authId = rec.getAuthenticator();
		}else{
			
			// A key without a domain part cannot name an authenticator, so it is reported like a
			// wrong password.
			if(cuk.getDomainPart().length() == 0){
				ApiAlgs.getLog(this).info("User does not exist, domain is not specified:" + key);
				throw new EAuth.EUserPwdNotMatch();
			};
			// unknown user: the domain part names the authenticator
			authId = Helper.getIdByKey(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTAuthenticator.class, cuk.getDomainPart());
			if(null == authId){
			    ApiAlgs.getLog(this).info("Unknown authenticator:" + cuk.getDomainPart());
				throw new EAuth.EUserPwdNotMatch();
			}
		}

		IAuthenticator authenticator = getById(authId);
		// rec is null for unknown users. For an existing user the returned record is not examined;
		// once checkUserPwd returns, that user's id is returned.
		AuthUserRec authUserRec = authenticator.checkUserPwd(cuk, pwd, rec);
		
		if(null != rec)
			return rec.getId();

		// Only reached for unknown users: a null result means the authenticator did not recognise
		// the key.
		if(null == authUserRec){
			ApiAlgs.getLog(this).info("Authenticator '" +cuk.getDomainPart()+ "' did not find user '" + cuk.getFullKey() + "'");
			throw new EAuth.EUserPwdNotMatch();
		}

		// Creation runs as the system user; popUser in finally restores the caller even when
		// createFile throws.
		ICurrentUser.Helper.pushSystem();
		try {
			TFUtils.assertNotNull(authUserRec, "authUserRec");
			IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
			ApiAlgs.getLog(this).info("User is being creating:" + authUserRec);
			// Name/value pairs fill the new user; the password, the authenticator id and the full
			// key are stored, and the result becomes the returned user id.
			return gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTUser.class
					, FTFile.f_name, authUserRec.getDisplayName()
					, FTUser.f_email, authUserRec.getEmail()
					, FTUser.f_password, pwd
					, FTUser.f_authenticator, authId
					, FTFile.f_fkey, cuk.getFullKey()
					);
		} finally {
			ICurrentUser.Helper.popUser();
		}
		
	}

}
