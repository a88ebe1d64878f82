package com.beldevex.server.plugins.kernel.auth;

import com.beldevex.server.srvapi.auth.AuthUserRec;
import com.beldevex.server.srvapi.auth.CrackedUserKey;
import com.beldevex.server.srvapi.auth.DbUserRec;
import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.IAuthenticator;
import com.beldevex.utils.ApiAlgs;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LDAPAuthenticator implements IAuthenticator {
	final static String userDisplayNameAttr = "displayName";
	public static final String HOST = "host";
	public static final String ACCOUNT = "accountToReadUserInfo";
	public static final String PWD = "accountToReadUserInfoPwd";
	public static final String ON_THE_FLY_CREATION = "onTheFlyCreation";
	public static final String USER_DN = "userDN";
	public static final String LOOKUP_DIRECTORY = "lookupDirectory";
	public static final String USER_FILTER = "userFilter";
	public static final String USER_MAIL_ATTR = "userMailAttr";
	public static final String USER_DISPLAY_NAME_ATTR = "userDisplayNameAttr";
	Hashtable m_env;
	Properties m_props;
	Map<String, Object> m_vars = new HashMap<String, Object>();

	public LDAPAuthenticator(String defaultDomain, Properties props) {
		m_props = new Properties(props);
	}

	public String getDistinguishedName() {
		return "LDAP Authenticator";
	}

	String getFProp(String key, Object[] params) {
		String v = m_props.getProperty(key);
		if (null == v) {
			throw new EAuth.EInternalAuthError("Property '" + key
					+ "' is not defined");
		}
		return MessageFormat.format(v, params);
	}

	// formats a search filter property with LDAP-escaped parameter values
	String getFilterProp(String key, Object[] params) {
		Object[] escaped = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			escaped[i] = params[i] == null ? null : escapeFilterValue(params[i].toString());
		}
		return getFProp(key, escaped);
	}

	static String escapeFilterValue(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\u0000': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private InitialLdapContext getCtx(String dn, String pwd)
			throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, dn);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		env.put(Context.PROVIDER_URL, m_props.getProperty(HOST,
				"ldap://localhost:389"));
		return new InitialLdapContext(env, null);

	}

	Object getAttr(Attributes attrs, String attrKey, Object[] params)
			throws NamingException {
		Attribute attr = attrs.get(getFProp(attrKey, params));
		if (null == attr)
			return null;
		return attr.get();
	}

	public static String exception2String(Exception e) {
		return e.getMessage() + " (" + e.getClass().getSimpleName() + ")";
	}
	
	private boolean isOnFlyCreation() {
		return "1".equals(m_props.getProperty(ON_THE_FLY_CREATION, "0"));
	}

	private void closeQuietly(InitialLdapContext ctx, NamingEnumeration<?> en) {
		try {
			if (null != en)
				en.close();
		} catch (NamingException e) {
			ApiAlgs.getLog(this).error(e);
		}
		try {
			if (null != ctx)
				ctx.close();
		} catch (NamingException e) {
			ApiAlgs.getLog(this).error(e);
		}
	}

	public AuthUserRec checkUserPwd(CrackedUserKey cuk, String password,
			DbUserRec dbUserRec) throws EAuth.EUserPwdNotMatch, EAuth.EUserDisabled {
		Object[] params = new String[] { cuk.getUserPart(), password,
				cuk.getDomainPart(), cuk.getFullKey() };

		AuthUserRec res = null;
		if (null == dbUserRec) {
			if (!isOnFlyCreation()){
				ApiAlgs.getLog(this).info("onTheFlyCreation is disabled for: "+cuk.getFullKey());
				throw new EAuth.EUserPwdNotMatch();
			}
			
			InitialLdapContext ctx = null;
			NamingEnumeration<SearchResult> allUsers = null;
			try {
				String ldapMail = null;
				String ldapDisplayName = null;
				ctx = getCtx(
						getFProp(LDAPAuthenticator.ACCOUNT, params),
						getFProp(LDAPAuthenticator.PWD, params));
				SearchControls cons = new SearchControls();
				cons.setReturningAttributes(new String[] {
						getFProp(USER_MAIL_ATTR, params),
						getFProp(USER_DISPLAY_NAME_ATTR, params) });
				allUsers = ctx.search(
						getFProp(LOOKUP_DIRECTORY, params),
						getFilterProp(USER_FILTER, params), params, cons);
				boolean found = false;
				while (allUsers.hasMore()) {
					found = true;
					SearchResult sr = allUsers.next();
					Attributes attrs = sr.getAttributes();
					ldapMail = (String) getAttr(attrs, USER_MAIL_ATTR, params);
					ldapDisplayName = (String) getAttr(attrs,
							USER_DISPLAY_NAME_ATTR, params);
				}
				if (!found) {
					ApiAlgs.getLog(this).info(
							"LDAP directory for '" + cuk.getDomainPart()
									+ "' does not contain user '"
									+ cuk.getFullKey() + "'");
					throw new EAuth.EUserPwdNotMatch();
				}

				if (null == ldapMail) {
					ldapMail = cuk.getFullKey();
				}

				if (null == ldapDisplayName) {
					ldapDisplayName = (String) params[0];
				}

				res = new AuthUserRec(ldapMail, ldapDisplayName);
			} catch (AuthenticationException e) {
				throw new EAuth.ERemoteServerUserPwdNotMatch();
			} catch (EAuth e) {
				throw e;
			} catch (Exception e) {
				ApiAlgs.getLog(this).error(e);
				throw new EAuth.EInternalAuthError(exception2String(e));
			} finally {
				closeQuietly(ctx, allUsers);
			}
		}

		if (null == password || password.length() == 0) {
			throw new EAuth.EUserPwdNotMatch();
		}

		try {
			InitialLdapContext userCtx = getCtx(getFProp(LDAPAuthenticator.USER_DN, params), password);
			closeQuietly(userCtx, null);
			return res;
		} catch (AuthenticationException e) {
			throw new EAuth.EUserPwdNotMatch();
		} catch (Exception e) {
			ApiAlgs.getLog(this).error(e);
			throw new EAuth.EInternalAuthError(exception2String(e));
		}
	}
}
