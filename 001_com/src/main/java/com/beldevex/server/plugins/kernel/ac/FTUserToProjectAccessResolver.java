/*
 * Decides read and update rights on project files from the current user's team membership at the
 * file's tree node. getUserMembershipInProject reads the node's IContextTeamMembersCalc item and
 * looks for the current user's entry; canBeRead allows reading when one exists, and
 * getAllowedForUpdateFields offers only the description field when that entry has a nonzero
 * manager level.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.ac.IContextTeamMembersCalc;
import com.beldevex.server.srvapi.ac.IModificationAccessResolver;
import com.beldevex.server.srvapi.ac.IViewAccessResolver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * For readers:
 * 	User can observe projects in which at present he is team member
 *  
 * For writers: User can update Description for Project if he is a manager of the project. 
 *
 */
public class FTUserToProjectAccessResolver implements IViewAccessResolver, IModificationAccessResolver{

	static IContextTeamMembersCalc.Member getUserMembershipInProject(long nodeId){
		IContextTeamMembersCalc ctm = (IContextTeamMembersCalc)SrvApiAlgs.getITreeCache().getNode(nodeId).getNodeItem(IContextTeamMembersCalc.class, 0L).getInterface();
		long usrId = SrvApiAlgs.getICurrentUser().getCurrentUserID();
		// Walks the members from the end and stops at the first one of another project, so only
		// the trailing run of entries for nodeId is searched; null means the user is not in that
		// run.
		ListIterator<IContextTeamMembersCalc.Member> iMem = ctm.getMembers().listIterator(ctm.getMembers().size());
		IContextTeamMembersCalc.Member res = null; 
		while(iMem.hasPrevious()){
			IContextTeamMembersCalc.Member member = iMem.previous();
			if(member.getProjectId() != nodeId)
				break;
			if(usrId == member.getUserId()){
				res = member;
				break;
			}
		}
		return res;
		
	}
	
	@Override
	public boolean canBeRead(CollectionViewRequest req) {
		// The where map must hold the id as a Long under TFile.id's name; a null there fails when
		// unboxed to long.
		Long fileId = (Long)req.getWhere().get(TFile.id.getName());
		return null != getUserMembershipInProject(fileId);
	}

	@Override
	public List<String> getAllowedForUpdateFields(long parentId, Operation op) {
		List<String> res ;
		// Operations whose id is not a Long get no updatable fields.
		if(op.getId() instanceof Long){
			long fileId = (Long)op.getId();
			IContextTeamMembersCalc.Member member = getUserMembershipInProject(fileId);
			if(null != member && member.getManagerLevel() != 0)
				res = Arrays.asList(TFile.descr.getName());
			else
				res = Collections.emptyList();
		} else 
			res = Collections.emptyList();
		return res ;
	}

}
