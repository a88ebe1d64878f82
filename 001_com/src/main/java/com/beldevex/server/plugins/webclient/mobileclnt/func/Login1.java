package com.beldevex.server.plugins.webclient.mobileclnt.func;

import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientFunc;
import com.beldevex.server.plugins.webclient.mobileclnt.MobileClientHelper;
import com.beldevex.server.plugins.webclient.mobileclnt.types.MLoginResponse;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

import java.util.Locale;

/**
 * login:1 - args [fn, locale]. Answers the session id, the user and the server name, and
 * refreshes the user's last visit time.
 */
public class Login1 extends MobileClientFunc {
	public static final Long ID_DB_ROOT = 3L;

	/**
	 * The session id is the first cell of the first row of the Session dataset.
	 */
	private String getSessionId(IFileApi.IGeneral gen, AuthScheme as) {
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setScheme(as);
		cvr.addColumn(Session.f_session);
		cvr.setTarget(Session.class.getName());
		cvr.setParentId(ID_DB_ROOT);
		LongListResponse res = gen.view(cvr);
		if (res.values().size() == 0)
			throw new RuntimeException("Unable to read session ID");
		return (String) res.getCell(0, 0);
	}

	@Override
	public Object run(CollectionViewRequest cvr) {
		if (cvr.getArgs().size() < 2)
			throw new RuntimeException("Missing [login] input argument(s)");
		Locale locale = new Locale((String) cvr.getArgs().get(1));

		MLoginResponse r = new MLoginResponse();
		IDbUser usr = SrvApiAlgs.getIDbUser();
		Long userId = ICurrentUser.Helper.getCurrentUserID();
		DbUserRec user = usr.getUserRec(userId);
		if (user == null)
			throw new RuntimeException("Unable to find user record");

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		IServerParameters sp = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
		ApiStack.pushInterface(Locale.class, locale);
		try {
			r.setSessionId(getSessionId(gen, cvr.getScheme()));
			r.setUserId(user.getId());
			r.setUserName(user.getName());
			// Falls back to a fixed label when the server has no configured name.
			if (sp.getServerName() != null)
				r.setServerName(sp.getServerName());
			else
				r.setServerName("Unnamed Server");
			MobileClientHelper.refreshLastVisitTime(gen, cvr.getScheme());
		} catch (EAuth e) {
			throw e;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		} finally {
			ApiStack.popInterface(1);
		}
		return r;
	}
}
