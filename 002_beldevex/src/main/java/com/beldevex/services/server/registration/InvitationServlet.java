/*
 * Serves the invitation-acceptance flow. A GET with a guid asks the server, as the Guest user, to
 * activate the invitation, and the returned code decides between rendering the registration form
 * inv-reg.jsp, the success page inv-ok.jsp, or an HTTP error. doPost handles the submitted form:
 * it validates login and password (skipped when an OAuth id is present) and repeats the activation
 * call with those credentials or with an OAuth scheme. On success it opens a session and stores
 * its id in a "sid" cookie before showing inv-ok.jsp. Labels come from a locale dictionary loaded
 * on each request, and page data reaches the JSPs as request attributes.
 */
package com.beldevex.services.server.registration;

import com.beldevex.cfg.AppSettings;
import com.beldevex.files.FileConstants;
import com.beldevex.gwtintf.LocaleStrings;
import com.beldevex.gwtintf.core.GwtEAuth;
import com.beldevex.gwtintf.core.GwtServerException;
import com.beldevex.server.plugins.kernel.CollectionViewRequestHandler;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.OAuthScheme;
import com.beldevex.server.soap.PlainAuthScheme;
import com.beldevex.services.server.oauth.OAuthDescr;
import com.beldevex.services.util.LongListDataRecordSet;
import com.beldevex.services.util.RequestUtils;
import com.beldevex.services.util.ServerInstance;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvitationServlet extends HttpServlet {
	
	private static final long serialVersionUID = 6031384815601052348L;
	
	private static Log m_logger = LogFactory.getLog(InvitationServlet.class);

	// cd.activateInvitation return codes:
	final int ACTIVATE_RESULT_USER_NOT_EXISTS 		= 0;
	/**
	 * These are final fields with constant initializers, so they count as constant expressions and
	 * can serve as case labels in the switches below. Each one has to equal the integer that
	 * activateInvitation returns in its "result" column.
	 */
	final int ACTIVATE_RESULT_OK 					= 1;
	final int ACTIVATE_RESULT_SIGNUP_IS_NOT_ALLOWED = 2;
	final int ACTIVATE_RESULT_GUID_NOT_EXISTS 		= 3;
	final int ACTIVATE_RESULT_USER_EXISTS 			= 4;
	final int ACTIVATE_RESULT_NO_PERMISSIONS 		= 5;
	final int ACTIVATE_RESULT_USER_NAME_EXISTS 		= 6;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		m_logger.debug("InvitationServlet servlet initialized");
	}

	/**
	 * Puts the localized header, field labels and submit caption on the request for the JSP. Both
	 * code paths that render inv-reg.jsp call this before showPage.
	 */
	private void initLabels(HttpServletRequest request, LocaleStrings dictionary) {
		request.setAttribute(InvitationServletConst.HEADER, dictionary.getString("MemberInputRegistrationInformation"));
		request.setAttribute(InvitationServletConst.LOGIN_LABEL, dictionary.getString("UserKey"));
		request.setAttribute(InvitationServletConst.PASSWORD_LABEL, dictionary.getString("Password"));
		request.setAttribute(InvitationServletConst.PASSWORD_CONFIRMATION_LABEL, dictionary.getString("PasswordConfirmation"));
		request.setAttribute(InvitationServletConst.SUBMIT_LABEL, dictionary.getString("Ok"));
	}

	/**
	 * Returns the social sign-on HTML, or an empty string when the server instance has a null or
	 * empty OAuth provider map, in which case the page shows nothing extra.
	 */
	private String getSocialNetworkLogonCode(LocaleStrings dictionary) throws GwtServerException {
		ServerInstance si = ServerInstance.getServerInstance(this.getServletContext());
		boolean has = si.getOauthItems() != null && si.getOauthItems().size() > 0;
		if (!has) return "";

		StringBuilder sb = new StringBuilder();		
		// The emitted script defines two functions. OAuth.success writes the given id into the
		// element whose id equals the oauthid parameter name and then submits the element form1.
		// oo(key) opens the server's /oauth endpoint for that provider key in an 800x600 window.
		// The including page has to supply both elements.
		sb.append("<script type=\"text/javascript\">");
		sb.append("OAuth = new Object(); ");
		sb.append("OAuth.success = function(id) {document.getElementById(\"");
		sb.append(InvitationServletConst.PARAM_OAUTHID);
		sb.append("\").value=id; document.getElementById(\"form1\").submit();}\n");
		sb.append("OAuth.failure = function(msg) {window.alert(msg);} \n");
		sb.append("function oo(key) {window.open(\"");
		sb.append(si.getServerUrl() + "/oauth?k=\"+key, \"_blank\", \"menubar=no,location=no,resizable=yes,width=800,height=600\"");
		sb.append(");}\n");
		sb.append("</script>");

		sb.append("<span class=\"hdr\">");
		sb.append(dictionary.getString("MemberInputRegistrationSocialSignon"));
		sb.append("</span>");

		sb.append("<table cellpadding=\"0\" cellspacing=\"8\" border=\"0\"><tr>");		
		Map<String,OAuthDescr> items = si.getOauthItems();
		// Emits one table cell per configured provider, in the map's iteration order. Each link
		// calls oo with the map key, and the icon path is resolved against the server URL, so an
		// icon "img/x.png" becomes serverUrl/img/x.png.
		for (String key : items.keySet()) {		
			OAuthDescr d = items.get(key);
			sb.append("<td>");
			sb.append("<a href=\"javascript:oo('"); sb.append(key); sb.append("')\">");
			sb.append("<img src=\""); sb.append(si.getServerUrl() + "/" + d.getIcon()); sb.append("\" title=\""); 
			sb.append("Logon with "); sb.append(d.getTitle()); sb.append("\" alt=\" "); 
			sb.append("Logon with "); sb.append(d.getTitle());
			sb.append("\"/>");
			sb.append("</a>");
			sb.append("</td>");						
		}
		sb.append("</tr></table>");
		
		return sb.toString();
	}
	
	/**
	 * Sets no-cache headers and UTF-8, then includes the JSP at the given context-relative path.
	 * The second setContentType replaces the first, so the response ends up as
	 * text/html;charset=utf-8. The encoding has to be set before the include writes anything,
	 * because it has no effect once the writer has been obtained.
	 */
	private void showPage(String source, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/html");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);

		response.setContentType("text/html;charset=utf-8");
		response.setCharacterEncoding("utf-8");

		RequestDispatcher disp = getServletContext().getRequestDispatcher(source);
		disp.include(request, response);
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Every server call in the GET flow runs as Guest with an empty password, both for loading
		// the dictionary and for the activation query.
		PlainAuthScheme pas = new PlainAuthScheme();
		pas.setUserName("Guest");
		pas.setPassword("");
		
		Locale locale = RequestUtils.getUserPreferredLocale(req, true);
	
		LocaleStrings dictionary; 
		// The dictionary is loaded first because every page and message below is localized. If
		// loading fails, the request ends with 500, or with 401 for an authentication failure.
		try {
			dictionary = RequestUtils.getDictionary(pas, req, getServletContext(), locale);
		} 
		catch (GwtServerException e) {
			m_logger.error(e.getMessage(), e);
			resp.sendError(500);
			return;
		} 
		catch (GwtEAuth e) {
			m_logger.error(e.getMessage(), e);
			resp.sendError(401);
			return;
		}
		
		String guid = req.getParameter(InvitationServletConst.PARAM_GUID);
		m_logger.debug("GUID: " + guid);
		
		// Without a guid there is nothing to activate, so the request is answered with 400.
		if (guid != null) {
			try {
				CollectionViewRequest request = new CollectionViewRequest();
				request.setScheme(pas);				
				request.setParentId(new Long(FileConstants.ID_DB_ROOT.longValue()));
				request.setTarget("com.beldevex.server.plugins.kernel.cd.CDPublicInfo");
				// Arguments are positional, with the method name first and then the guid. This GET
				// variant sends only the guid, while doPost appends login and password or switches
				// to an OAuth scheme.
				request.getArgs().add("activateInvitation");
				request.getArgs().add(guid);
				request.getColumns().add("result");
				
				CollectionViewRequestHandler handler = new CollectionViewRequestHandler ();
				Object response = ServerInstance.executeOperation(req,
						getServletContext(), handler, request);
				
				LongListDataRecordSet resultSet = new LongListDataRecordSet((LongListResponse)response);
				// Only the first row's result column is read. An empty result set is treated as a
				// server fault and answered with 500.
				if (!resultSet.isEof()) {
					int res = resultSet.fieldByName("result").getAsInt();
					switch (res) {
						// Code 0 shows the registration form with an empty error and an empty
						// previous login. The form's action points at the confirmation URL for
						// this guid.
						case ACTIVATE_RESULT_USER_NOT_EXISTS:
							req.setAttribute(InvitationServletConst.ACTION_URL, ServerInstance.getServerInstance(this.getServletContext()).getUserInvitationConfirmationUrl(guid));
							req.setAttribute(InvitationServletConst.PARAM_ERROR, "");
							req.setAttribute(InvitationServletConst.LOGIN_PREV_VALUE, "");
							initLabels(req, dictionary);
							req.setAttribute(InvitationServletConst.LOGIN_SN, getSocialNetworkLogonCode(dictionary));
							showPage("/WEB-INF/jsp/inv-reg.jsp", req, resp);
						break;
						
						// Code 1 renders inv-ok.jsp. The success message is formatted with the
						// bare server URL, without the "?r=1" that doPost appends. showPage sets
						// these headers again.
						case ACTIVATE_RESULT_OK:
					    	resp.setContentType("text/html");
							resp.setHeader("Cache-Control", "no-cache");
							resp.setHeader("Pragma", "no-cache");
							resp.setDateHeader("Expires", 0);
							
							resp.setContentType("text/html;charset=utf-8");
							resp.setCharacterEncoding("utf-8");
							
					    	String redirectUrl = AppSettings.getSetting(m_logger, getServletContext(), AppSettings.SERVERURL);
					    	req.setAttribute(InvitationServletConst.ATTACHED, 
					    			MessageFormat.format(dictionary.getString("MemberSuccessfullyAttached"), redirectUrl));
					    	showPage("/WEB-INF/jsp/inv-ok.jsp", req, resp);
						break;
						
						case ACTIVATE_RESULT_GUID_NOT_EXISTS:
							resp.sendError(400);
						break;
						
						// Codes 2, 4, 5, 6 and any unknown value are only logged at debug level;
						// this method writes no body of its own for them.
						default :
							m_logger.debug("Unexpected result code: " + res);
					}
				}
				else {					
					m_logger.error("InvitationServlet.doGet: activateInvitation returned nothing");
					resp.sendError(500);				
				}
			}	
	    	catch(GwtEAuth e) {
	    		resp.sendError(401);
			} 
			catch (GwtServerException e) {
				m_logger.error(e.getMessage(), e);
		    	resp.setContentType("text/html");
		    	resp.setHeader("Cache-Control", "no-cache");
		    	resp.setHeader("Pragma", "no-cache");
		    	resp.setDateHeader("Expires", 0);
		    	
		    	resp.setContentType("text/html;charset=utf-8");
		    	resp.setCharacterEncoding("utf-8");
		    	
		    	String out = "Error: " + e.getLocalizedMessage();
		    	resp.getWriter().write(out);				
			}
		}
		else {
			resp.sendError(400);
		}
	}

	/**
	 * Opens a session by asking for the "session" column of the Session plugin under the DB root,
	 * authenticated with the given login and password. It returns the first row's value and throws
	 * GwtServerException when no row comes back. doPost calls it only after activation has
	 * succeeded.
	 */
	private String openPlainSession(HttpServletRequest req, String login, String password) throws GwtServerException, GwtEAuth {
		CollectionViewRequest request = new CollectionViewRequest();
		PlainAuthScheme pas = new PlainAuthScheme();
		pas.setUserName(login);
		pas.setPassword(password);
		request.setScheme(pas);				
		request.setParentId(FileConstants.ID_DB_ROOT);
		request.getColumns().add("session");
		request.setTarget("com.beldevex.server.plugins.kernel.cd.Session");
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler ();
		Object response = ServerInstance.executeOperation(req,
				getServletContext(), handler, request);
		LongListDataRecordSet resultSet = new LongListDataRecordSet((LongListResponse)response);
		if (!resultSet.isEof())
			return resultSet.fieldByName("session").getAsString();
		else 
			throw new GwtServerException("Unable to open plain session");
	}

	/**
	 * Works like openPlainSession, but authenticates with an OAuthScheme built from the given
	 * OAuth id; doPost uses it on its OAuth path.
	 */
	private String openOAuthSession(HttpServletRequest req, String oauthId) throws GwtServerException, GwtEAuth {
		CollectionViewRequest request = new CollectionViewRequest();
		OAuthScheme oas = new OAuthScheme();
		oas.setOAuthId(oauthId);
		request.setScheme(oas);				
		request.setParentId(FileConstants.ID_DB_ROOT);
		request.getColumns().add("session");
		request.setTarget("com.beldevex.server.plugins.kernel.cd.Session");
		
		CollectionViewRequestHandler handler = new CollectionViewRequestHandler ();
		Object response = ServerInstance.executeOperation(req,
				getServletContext(), handler, request);
		LongListDataRecordSet resultSet = new LongListDataRecordSet((LongListResponse)response);
		if (!resultSet.isEof())
			return resultSet.fieldByName("session").getAsString();
		else 
			throw new GwtServerException("Unable to open OAuth session");
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		Locale locale = RequestUtils.getUserPreferredLocale(req, true);
		
		// The Guest scheme serves as the credentials for loading the dictionary. On the plain path
		// it is also the activation request's scheme, with login and password travelling as
		// arguments instead.
		PlainAuthScheme pas;
		LocaleStrings dictionary; 
		try {
			pas = new PlainAuthScheme();
			pas.setUserName("Guest");
			pas.setPassword("");
	
			dictionary = RequestUtils.getDictionary(pas, req, getServletContext(), locale);
		} 
		catch (GwtServerException e) {
			m_logger.error(e.getMessage(), e);
			resp.sendError(500);
			return;
		} 
		catch (GwtEAuth e) {
			m_logger.error(e.getMessage(), e);
			resp.sendError(401);
			return;
		}
		
		// A non-null error makes the form reappear with that message. outError keeps the success
		// path but replaces the success text shown on inv-ok.jsp.
		String error = null;		
		String outError = null;
		
		String login = "";
		String password = "";
		
		String guid = req.getParameter(InvitationServletConst.PARAM_GUID);
		// An empty oauthid field selects the plain path. Its checks run in order and keep only the
		// first failure: empty login, empty password, empty confirmation, a password shorter than
		// 6 characters, then a mismatch. For example, login "bob" with password and confirmation
		// "abc12" passes the first three checks and stops at the length check, since 5 < 6.
		if (req.getParameter(InvitationServletConst.PARAM_OAUTHID).length() == 0) {
			login = req.getParameter(InvitationServletConst.PARAM_LOGIN);
			if ("".equals(login)) {
				error = MessageFormat.format(dictionary.getString("ValueNotSpecified"), dictionary.getString("UserKey"));
			}
			password = req.getParameter(InvitationServletConst.PARAM_PASSWORD);
			if (error == null && "".equals(password)) {
				error = MessageFormat.format(dictionary.getString("ValueNotSpecified"), dictionary.getString("Password"));
			}
			String password_confirmation = req.getParameter(InvitationServletConst.PARAM_PASSWORD_CONFIRMATION);
			if (error == null && "".equals(password_confirmation)) {
				error = MessageFormat.format(dictionary.getString("ValueNotSpecified"), 
					dictionary.getString("PasswordConfirmation"));
			}
			if (error == null && password.length() < 6) {
				error = dictionary.getString("MemberInputRegInfoPoorPasswordErr");
			}
			if (error == null && !password.equals(password_confirmation)) {
				error = dictionary.getString("PasswordsDifferent");
			}
		}		
		try {
			if (error == null) {
				CollectionViewRequest request = new CollectionViewRequest();
				// With an OAuth id, the request carries an OAuthScheme and only the method name
				// and guid as arguments.
				if (req.getParameter(InvitationServletConst.PARAM_OAUTHID).length() == 0) {
					request.setScheme(pas);
				} else {
					request.setScheme(new OAuthScheme(req.getParameter(InvitationServletConst.PARAM_OAUTHID)));
				}				
				request.setParentId(new Long(FileConstants.ID_DB_ROOT.longValue()));
				request.setTarget("com.beldevex.server.plugins.kernel.cd.CDPublicInfo");
				request.getArgs().add("activateInvitation");
				request.getArgs().add(guid);
				// On the plain path the argument list becomes activateInvitation, guid, login,
				// password, in that order.
				if (req.getParameter(InvitationServletConst.PARAM_OAUTHID).length() == 0) {
					request.getArgs().add(login);
					request.getArgs().add(password);
				}
				request.getColumns().add("result");
				
				CollectionViewRequestHandler handler = new CollectionViewRequestHandler ();
				Object response = ServerInstance.executeOperation(req,
						getServletContext(), handler, request);
				
				LongListDataRecordSet resultSet = new LongListDataRecordSet((LongListResponse)response);
				if (!resultSet.isEof()) {
					int res = resultSet.fieldByName("result").getAsInt();
					switch (res) {
						case ACTIVATE_RESULT_OK:
						break;
						
						case ACTIVATE_RESULT_SIGNUP_IS_NOT_ALLOWED: 
							error = dictionary.getString("MemberInputRegSignupNotAllowed");
						break;
						
						case ACTIVATE_RESULT_GUID_NOT_EXISTS:
							error = "Incorrect GUID";
						break;
						
						case ACTIVATE_RESULT_USER_EXISTS:
							error = "User with specified email already exists";
						break;
						
						// Code 5 sets outError rather than error. The user still goes down the
						// success branch, including a new sid cookie, but sees the
						// inviter-permissions message instead of the attachment notice.
						case ACTIVATE_RESULT_NO_PERMISSIONS:
							outError = dictionary.getString("MemberInputRegInviterHasNoPermissions");
						break;
						
						case ACTIVATE_RESULT_USER_NAME_EXISTS:
							error = dictionary.getString("MemberInputRegLoginOccupued");
						break;

						// Any code without its own case, including 0, becomes a visible error that
						// redisplays the form.
						default:
							error = "Unexpected result code: " + res;
					}
				}
				else {					
					error = "Server error";
					m_logger.error("InvitationServlet.doPost: activateInvitation returned nothing");
				}
			}
			// Validation errors and activation errors both end up here. The form is rebuilt with
			// the message, the guid is kept for the next submission, and the typed login is filled
			// in again (it is empty on the OAuth path).
			if (error != null)
			{
				req.setAttribute(InvitationServletConst.ACTION_URL, ServerInstance.getServerInstance(this.getServletContext()).getUserInvitationConfirmationUrl(guid));
				req.setAttribute(InvitationServletConst.PARAM_ERROR, error);	
				req.setAttribute(InvitationServletConst.PARAM_GUID, guid);
				req.setAttribute(InvitationServletConst.LOGIN_PREV_VALUE, login);
				req.setAttribute(InvitationServletConst.LOGIN_SN, getSocialNetworkLogonCode(dictionary));
				initLabels(req, dictionary);
				showPage("/WEB-INF/jsp/inv-reg.jsp", req, resp);
			}
			else
			{
		    	// On success the redirect URL gets "?r=1" and is formatted into the success
		    	// message, unless code 5 has already supplied outError.
		    	String redirectUrl = AppSettings.getSetting(m_logger, getServletContext(), AppSettings.SERVERURL);
		    	redirectUrl += "?r=1";
		    	if (outError == null) {
		    		outError = MessageFormat.format(dictionary.getString("MemberSuccessfullyAttached"), redirectUrl);
		    	}
		    	String sid;
		    	// The session is opened with the same credentials or OAuth id that were used for
		    	// activation. The cookie is added before showPage, so it is set before the
		    	// included JSP writes any output.
		    	if (req.getParameter(InvitationServletConst.PARAM_OAUTHID).length() == 0) {
		    		sid = openPlainSession(req, login, password);
		    	} else {
		    		sid = openOAuthSession(req, req.getParameter(InvitationServletConst.PARAM_OAUTHID));
		    	}
				resp.addCookie(new Cookie("sid", sid));
		    	req.setAttribute(InvitationServletConst.ATTACHED, outError);
		    	showPage("/WEB-INF/jsp/inv-ok.jsp", req, resp);
			}
		}		
    	catch(GwtServerException e) {
 			m_logger.error(e.getMessage(), e);
			resp.setContentType("text/html");
			resp.setHeader("Cache-Control", "no-cache");
			resp.setHeader("Pragma", "no-cache");
			resp.setDateHeader("Expires", 0);
			
			resp.setContentType("text/html;charset=utf-8");
			resp.setCharacterEncoding("utf-8");
			
			String out = "Error: " + e.getLocalizedMessage();
			resp.getWriter().write(out);
		}
 		catch(GwtEAuth e) {
 			m_logger.error(e.getMessage(), e);
 			resp.sendError(401);
 		}
	}
}
