/*
 * Runnable that lets a request through when it is a collection view of one of two listed targets.
 * Otherwise it requires the current user's soap_enabled field to equal 1 and throws
 * ESoapNotAvailable if it does not. It reads the caller's id before switching to the system user,
 * and restores the previous user in finally.
 */
package com.beldevex.server.soap;

import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.util.HashSet;
import java.util.Set;

public class PKApiSoapChecker implements Runnable {
	protected static Set<String> m_allowedTargets = new HashSet<String>();
	static{
		m_allowedTargets.add("com.beldevex.server.plugins.webclient.CDMobileClient");
		m_allowedTargets.add("com.beldevex.server.plugins.kernel.cd.Session");
	}

	public void run() {
		
		// Taken before pushSystem, so the field is read for the caller and not for the system
		// user.
		Long sid = ICurrentUser.Helper.getCurrentUserSID();
		ICurrentUser.Helper.pushSystem();
		try{
			
			BasicRequest br = (BasicRequest) ApiStack.queryInterface(BasicRequest.class);
			if(null != br && br instanceof CollectionViewRequest ){
				CollectionViewRequest cvr = (CollectionViewRequest)br;
				// HashSet.contains uses equals, so the target passes only as a String equal to one
				// of the two class names.
				if( m_allowedTargets.contains(cvr.getTarget()) )
					return;
			}
			
			IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
			
			Object user_data = gen.getFileFields(sid, TUser.soap_enabled)[0];
			// The field must match Integer 1; any other value throws ESoapNotAvailable, and
			// popUser still runs.
			if(!Utils.equals((Integer)1, user_data)){
				throw new ESoapNotAvailable();
			}
		}finally{
			ICurrentUser.Helper.popUser();
		}
	}

}
