/*
 * Holds the names shared between InvitationServlet and its JSPs. PARAM_LOGIN, PARAM_PASSWORD,
 * PARAM_PASSWORD_CONFIRMATION, PARAM_GUID and PARAM_OAUTHID are read as request parameters, and
 * PARAM_OAUTHID is also the element id targeted by the generated sign-on script. The rest,
 * including PARAM_ERROR, name request attributes the servlet sets for the pages, and PARAM_GUID is
 * set as an attribute too.
 */
package com.beldevex.services.server.registration;

public class InvitationServletConst {
	public final static String ACTION_URL			= "action_url";
	public final static String ATTACHED				= "attached";
	public final static String HEADER				= "header";
	public final static String LOGIN_LABEL			= "login_label"; 
	public final static String PASSWORD_LABEL		= "password_label";
	public final static String PASSWORD_CONFIRMATION_LABEL = "password_confirm_label";
	public final static String SUBMIT_LABEL			= "submit_label";
	public final static String PARAM_LOGIN			= "login";
	public final static String PARAM_PASSWORD		= "password";
	public final static String PARAM_PASSWORD_CONFIRMATION = "password_confirmation";

	public final static String PARAM_ERROR			= "error";
	public final static String PARAM_GUID			= "guid";
	public final static String PARAM_OAUTHID 		= "oauthid";
	
	public final static String LOGIN_PREV_VALUE		= "login_prev";
	public final static String LOGIN_SN 			= "login_sn";
}
