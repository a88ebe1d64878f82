/*
 * Adds workflow-related access data. It resolves the ids of the owner and assignee_id fields on
 * the FTFile filetype and calls PrepareRoot.createGroupMembership with WorkflowReaders and
 * ProjectReaders under the root key. It then creates three ALLOW IACL entries whose principals are
 * those field ids.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.ac.Consts.GrantType;
import com.beldevex.server.srvapi.filesystem.IFileApi.IMeta;
import com.beldevex.utils.ApiStack;

public class Alpha4Update extends DataPreparationProcedure {

	public Alpha4Update() {
		super(Alpha4Update.class.getName());
	}

	@Override
	public void run() {
		IMeta meta = (IMeta)ApiStack.getInterface(IMeta.class);
		long ownerId = meta.getFiletype(FTFile.class).getField(TFile.owner.getName()).getId();
		// assignee_id is a TFileWorkflow column but is looked up on the FTFile filetype, so that
		// filetype must expose it.
		long assigneeId = meta.getFiletype(FTFile.class).getField(TFileWorkflow.assignee_id.getName()).getId();
		
		PrepareRoot.createGroupMembership(ReservedKeys.ROOT.getKey(), 
				Groups.WorkflowReaders.id, Groups.ProjectReaders.id);
		
		//IACLs
		long rsId = meta.getFiletype(FTUser.class).getField(TUser.want_site_news.getName()).getId();
		// With the owner field id as principal, this grants READ on the want_site_news field of
		// FTUser.
		Helper.createIACL(ReservedKeys.ROOT.getKey(), rsId, AccessType.READ, ownerId, GrantType.ALLOW);
		
		long rsId1 = meta.getFiletype(FTFile.class).getField(TFile.state.getName()).getId();
		// Owner and assignee each get UPDATE on the FTFile state field, as two separate IACL
		// entries.
		Helper.createIACL(ReservedKeys.ROOT.getKey(), rsId1, AccessType.UPDATE, ownerId, GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), rsId1, AccessType.UPDATE, assigneeId, GrantType.ALLOW);
	}

}
