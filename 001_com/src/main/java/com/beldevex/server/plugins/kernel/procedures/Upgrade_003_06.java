/*
 * Creates the ExecutorEx group under SYSTEM_DATA and adds memberships linking it with
 * DocumentationWriters and WorkflowManagers. It then registers a milestone field trigger on the
 * issue and requirement filetypes and moves the Assignees membership of ProjectManagers over to
 * ExecutorEx.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiStack;

public class Upgrade_003_06 extends DataPreparationProcedure {

	public Upgrade_003_06() {
		super(Upgrade_003_06.class.getName());
	}

	@Override
	public void run() throws Exception {
    	// The group is created before the membership calls that pass its id.
    	PrepareRoot.createGroup(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.Groups.ExecutorEx );
    	PrepareRoot.createGroupMembership(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.Groups.DocumentationWriters.id, SrvApiConsts.Groups.ExecutorEx.id);
    	PrepareRoot.createGroupMembership(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), SrvApiConsts.Groups.WorkflowManagers.id, SrvApiConsts.Groups.ExecutorEx.id);
    	
    	PrepareRoot.addTrigger( Helper.getFiletypeId(FTIssue.class), new FTIssue.MilestoneFieldTrigger());
		// Requirements get the same FTIssue.MilestoneFieldTrigger class as issues.
		PrepareRoot.addTrigger( Helper.getFiletypeId(FTRequirement.class), new FTIssue.MilestoneFieldTrigger());
        
        IFileApi.IGeneral gen = (IFileApi.IGeneral)  ApiStack.getInterface(IFileApi.IGeneral.class);
        // Finds the membership file under SYSTEM_DATA with group ProjectManagers and member
        // Assignees, and rewrites only its group_id to ExecutorEx. A null lookup result makes
        // longValue() throw.
        gen.updateFile(  
        		Helper.getFileId(gen,  Long.valueOf(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey()), FTGroupMembership.class,
    			TGroupMembership.group_id, Long.valueOf(SrvApiConsts.Groups.ProjectManagers.id),
    			TGroupMembership.member_id,  Long.valueOf(SrvApiConsts.Groups.Assignees.id)).longValue(), 
    		TGroupMembership.group_id, Long.valueOf(SrvApiConsts.Groups.ExecutorEx.id));
       
	}

}
