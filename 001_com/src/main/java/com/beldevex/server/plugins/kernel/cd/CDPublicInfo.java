/*
 * Dispatches one named server-side function per dataset request through a single result column.
 * The static map m_handlers links each function-name constant to its PublicInfoHandler.
 * populateRawResponse takes the transaction write lock and reads the function name from the first
 * request argument. It then rejects unknown names and, for handlers not allowed for guests,
 * rejects the guest user, before letting the handler fill the response.
 */
package com.beldevex.server.plugins.kernel.cd;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.CustomDataset;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_activateInvitation;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_activateNNSubscribed;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_canChangeProfile;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_createInvitation;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_getAvatar;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_getNNSubscribed;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_getTaskContext;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_queryOperationAccess;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_sendEmailToTeamMember;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_sendInvitation;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_setIBIssueUnread;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_setNNSubscribed;
import com.beldevex.server.plugins.kernel.cd.pubinfo.PublicInfoHandler_setSingleClassifireRecord;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOCustomDataset;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiStack;

import java.util.HashMap;
import java.util.Map;

public class CDPublicInfo  extends DBOCustomDataset {

    /**
     * Empty table definition that is passed as the table class when the result column is
     * registered.
     */
    public class Table extends TableDef{}
    public final static FTF_NVARCHAR f_result = new FTF_NVARCHAR("result", 255);
    static {
    	// The result column can only be read, never written, through this dataset.
    	f_result.setIsWriteDenied(true);
    }
    /**
     * These strings are the keys of m_handlers, and the request's first argument must equal one of
     * them exactly.
     */
    public final static String canChangeProfile = "canChangeProfile";
    public final static String activateNNSubscribed = "activateNNSubscribed"; 
    public final static String getNNSubscribed = "getNNSubscribed"; 
    public final static String setNNSubscribed = "setNNSubscribed"; 
    public final static String getTaskContext = "getTaskContext"; 
    public final static String createInvitation = "createInvitation"; 
    public final static String sendInvitation = "sendInvitation"; 
    public final static String activateInvitation = "activateInvitation"; 
    public final static String getAvatar = "getAvatar"; 
    public final static String sendEmailToTeamMember = "sendEmailToTeamMember";
    public final static String queryOperationAccess = "queryOperationAccess"; 
    public final static String setSingleClassifierRecord = "setSingleClassifierRecord";
    public final static String setIBIssueUnread = "setIBIssueUnread";

    
    /**
     * Filled once in the static block below and shared by every instance. A new function needs
     * both a name constant and an entry here, or requests for it fail as unknown.
     */
    static Map<String, PublicInfoHandler> m_handlers = new HashMap<String, PublicInfoHandler>();
    
    static{
    	m_handlers.put(canChangeProfile, new PublicInfoHandler_canChangeProfile());
    	m_handlers.put(getTaskContext, new PublicInfoHandler_getTaskContext());
    	m_handlers.put(activateNNSubscribed, new PublicInfoHandler_activateNNSubscribed());
    	m_handlers.put(getNNSubscribed, new PublicInfoHandler_getNNSubscribed());
    	m_handlers.put(setNNSubscribed, new PublicInfoHandler_setNNSubscribed());
    	m_handlers.put(createInvitation, new PublicInfoHandler_createInvitation());
    	m_handlers.put(sendInvitation, new PublicInfoHandler_sendInvitation());
    	m_handlers.put(activateInvitation, new PublicInfoHandler_activateInvitation());
    	m_handlers.put(getAvatar, new PublicInfoHandler_getAvatar());
    	m_handlers.put(sendEmailToTeamMember, new PublicInfoHandler_sendEmailToTeamMember());
    	m_handlers.put(queryOperationAccess, new PublicInfoHandler_queryOperationAccess());
    	// The key is the setSingleClassifierRecord constant, whatever the handler class is called.
    	m_handlers.put(setSingleClassifierRecord, new PublicInfoHandler_setSingleClassifireRecord());
    	m_handlers.put(setIBIssueUnread, new PublicInfoHandler_setIBIssueUnread());
    }
    
	/**
	 * Both the dataset and its result column are readable by everyone, so per-function limits come
	 * only from the guest check in populateRawResponse and from the handlers.
	 */
	public CDPublicInfo() {
		addColumn(Table.class, f_result)
		.addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
		
		acl().addAccess("item0",Long.valueOf(SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey()), Consts.AccessType.READ).end();
	}
	
	
	@Override
	public void populateRawResponse(Api ctx, CollectionViewRequest req,CustomDataset.RawResponse res) throws IllegalArgumentException, SecurityException {

		IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
		// The lock is taken before the name is checked, so it is held even when the request then
		// fails as unknown or forbidden.
		gen.applyTransactionWriteLock();
		
		// The first argument is cast to String, so a non-string value fails with
		// ClassCastException before the lookup.
		String fun = (String) req.getArgs().get(0);
		
		PublicInfoHandler handler = m_handlers.get(fun); 
		// A name that is not a key in m_handlers, including null, ends the request here.
		if(null == handler)
			throw new IllegalArgumentException("Unknown function name: "+fun);
		
		ICurrentUser icu = ApiStack.getInterface(ICurrentUser.class);
		// Only handlers whose isAllowedForGuest returns true run for the reserved guest SID, and
		// the others throw SecurityException.
		if(!handler.isAllowedForGuest()
				&& icu.getCurrentUserSID() == SrvApiConsts.ReservedKeys.GUEST.getKey())
			throw new SecurityException();
		
		// The handler writes its result into res, and nothing is added to it afterwards.
		handler.populateRawResponse(req, res);
		
	}
			
}
