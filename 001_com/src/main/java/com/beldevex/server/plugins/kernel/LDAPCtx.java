/*
 * Binds to an LDAP directory as the given user and reads that user's mail attribute. The bind name
 * is cn=<escaped user>,<baseDn>, and a search under baseDn for the same cn returns the first
 * entry's mail, or null. An empty password is refused before binding, and any naming failure is
 * reported as a user/password mismatch.
 */
package com.beldevex.server.plugins.kernel;

import com.beldevex.server.srvapi.auth.EAuth;
import com.beldevex.server.srvapi.auth.ILDAPCtx;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.Rdn;

public class LDAPCtx implements ILDAPCtx{

	public static class EPasswordIsEmpty extends RuntimeException {
		private static final long serialVersionUID = -4472009198969586978L;
	}
	@Override
	public String getUserMail(Hashtable env, String baseDn,
			String userName,
			String pwd, String mailAttrName) {
		// Only the empty string is refused here, so a null password goes on to the bind.
		if("".equals(pwd))
			throw new EPasswordIsEmpty();
		try {
			// These keys are written into the caller's table and stay set after return. Escaping
			// keeps a comma or plus sign in the name from splitting the bind name.
			env.put(Context.SECURITY_PRINCIPAL, String.format("cn=%s,%s", Rdn.escapeValue(userName), baseDn));
			env.put(Context.SECURITY_CREDENTIALS, pwd);
			InitialLdapContext ldapContext = new InitialLdapContext(env, null);
			try {
			    //Create the search controls
			    SearchControls searchCtls = new SearchControls();
	
			    //Specify the attributes to return
			    String returnedAtts[]={"mail"};
			    searchCtls.setReturningAttributes(returnedAtts);
			    // The name is passed as a filter argument instead of being built into the string,
			    // so the directory escapes it.
			    NamingEnumeration<SearchResult> answer = ldapContext.search(baseDn, "cn={0}", new Object[]{userName}, searchCtls);
			    String mail = null;
			    try {
					// Only the first match is read, and with no match the result stays null.
					if (answer.hasMore()) {
					    SearchResult sr = (SearchResult)answer.next();
					    Attributes Attrs = sr.getAttributes();
	
					    Attribute mailAttr = Attrs.get("mail");
					    if(null!=mailAttr)
					    	mail = (String)mailAttr.get();
					}
				} finally {
					answer.close();
				}
			    
			    return mail;
			} finally {
				ldapContext.close();
			}
		} catch (NamingException e) {
			// Bind and search failures both end up as this one exception.
			throw new EAuth.EUserPwdNotMatch();
		}
	}
	
}
