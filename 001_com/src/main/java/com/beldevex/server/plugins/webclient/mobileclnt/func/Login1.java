package com.beldevex.server.plugins.webclient.mobileclnt.func;

import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileSyncronize;
import com.beldevex.server.soap.CollectionViewRequest;

import java.util.Locale;

/**
 * login:1 - args [fn, locale]. Answers the session id, the user and the server name, and
 * refreshes the user's last visit time.
 */
public class Login1 extends MobileClientFunc {

	@Override
	public Object run(CollectionViewRequest cvr) {
		if (cvr.getArgs().size() < 2)
			throw new RuntimeException("Missing [login] input argument(s)");
		Locale locale = new Locale((String) cvr.getArgs().get(1));
		return new MobileSyncronize().login(cvr.getScheme(), locale);
	}
}
