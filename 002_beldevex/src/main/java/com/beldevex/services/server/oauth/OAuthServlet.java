/*
 * Serves both steps of an OAuth login in a popup at one URL. A request with a known provider key
 * starts the flow: it creates a random request id, stores it in a cookie and stores an
 * OAuthContext in the server instance, then redirects to the provider's authorization URL with
 * callback serverUrl/oauth. The provider's return request carries no key, so the cookie id finds
 * the stored context. verify then exchanges the code for user info, registers the user under that
 * id and signals the opener window through script. Drivers are chosen by the class name in the
 * provider entry and looked up in an extension point.
 */
package com.beldevex.services.server.oauth;

import com.evtanix.oauthdriver.IPKOAuth2Driver;
import com.evtanix.oauthdriver.OAuthContext;
import com.evtanix.oauthdriver.PKEPOAuth2Drivers;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.srvapi.OAuthUserInfo;
import com.beldevex.services.util.HttpCookies;
import com.beldevex.services.util.ServerInstance;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuthServlet extends HttpServlet {
	/**
	 * The query parameter names the provider entry, and the cookie carries the request id between
	 * the two steps.
	 */
	private final String PARAM_OAUTH_KEY = "k";
	private final String COOKIE_AUTH_ID_KEY = "oaid";

	private static final long serialVersionUID = -2172981327933784449L;
	private static Log m_logger = LogFactory.getLog(OAuthServlet.class);;

	public OAuthServlet() {
	}


	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	/**
	 * Loads the driver class named by the provider entry and returns the instance registered for
	 * that class in the server's PKEPOAuth2Drivers extension point. The class must be loadable and
	 * registered there.
	 */
	private IPKOAuth2Driver getDriver(String providerKey) throws GwtServerException, IOException, ClassNotFoundException{
		ServerInstance si = ServerInstance.getServerInstance(getServletContext());
		
		OAuthDescr item = si.getOauthItems().get(providerKey);
		Class<?> driverClass = Class.forName(item.getDriver());
		
		PKEPOAuth2Drivers extensionPoint = (PKEPOAuth2Drivers) si.getServer().getExtensionPoint(PKEPOAuth2Drivers.class);
		IPKOAuth2Driver driver = (IPKOAuth2Driver) extensionPoint.getExtension(driverClass).getInstance();
		
		return driver;
		
	}

	private String getAuthorizationUrl(OAuthContext context) throws GwtServerException, IOException, ClassNotFoundException {

		IPKOAuth2Driver driver = getDriver(context.getProviderKey());
		return driver.getAuthorizationUrl(context);
	}

	private void verify(HttpServletRequest request, HttpServletResponse response, OAuthContext context, String requestId) throws IOException, GwtServerException, ClassNotFoundException {
		
		IPKOAuth2Driver driver = getDriver(context.getProviderKey());
		
		// The parameter holding the authorization code differs per driver, so its name comes from
		// the driver.
		String code = request.getParameter(driver.getAuthCodeParamName());

		ServerInstance si = ServerInstance.getServerInstance(getServletContext());

		if (code != null){
			try {
				OAuthUserInfo info = driver.verify(context, code);
				
				// The provider name shown to the user comes from the configured title, not from
				// the driver.
				info.setProviderName(si.getOauthItems().get(context.getProviderKey()).getTitle());
				
				System.out.println("**** Auth "+context.getProviderKey());
				System.out.println("name: "+info.getUserName());
				System.out.println("email: "+info.getEmail());
				System.out.println("picture: "+info.getPictureUrl());
				
				
				// An email is required; without one no user is registered and the popup only
				// closes with an alert.
				if (info.getEmail()!=null){
					if (info.getUserName() == null || info.getUserName().length() == 0){
						info.setUserName(info.getEmail().substring(0, info.getEmail().indexOf('@')));
					}
					
					
					// Stored under the request id, the same id passed to
					// window.opener.OAuth.success below.
					si.addOAuthUser(requestId, info);
					
					response.setContentType("text/html;charset=utf-8");
					response.setCharacterEncoding("utf-8");
					StringBuilder sb = new StringBuilder();
					sb.append("<html><body>");
					sb.append("<script language=\"javascript\">");
					sb.append("window.opener.OAuth.success(\"");
					sb.append(requestId);
					sb.append("\");");
					sb.append("window.close();");
					sb.append("</script>");
					sb.append("</body></html>");
					response.getWriter().write(sb.toString());

					// The context is removed only on success; the other paths leave it in the map.
					si.getoAuthContexts().remove(requestId);
				} else {
					response.setContentType("text/html;charset=utf-8");
					response.setCharacterEncoding("utf-8");
					StringBuilder sb = new StringBuilder();
					sb.append("<html><body>");
					sb.append("<script language=\"javascript\">");
					sb.append("window.close();");
					sb.append("window.alert(\"E-mail can not be loaded from OAuth provider\");");
					sb.append("</script>");
					sb.append("</body></html>");
					response.getWriter().write(sb.toString());

				}
			} catch (Throwable e) {
				// Any failure during verification, including the driver's code exchange, becomes a
				// 500.
				m_logger.error("Error verifying OAuth request", e);
				response.sendError(500);
				return;
			}
		} else {
			m_logger.error("Error 400 at verify: code= <"+code);
			// A callback without the code parameter is rejected with 400.
			response.sendError(400);
		}
	}


	/**
	 * Chooses the step. A known key starts a new flow even if an id cookie exists; otherwise the
	 * cookie id continues a stored flow; with neither, the response is 400.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String key = request.getParameter(PARAM_OAUTH_KEY);
		String requestId = HttpCookies.getCookieValue(request, COOKIE_AUTH_ID_KEY);

		try {

			ServerInstance si = ServerInstance.getServerInstance(getServletContext());

			if (key != null && si.getOauthItems().get(key) != null){
				// Each start creates a fresh id and overwrites the cookie, so the callback looks
				// up the context of the latest start from that browser.
				requestId = UUID.randomUUID().toString();
				HttpCookies.setCookie(request, response, COOKIE_AUTH_ID_KEY, requestId);

				OAuthContext context = new OAuthContext();
				context.setProviderKey(key);
				OAuthDescr item = si.getOauthItems().get(context.getProviderKey());

				context.setApiKey(item.getApiKey());
				context.setApiSecret(item.getApiSecret());
				context.setCallbackUrl(si.getServerUrl()+"/oauth");

				si.getoAuthContexts().put(requestId, context);

				response.sendRedirect(getAuthorizationUrl(context));

			} else if (requestId != null) {
				OAuthContext context = si.getoAuthContexts().get(requestId);
				verify(request, response, context, requestId);
			} else {
				m_logger.error("Error 400 at doGet: key: <"+key+">, requestId: <"+requestId+">");			
				response.sendError(400);
			}

		} catch (Exception e) {
			// Exceptions from either step, such as a driver class that cannot be loaded, end in a
			// 500.
			m_logger.error(e);
			response.sendError(500);
		}

	}


}
