/*
 * Adds a supertask_id reference field to FTFile's workflow table and deactivates the TeamMembers
 * and AttachmentManagers memberships that have Analysts as member. It then gives WorkflowManagers
 * update access to the close_datetime field. Finally it stores a command, marked done, that sets
 * that field's write_denied property to false under the workflow table.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.filesystem.Command;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TCommand;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.List;

public class Upgrade_003_07 extends DataPreparationProcedure {

	public Upgrade_003_07() {
		super(Upgrade_003_07.class.getName());
	}

	@Override
	public void run() throws Exception {

        // The workflow table is found among FTFile's tables by TFileWorkflow's class name.
        long tabId = ((IFiletype.ITable)Helper.getFiletype(FTFile.class).getTables().get(TFileWorkflow.class.getName()) ).getId();
        Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef();
        // supertask_id refers back to the FTFile filetype itself.
        field.setFileTypeId(Helper.getFiletypeId(FTFile.class));
        field.setName(TFileWorkflow.supertask_id.getName());
        PrepareRoot.addField(tabId, field, SrvApiConsts.ReservedKeys.ROOT.getKey(), SrvApiConsts.Groups.WorkflowReaders, SrvApiConsts.Groups.WorkflowManagers); 
        
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
        // Looks up memberships under SYSTEM_DATA with group TeamMembers and member Analysts.
        List<Long> fileIds = Helper.getFileIds(gen, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class, TGroupMembership.group_id, SrvApiConsts.Groups.TeamMembers.id, TGroupMembership.member_id, SrvApiConsts.Groups.Analysts.id);
        // Two or more matches fail this assertion before anything is deactivated, and an empty
        // list leaves nothing to do.
        ApiAlgs.assertTrue(fileIds.size()<=1, "");
        if( !fileIds.isEmpty()  )
        	DPPHelper.deactivateFile( gen, fileIds.get(0));

        // The same lookup, assertion and deactivation apply to the AttachmentManagers membership
        // of Analysts.
        fileIds = Helper.getFileIds(gen, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class, TGroupMembership.group_id, SrvApiConsts.Groups.AttachmentManagers.id, TGroupMembership.member_id, SrvApiConsts.Groups.Analysts.id);
        ApiAlgs.assertTrue(fileIds.size()<=1, "");
        if( !fileIds.isEmpty()  )
        	DPPHelper.deactivateFile( gen, fileIds.get(0));

        Long fieldId = Helper.getFieldId(FTFile.class, TFileWorkflow.close_datetime.getName());
		DPPHelper.addAccess(fieldId, Consts.AccessType.UPDATE, SrvApiConsts.Groups.WorkflowManagers.id);
		
		// This resolves the same workflow table as tabId above.
		long workflowTabId = ((IFiletype.ITable)Helper.getFiletype(FTFile.class).getTables().get(TFileWorkflow.class.getName()) ).getId();
		Command.SetFieldProperty cmd = new Command.SetFieldProperty();
		cmd.setFname(TFileWorkflow.close_datetime.getName());
		// The property name and value are both passed as strings.
		cmd.setPropName("write_denied");
		cmd.setPropVal("false");
		// The command is stored with done set to 1, like the SetFieldRefId commands in
		// Upgrade_003_04.
		Helper.createFile(workflowTabId ,FTFiletype.FTTableDef.FTCommand.class
		        ,	new NamedVar[]{
		        	new NamedVar(TCommand.data_id.getName(), cmd.toVObject()),
		        	new NamedVar(TCommand.done.getName(), 1),
		        	});
	}

}
