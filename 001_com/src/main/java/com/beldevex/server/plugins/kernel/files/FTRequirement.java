/*
 * Defines a requirement filetype with no parent and flag mask 0x60. Project readers may read it.
 * Managers and workflow managers may insert, update, set ND, set order numbers and redo the tree.
 * The acl also grants rights by FTFile field rather than by group, so a row's assignee, owner and
 * follow-up users may update it, and its owner may also set ND. The milestone field trigger from
 * FTIssue is reused here.
 */
package com.beldevex.server.plugins.kernel.files;

import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;

public class FTRequirement extends DBOFiletype {

	public FTRequirement() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTRequirement.class, null, null, 0x60L);
		acl().addAccess("item0", SrvApiConsts.ReservedKeys.GRP_PROJECT_READERS.getKey(), Consts.AccessType.READ)
		.addAccess("item1", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.INSERT)
		.addAccess("item2", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.UPDATE)
		.addAccess("item3", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.REDO_TREE)
		.addAccess("item4", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ND)
		.addAccess("item5", SrvApiConsts.ReservedKeys.GRP_MANAGER.getKey(), Consts.AccessType.SET_ORDNO)
		.addAccess("item6", FTFile.class, TFileWorkflow.assignee_id, Consts.AccessType.UPDATE)
		.addAccess("item7", FTFile.class, TFile.owner, Consts.AccessType.UPDATE)
		.addAccess("item8", FTFile.class, TFileWorkflow.follow_up_id, Consts.AccessType.UPDATE)
		.addAccess("item9", FTFile.class, TFile.owner, Consts.AccessType.SET_ND)
		.addAccess("item10", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.INSERT)
		.addAccess("item11", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.UPDATE)
		.addAccess("item12", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.SET_ND)
		.addAccess("item13", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.SET_ORDNO)
		.addAccess("item14", SrvApiConsts.ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), Consts.AccessType.REDO_TREE)
		.end();
		// Reuses the milestone field trigger that FTIssue defines, so requirements handle
		// milestones through the same trigger.
		addTrigger(new FTIssue.MilestoneFieldTrigger());
	}
	
}
