/*
 * Builds the cached group membership of one user id at one tree node. Direct groups are the parent
 * node's direct groups plus groups earned at this node: owner, creator, assignee, follow-up
 * person, or groups supplied by filetype classes. The expanded set adds every group reachable
 * through the node's IGroupMembership item. getInstance requests the parent node's item for the
 * same key, so memberships accumulate down the tree. When nothing is added locally and group
 * membership is delegated, the parent's object is reused.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.IGroupMembership;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.filesystem.ICollectionHeaders;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserMembershipFactory implements ITreeCache.IItemFactory {

	static class UserMembership implements IUserMembership{
		
		private Set<Long> m_expandedMembership;
		private Set<Long> m_directMembership;
		
		/**
		 * Collections.unmodifiableSet wraps without copying, so the passed sets must not be
		 * changed afterwards; the direct set may be the parent's own set.
		 */
		public UserMembership(Set<Long> directMem, Set<Long> expMem) {
			m_directMembership = Collections.unmodifiableSet(directMem);
			m_expandedMembership = Collections.unmodifiableSet(expMem);
		}

		public Set<Long> getDirectMembership() {
			return m_directMembership;
		}

		public Set<Long> getExpandedMembership() {
			return m_expandedMembership;
		}
		
	}

	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class cls, Object key)
			throws EUnknownItemKey {
		
		// The cache key must be a Long user id, otherwise the cast throws.
		long sid = (Long)key;
		
		// Guests get empty direct and expanded sets, a size of 0 and a delegated item, without
		// reading the node.
		if (sid == SrvApiConsts.ReservedKeys.GUEST.getKey()){
			Set<Long> set1 = Collections.emptySet();
			UserMembership um = new UserMembership(set1, set1);
			return new TCFactoryHelper.TCItem(um, 0L, true);
		}
		
		Collection<Long> local = getLocalDirectMembership(node.getNodeId(), sid);
		
		IUserMembership parentUM = null;
		boolean bIsChangesInDirectMembership = false;
		final Set<Long> directMembership;
		
		// The GROUND node has no parent, so its local groups are its whole direct membership.
		if (node.getNodeId() == SrvApiConsts.ReservedKeys.GROUND.getKey()){
			directMembership = new HashSet<Long>(local);
		}else {
			parentUM = (IUserMembership) node.getParentNode().getNodeItem(IUserMembership.class, key).getInterface();
			Set<Long> parentDirectMem = parentUM.getDirectMembership();

			// The parent's set is copied only if local adds a new group. For example, parent
			// {Owners} with local {Owners} reuses the parent's set, while local {Creators} gives a
			// new {Owners, Creators} and marks a change.
			if (!local.isEmpty() && !parentDirectMem.containsAll(local)) {
				directMembership = new HashSet<Long>(parentDirectMem);
				directMembership.addAll(local);
				bIsChangesInDirectMembership = true; 
			}else
				directMembership =  parentDirectMem;
		}

		// The item counts as delegated only when no group was earned locally and the group
		// membership item is itself delegated.
		boolean bDelegated = local.isEmpty();
		
		ITreeCache.ITreeNodeItem gMemItem = node.getNodeItem(IGroupMembership.class, 0L);
		bDelegated &= gMemItem.isDelegated();
		
		IGroupMembership grMembership = (IGroupMembership) gMemItem.getInterface();

		IUserMembership um;
		long size;
		// Reusing the parent's membership costs one reference, so the size is a flat 8.
		if (!bIsChangesInDirectMembership && gMemItem.isDelegated() && null != parentUM){
			um = parentUM;
			size = 8;
		}else{
			Set<Long> expandedMembership = getExpandedMembership(grMembership, directMembership);
			UserMembership umInstance = new UserMembership(directMembership, expandedMembership);
			size = getSize(umInstance);
			um = umInstance;
		}
		
		return new TCFactoryHelper.TCItem(um, size, bDelegated);
	}

	private long getSize(UserMembership um) {
		// Estimates 8 bytes per stored id; 2 direct and 5 expanded ids give 56.
		return 8*(um.getDirectMembership().size() + um.getExpandedMembership().size());
	}

	/**
	 * The result is the direct groups plus each one's expanded membership, with duplicates merged
	 * by the set.
	 */
	private Set<Long> getExpandedMembership(IGroupMembership grMembership, Set<Long> directMembership) {
		HashSet<Long> res = new HashSet<Long>();
		res.addAll(directMembership);
		for (Long group : directMembership) {
			res.addAll(grMembership.getExpandedMembership(group));
		}
		
		return res;
	}

	private Collection<Long> getLocalDirectMembership(long nodeId, long sid) {
		Collection<Long> res = new ArrayList<Long>();
		// Node 0 skips the file-row checks, but the child filetype loop below still runs for it.
		if (nodeId != 0L){
			ITableRow tabRow = (ITableRow) SrvApiAlgs.getIFlatCache().getNode(nodeId)
					.getNodeItem(ITableRow.class, TFile.class.getName()).getInterface();
			long ownerId = TFUtils.asLong(tabRow.getField(TFile.owner.getName()));
			if (ownerId == sid)
				res.add(SrvApiConsts.Groups.Owners.id);
	
			long creatorId = TFUtils.asLong(tabRow.getField(TFile.creator.getName()));
			if (creatorId == sid)
				res.add(SrvApiConsts.Groups.Creators.id);
	
			IFiletype ft = getFiletype(nodeId);

			// 64: assignee workflow flag, 32: follow-up workflow flag
			if (ft.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED) || ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)) {
				ITableRow wfRow = (ITableRow) SrvApiAlgs.getIFlatCache().getNode(nodeId)
						.getNodeItem(ITableRow.class, TFileWorkflow.class.getName()).getInterface();
				// Without a workflow row, the assignee and follow-up checks are skipped.
				if (null != wfRow) {
					if (ft.containsFlag(IFiletype.FF_CAN_BE_ASSIGNED)) {
						Long assigneeId = (Long) wfRow.getField(TFileWorkflow.assignee_id.getName());
						if (assigneeId != null) {
							// sid is a primitive long, so the Long is unboxed and compared by
							// value, not by reference.
							if (assigneeId == sid)
								res.add(SrvApiConsts.Groups.Assignees.id);
						}
					}
	
					if (ft.containsFlag(IFiletype.FF_CAN_BE_ACTIVATED)) {
						Long followUpId = (Long) wfRow.getField(TFileWorkflow.follow_up_id.getName());
						if (followUpId != null) {
							if (followUpId == sid)
								res.add(SrvApiConsts.Groups.ResponsiblePersons.id);
						}
					}
				}
			}

			// filetype class supplies its own user membership
			if (ft.containsFlag(IFiletype.FF_AFFECTS_USER_MEMBERSHIP)){
				try {
					// The filetype name is loaded as a class and built through its no-arg
					// constructor; any failure, including a failed cast, is rethrown through
					// ApiAlgs.
					Class<?> ftInstance = Class.forName(ft.getName());
					IUserMembership.IUserMembershipGetter umGetter = (IUserMembership.IUserMembershipGetter) ftInstance.newInstance();
					
					Set<Long> memList = umGetter.getUserMembership(nodeId, sid);
					
					res.addAll(memList);
				} catch (Exception e) {
					ApiAlgs.rethrowException(e);
				}
			}
		}

		ICollectionHeaders chs = (ICollectionHeaders) SrvApiAlgs.getIFlatCache().getNode(nodeId)
		.getNodeItem(ICollectionHeaders.class, 0L).getInterface();
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
		// Only filetypes that have non-empty child collections under this node are asked for
		// parent membership.
		for (Long ftId: chs.getNonEmptyTypeIds()){
			IFiletype ft = meta.getFiletype(ftId);
			// child filetype class contributes membership to its parent
			if (ft.containsFlag(IFiletype.FF_AFFECTS_PARENT_USER_MEMBERSHIP)){
				
				try {
					Class<?> ftInstance = Class.forName(ft.getName());
					IUserMembership.IParentUserMembershipGetter getter = (IUserMembership.IParentUserMembershipGetter) ftInstance.newInstance();

					res.addAll(getter.getUserMembership(nodeId, sid));
				} catch (Exception e) {
					ApiAlgs.rethrowException(e);
				}
			}
		}
		return res;
	}

	/**
	 * Returns the filetype of the collection that holds the file, taken from its parents info.
	 */
	private IFiletype getFiletype(long fileId) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
		return meta.getFiletype(gen.getParentsInfo(fileId).getCollectionType());
	}

}
