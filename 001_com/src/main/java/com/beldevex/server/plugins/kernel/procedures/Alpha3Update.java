/*
 * Runs a fixed sequence of data changes. It first calls PrepareRoot.unloadFiletypeHeaders and
 * fetches the IGeneral, IMeta and IErase interfaces from ApiStack. It then creates four IACL
 * entries under the root key. Finally it finds one FTGroupMembership record under the system data
 * key and erases it, using getFileId to turn a column/value list into a collection view query.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.server.plugins.kernel.fileapi.General;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TAttachment;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.ac.Consts.GrantType;
import com.beldevex.server.srvapi.filesystem.IFileApi.IErase;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.server.srvapi.filesystem.IFileApi.IMeta;
import com.beldevex.utils.ApiStack;

public class Alpha3Update extends DataPreparationProcedure {

	public Alpha3Update() {
		super(Alpha3Update.class.getName());
	}

	@Override
	public void run() throws Exception {
		PrepareRoot.unloadFiletypeHeaders();
		IGeneral gen = (IGeneral)ApiStack.getInterface(IGeneral.class);
		IMeta meta = (IMeta)ApiStack.getInterface(IMeta.class);
		IErase eraser = (IErase)ApiStack.getInterface(IErase.class);
		
		//IACLs
		
		long rsId = meta.getFiletype(FTAttachment.class).getField(TAttachment.attachment_data.getName()).getId();
		// The resource is the id of the attachment_data field of the FTAttachment filetype.
		// ProjectReaders get READ on it here, and AttachmentManagers get UPDATE on the next line.
		Helper.createIACL(ReservedKeys.ROOT.getKey(), rsId, AccessType.READ, Groups.ProjectReaders.id, GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), rsId, AccessType.UPDATE, Groups.AttachmentManagers.id, GrantType.ALLOW);
		
		long ownerId = meta.getFiletype(FTFile.class).getField(TFile.owner.getName()).getId();
		// Here the resource is the reserved user filetype key, and the principal argument is the
		// id of the file owner field rather than a group id. That principal is granted UPDATE here
		// and SET_ND on the next call.
		Helper.createIACL(ReservedKeys.ROOT.getKey(), ReservedKeys.FILETYPE_USER.getKey(),
							AccessType.UPDATE, ownerId, GrantType.ALLOW);
		Helper.createIACL(ReservedKeys.ROOT.getKey(), ReservedKeys.FILETYPE_USER.getKey(),
							AccessType.SET_ND, ownerId, GrantType.ALLOW);	
		
		//Erase GroupMembership record
		Long fId = getFileId(gen, ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class, 
						TGroupMembership.group_id, Groups.GenericFieldReaders.id,
						TGroupMembership.member_id, Groups.ProjectReaders.id);

		eraser.eraseFile(fId);
	}

	/**
	 * vals alternates column and value, for example group_id, GenericFieldReaders.id, member_id,
	 * ProjectReaders.id. General.seqToMap turns that list into the where map of the view request.
	 */
	private Long getFileId(IGeneral gen, long parentId, Class ftCls, Object... vals) {
		CollectionViewRequest req = new CollectionViewRequest();
		req.setParentId(parentId);
		req.setTarget(ftCls.getName());
		req.getColumns().add(TFile.id.getName());
		req.setWhere(General.seqToMap(vals));

		LongListResponse res = gen.view(req);
		// Only the first row's id is used; when nothing matches, null is returned.
		Long fId = res.values().isEmpty() ? null : (Long) res.values().get(0);
		return fId;
	}

}
