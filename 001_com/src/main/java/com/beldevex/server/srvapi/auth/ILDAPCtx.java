package com.beldevex.server.srvapi.auth;

import java.util.Hashtable;

public interface ILDAPCtx {

	/**
	 * @return corresponded mail or null
	 */
	String getUserMail(Hashtable env, String host, String baseDn, String name, String mailBase);

}
