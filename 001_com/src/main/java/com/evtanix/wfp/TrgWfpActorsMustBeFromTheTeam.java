/*
 * After the flush, this checks that newly set assignee and follow-up values belong to the team of
 * the file's parent context. It pops the top user off the user stack for the check and pushes it
 * back in a finally block, so the stack is restored on return or exception. The team list is
 * loaded only when a value actually needs a membership check.
 */
package com.evtanix.wfp;

import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.List;

public class TrgWfpActorsMustBeFromTheTeam implements IFileTriggers.IFileTrigger{
	/**
	 * Each constructor call assigns the column names of the assignee and follow-up fields, which
	 * fire iterates.
	 */
	static public String[] fieldsToCheck;
	
	public TrgWfpActorsMustBeFromTheTeam() {
		fieldsToCheck = new String[]{TFileWorkflow.assignee_id.getName(), TFileWorkflow.follow_up_id.getName()};
	}
	
	@Override
	public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert) {
		List members = null;
		ICurrentUser cu = ApiStack.getInterface(ICurrentUser.class);
		ICurrentUser.UserStackItem si = cu.getUserStack().popUser();
		// The SID is read after the pop, so it belongs to the user now on top of the stack.
		Long sid = cu.getCurrentUserSID();
		try{
			for(String fieldName:fieldsToCheck){
				if(!data.getChangedFields().contains(fieldName)) continue;
				if(null != data.getFieldData(fieldName)){
					// Unchanged fields, null values and values equal to that SID pass without
					// loading the team.
					if(!TFUtils.equals(sid, data.getFieldData(fieldName))){ //empty fields and current user are always valid!
						if(null == members){							
							// Admin and system SIDs return at once and skip every remaining field;
							// the return still runs the finally block.
							if(TFUtils.equals(Long.valueOf(SrvApiConsts.ReservedKeys.ADMIN.getKey()), sid)) return; // admin can perform any operation
							if(TFUtils.equals(Long.valueOf(SrvApiConsts.ReservedKeys.SYSTEM.getKey()), sid)) return; // system can perform any operation (important during upgrades)
							IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
							members = gen.view(data.getNotNullParentId(), ContextTeamMembers.class, ContextTeamMembers.f_user_id);
						}
						// Membership is tested against the user id column of ContextTeamMembers
						// viewed under the parent id.
						if(!members.contains(data.getFieldData(fieldName))) throw new EWfpActorsMustBeFromTheTeam();
					}
				}
			}		
		}finally{
			cu.getUserStack().pushUser(si);
		}
		
	}

	@Override
	public IFileTriggers.IFTFilter getFilter() {
		return new IFileTriggers.FTFilterByFlag(32L);
	}

	@Override
	public IFileTriggers.Loc getLoc() {
		return IFileTriggers.Loc.POST_FLUSH;
	}
}
