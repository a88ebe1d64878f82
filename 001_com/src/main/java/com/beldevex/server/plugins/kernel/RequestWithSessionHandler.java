/*
 * Serves each request that carries an authentication scheme: it numbers and traces the request,
 * turns the scheme into a user id and pushes that user on the current-user stack, then puts the
 * request on ApiStack while the registered runners and executeWithinSession run. A finally block
 * then pops the request interface and the user, so each successful execute leaves both stacks as
 * it found them. Plain passwords and stored sessions map straight to a user id, while OAuth ids
 * and Google tokens are checked first and then matched to a user record or turned into a new one.
 */
package com.beldevex.server.plugins.kernel;

import com.evtanix.auth.ICachedGoogleTokenValidator;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.soap.AuthScheme;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.GoogleTokenScheme;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.OAuthScheme;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.server.soap.SessionAuthScheme;
import com.beldevex.server.soap.SessionRequest;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.OAuthUserInfo;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.license.LicenseHelper;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestWithSessionHandler extends BasicRequestHandler{

	/**
	 * Thrown for an auth scheme of an unhandled kind; the scheme constructor puts the scheme's
	 * class name, or "null", in the message.
	 */
	public static class EUnknownAuthScheme extends RuntimeException {
		private static final long serialVersionUID = 3629771063476878192L;
		public EUnknownAuthScheme(String msg) {
			super(msg);
		}
		public EUnknownAuthScheme(AuthScheme sch) {
			super(null == sch ? "null" : sch.getClass().getName());
		}
		
	}
	
	/**
	 * Hook that execute calls with the request on ApiStack and the user pushed; this base version
	 * returns null, which execute passes back unchanged.
	 */
	public Object executeWithinSession(SessionRequest arg) {
		return null;
	}
	/**
	 * Shared by every instance; nextCount is synchronized so concurrent requests get distinct
	 * numbers 0, 1, 2 and so on, which tie a request trace to its response trace.
	 */
	static int m_reqCount = 0;
	static synchronized int nextCount() {
		return m_reqCount++;
	}
	
	/**
	 * Runners run in list order on every execute call, after authentication and before
	 * executeWithinSession.
	 */
	List<Runnable> m_firstSessionRunners = new ArrayList<Runnable>();
	
	public void addFirstSessionRunner(Runnable preRrunner) {
		m_firstSessionRunners.add(preRrunner);
	}
	
	@Override
	public Object execute(Object arg) {
		int reqCount = nextCount();
		SessionRequest rs = (SessionRequest)arg;
		
		TraceClientRequests.traceRequest(reqCount,arg);

		// Called before the try block: if authentication throws, no user has been pushed and the
		// finally block that pops one is never reached.
		initSession(rs.getScheme());

		Object res = null;
		ApiStack.pushInterface(SessionRequest.class, rs);
		try {
			for (Runnable r : m_firstSessionRunners)
				r.run();
			
			res = executeWithinSession(rs);
			
			TraceClientResponses.traceResponse(reqCount,res);
		}finally{
			// Pops in reverse order of the pushes: the request interface first, then the user that
			// initSession pushed.
			ApiStack.popInterface(1);
			finilizeSession();
		}
		
		return res;
	}

	private void finilizeSession() {
		ICurrentUser user = SrvApiAlgs.getICurrentUser();
		ICurrentUser.IUserStack stack = user.getUserStack();
		stack.popUser();
	}

	/**
	 * An OAuth id is looked up in the server parameters. A Google token must pass the cached
	 * validator for the configured client id, and its own name, email and picture fields then
	 * build the info. A failed lookup or an invalid token raises ESessionNotFound, any other
	 * scheme raises EUnknownAuthScheme, and the result must have a non-null email and user name.
	 */
	protected OAuthUserInfo getCheckedOAuthUserInfo(AuthScheme scheme) {
		OAuthUserInfo res;
		if (scheme instanceof OAuthScheme){
			IServerParameters isp = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
			OAuthScheme oscheme = (OAuthScheme) scheme;
			OAuthUserInfo ui = isp.queryOAuthUserInfo(oscheme.getOAuthId());
			if (null == ui)
				throw new EAuth.ESessionNotFound(oscheme.getOAuthId());
			res = ui;
		} else if (scheme instanceof GoogleTokenScheme){
			GoogleTokenScheme gts = (GoogleTokenScheme) scheme;

			ICachedGoogleTokenValidator cv = (ICachedGoogleTokenValidator) ApiStack.getInterface(ICachedGoogleTokenValidator.class);
			IServerParameters isp = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
			if (! cv.isTokenValid(gts.getToken(), gts.getEmail(), isp.getGoogleClientId()))
				throw new EAuth.ESessionNotFound(gts.getToken());
			
			OAuthUserInfo ui = new OAuthUserInfo(gts.getDisplayName(), gts.getEmail(), gts.getPictureUrl(), "Google Mobile");
			res = ui;
		} else
			throw new EUnknownAuthScheme(scheme);
		
		TFUtils.assertNotNull(res.getEmail(), "User email");
		TFUtils.assertNotNull(res.getUserName(), "User name");
		return res;
	}
	
	protected void initSession(AuthScheme scheme) {
		Long userId = null;
		if (scheme instanceof PlainAuthScheme){
			PlainAuthScheme plainScheme = (PlainAuthScheme) scheme;
			TFUtils.assertNotNull(plainScheme.getPassword(), "Password");
			TFUtils.assertNotNull(plainScheme.getUserName(), "User name");
			//check for password and attributes
			userId = SrvApiAlgs.getIAuthenticators().getEnabledUserByKeyAndPwd(plainScheme.getUserName(), plainScheme.getPassword());
		} else if (scheme instanceof SessionAuthScheme){
			SessionAuthScheme sessionScheme = (SessionAuthScheme) scheme;
			
			userId = SrvApiAlgs.getISessions().getSessionUser(sessionScheme.getSession());
		} else if (scheme instanceof OAuthScheme || scheme instanceof GoogleTokenScheme){
			OAuthUserInfo ui = getCheckedOAuthUserInfo(scheme);
			
			IDbUser usr =  SrvApiAlgs.getIDbUser();
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			// The lookup and the create or update below run under the system user, and the finally
			// block pops that system user even when they fail.
			gen.applyTransactionWriteLock();
			ICurrentUser.Helper.pushUser(SrvApiConsts.ReservedKeys.SYSTEM.getKey(),
									SrvApiConsts.ReservedKeys.SYSTEM.getKey());
			try{
				// A user is matched first by key or email, then by a stored OpenID email. With no
				// match, a new user is created under ROOT with a random UUID password; otherwise
				// the matched user's OpenID email, picture and provider are refreshed.
				DbUserRec rec = usr.queryUserRecByKeyOrMail(ui.getEmail());
				if (null != rec)
					userId = rec.getId();
				
				//otherwise look the user up by the OAuth email
				
				if (null == userId){
					CollectionViewRequest cvr = new CollectionViewRequest();
					cvr.setParentId(null);
					cvr.setTargetClass(FTUser.class);
					cvr.addColumn(FTFile.f_id);
					cvr.addWhere(FTUser.f_openid_email, ui.getEmail());
					LongListResponse llr = gen.view(cvr);
					if (llr.values().size() > 0)
						userId = (Long) llr.values().get(0);
				}
				
				if (null == userId)
					userId = gen.createFile(SrvApiConsts.ReservedKeys.ROOT.getKey(), FTUser.class, FTFile.f_name, ui.getUserName(), FTFile.f_fkey, ui.getEmail(), 
											FTUser.f_email,ui.getEmail(), FTUser.f_password, UUID.randomUUID().toString(),
											FTUser.f_openid_email, ui.getEmail(), FTUser.f_openid_picture_url, ui.getPictureUrl(), FTUser.f_openid_provider_name, ui.getProviderName());
				else
					gen.updateFile(userId, FTUser.f_openid_email, ui.getEmail(), FTUser.f_openid_picture_url, ui.getPictureUrl(), FTUser.f_openid_provider_name, ui.getProviderName());
				
			}finally{
				ICurrentUser.Helper.popUser();
			}
		} else
			throw new EUnknownAuthScheme(scheme) ;
		
		
		//changes are not committed on an expired limited license
		if (LicenseHelper.isLimitedExpired(LicenseHelper.info(), null))
				SrvApiAlgs.getIServerTran().doNotCommit();
				
		ICurrentUser user = SrvApiAlgs.getICurrentUser();
		ICurrentUser.IUserStack stack = user.getUserStack();
		// Pushed only after every check above has passed, so this is the entry that
		// finilizeSession pops when the request ends.
		stack.pushUser(userId, userId);
	}
}
