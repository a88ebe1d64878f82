/*
 * Builds localized password-recovery mail texts from message bundle patterns. It fills them with
 * server parameters looked up from ApiStack on each call.
 */
package com.beldevex.server.srvapi.filesystem;

import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.utils.ApiStack;

import java.text.MessageFormat;

public class MFiles {
	
	public static String getPasswordRecoveryConfirmationTitle() {
		IServerParameters params = ApiStack.getInterface(IServerParameters.class); 
		return MessageFormat.format(Messages.getString("MFiles.PwdRecoveryConfirmationTitle")  //$NON-NLS-1$
				, params.getServerName()); 
	}

	public static String getPasswordRecoveryConfirmationBody(String userName
			, String userKey
			, String salt, String newPassword) {
		String fmt = Messages.getString("MFiles.PwdRecoveryConfirmationBody"); //$NON-NLS-1$
		IServerParameters params = ApiStack.getInterface(IServerParameters.class); 
		// Pattern arguments by index: {0} user name, {1} user key, {2} confirmation URL built from
		// the salt, {3} new password, {4} server name and {5} server URL.
		return MessageFormat.format(fmt, userName, userKey
				, params.getPasswordRecoveryConfirmationUrl(salt), newPassword
				, params.getServerName()
				, params.getServerUrl()
				);
	}

	@Deprecated
	public static String getPasswordRecoveryConfirmationBody(String userName
			, String salt, String newPassword) {
		// Passes the user name as the user key too.
		return getPasswordRecoveryConfirmationBody(userName, userName, salt, newPassword);
	}

}
