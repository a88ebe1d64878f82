/*
 * Formats the auto-registration confirmation mail from message templates and server parameters.
 * The subject is always formatted under the empty locale. The body uses whichever locale the
 * caller has pushed, which lets AutoRegistration render it twice.
 */
package com.beldevex.server.plugins.kernel.services;

import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;

public class AutoRegistrationMessages {

	public static String getConfirmationSubjectForEmptyLocale() {
		
		IServerParameters sp = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
		
		IServerBundleCache.Helper.pushEmptyLocale();
		
		try{
		  // Template arguments: {0} is the server URL and {1} is the server name. The locale is
		  // popped in finally even when formatting throws.
		  return MessageFormat.format(
				Messages.getString("AutoRegistrationMessages.ConfirmationSubject"),  //$NON-NLS-1$
				sp.getServerUrl(), 
				sp.getServerName()
				);
		} finally{
		  IServerBundleCache.Helper.popLocale();
		}
	}

	public static String getConfirmationBody(
			String userName
			, long registrationId
			, String salt
                        , String email
			) {
		
		IServerParameters sp = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
		
		String res = Messages.getString("AutoRegistrationMessages.ConfirmationBody");  //$NON-NLS-1$
		String url =  sp.getUserConfirmationUrl(registrationId, salt);
		// Template arguments: {0} is the user name, {1} the server URL, {2} the confirmation URL
		// built from the registration id and salt, {3} the server name and {4} the email.
		res = MessageFormat.format(res,  
				userName, 
				sp.getServerUrl(), 
				url, 
				sp.getServerName(),
                                email
				);
		
		
		
		return res;
	}

}
