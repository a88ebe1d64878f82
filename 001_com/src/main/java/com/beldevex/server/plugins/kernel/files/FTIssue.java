/*
 * Defines the issue filetype with its ACL and two row triggers registered for BEFORE_INSERT. It
 * also supplies TrgDefaultMilestone, a PRE_PROCESSING file trigger limited to issues and
 * requirements. That trigger fills an empty milestone_id: it takes the parent's id when the parent
 * is a milestone. Otherwise it copies the milestone of the supertask, or of the parent when no
 * supertask is set, provided that task is open, waiting or not started. Explicitly changed
 * milestones and closed records are left alone.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.FileRowTrigger;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;

import java.util.EnumSet;
import java.util.Set;

public class FTIssue 
extends DBOFiletype
{
	public static class OnInsertTrigger extends FileRowTrigger
	{
		public OnInsertTrigger()
		{
			super(FTIssue.class, EnumSet.of(IFiletype.RowTriggerEventType.BEFORE_INSERT));
		}
		@Override
		public void execute(IFileData data, IFiletype.RowTriggerEventType ev)
		{
		}
	}

	public static class TrgDefaultMilestone implements IFileTriggers.IFileTrigger
	{
		@Override
		public void fire(IFileTriggers.Loc loc, IFileData data, boolean isInsert)
		{
			// a milestone set explicitly is kept
			if(data.getChangedFields().contains(TFileWorkflow.milestone_id.getName()))
				return;
			
			// A closed issue or requirement gets no default milestone, even when its milestone is
			// empty.
			if(FTFile.State.fromDbValue(data.getFieldData(TFile.state)).equals(FTFile.State.CLOSED))
				return;
			
			// Only an empty milestone is filled; a value already stored and not changed in this
			// save also stays as it is.
			if(null == data.getFieldData(TFileWorkflow.milestone_id))
			{
				IFileData parentData = data.getParent();
				
				// Compares filetype class names, so a record placed directly under a milestone
				// takes that milestone's id through getNotNullParentId.
				if(FTMilestone.class.getName().equals(parentData.getFiletype().getName()))
					data.setFieldData(TFileWorkflow.milestone_id, data.getNotNullParentId());
				else{
					// supertask_id takes priority over the structural parent. An issue with
					// supertask 42 under folder 10 looks at task 42, while one with no supertask
					// looks at 10.
					Long effectiveParentId = (Long)data.getFieldData(TFileWorkflow.supertask_id);
					if(null==effectiveParentId)
						effectiveParentId = data.getNotNullParentId();
					// With neither a supertask nor a parent there is nothing to inherit, so the
					// milestone stays null.
					if(null==effectiveParentId)
						return;
					IFileApi.IGeneral gen = ApiStack.getInterface(IFileApi.IGeneral.class);
					
					// inherit the milestone of an active parent task
					Object[] pFields = gen.getFileFields(effectiveParentId, TFile.state, TFileWorkflow.milestone_id);
					
					// pFields follows the argument order: index 0 is the state and index 1 the
					// milestone. An OPEN parent with milestone 7 gives the issue milestone 7,
					// while a CLOSED parent leaves it null; the copied value may itself be null.
					FTFile.State parentStatus = FTFile.State.fromDbValue(pFields[0]);
					if(FTFile.State.OPEN.equals(parentStatus) 
							|| FTFile.State.WAITING.equals(parentStatus) 
							||FTFile.State.NOT_STARTED.equals(parentStatus))
						data.setFieldData(TFileWorkflow.milestone_id, pFields[1]);
						
				}
			}
		}
		
		@Override
		public IFileTriggers.Loc getLoc()
		{
			return IFileTriggers.Loc.PRE_PROCESSING;
		}
		@Override
		public IFileTriggers.IFTFilter getFilter()
		{
			// Limits the trigger to records whose filetype is FTIssue or FTRequirement; any
			// further type needs its own filter.add call.
			IFileTriggers.FTFilterByTypes filter = new IFileTriggers.FTFilterByTypes(FTIssue.class.getName());
			filter.add(FTRequirement.class.getName());
			return filter;
		}
		
		
	}
	   
    public FTIssue() {
        super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTIssue.class, null, null, 65632L);
        
        // Project readers read and clients may insert, and workflow managers hold UPDATE, SET_ND,
        // SET_ORDNO, INSERT and REDO_TREE. The user in TFile.owner may UPDATE and SET_ND, and the
        // assignee and follow-up users may UPDATE. Customers get UPDATE and SET_ND.
        acl().addAccess("item0", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey()), Consts.AccessType.READ)
             .addAccess("item1", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_CLIENT.getKey()), Consts.AccessType.INSERT)
             .addAccess("item2", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.UPDATE)     
             .addAccess("item3", FTFile.class, TFile.owner, Consts.AccessType.UPDATE)
             .addAccess("item4", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.SET_ND)
             .addAccess("item5", FTFile.class, TFile.owner, Consts.AccessType.SET_ND)
             .addAccess("item6", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.SET_ORDNO)
             .addAccess("item7", FTFile.class, TFileWorkflow.assignee_id, Consts.AccessType.UPDATE)
             .addAccess("item8", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.INSERT)
             .addAccess("item9", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey()), Consts.AccessType.REDO_TREE)
             .addAccess("item10", FTFile.class, TFileWorkflow.follow_up_id, Consts.AccessType.UPDATE)
               
             .addAccess("item11", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_CUSTOMER.getKey()), Consts.AccessType.UPDATE)  
             .addAccess("item12", Long.valueOf(SrvApiConsts.ReservedKeys.GRP_CUSTOMER.getKey()), Consts.AccessType.SET_ND)  
             .end();

         // Both row triggers are attached to this filetype and listen only for BEFORE_INSERT.
         addTrigger(new OnInsertTrigger());
	     
	     addTrigger(new MilestoneFieldTrigger());
 
 	}
    
	static public class MilestoneFieldTrigger extends Filetype.Trigger.RowTrigger
	{
		@Override
		public Set<IFiletype.RowTriggerEventType> getEvents()
		{
			return EnumSet.of(IFiletype.RowTriggerEventType.BEFORE_INSERT);
		}
		
		@Override
		public void execute(IFileData data, IFiletype.RowTriggerEventType ev) 
		{
	    }


		
	}
}
