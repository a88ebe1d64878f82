/*
 * Builds per-node group membership items for the tree cache from group-membership rows, each node
 * adding its own rows to what it inherits. The ground instance loads only the node's local rows;
 * the incremental instance merges the parent's direct memberships with the node's rows, or reuses
 * the parent item when the node has no collection. GroupMembership answers transitive queries by
 * following member-to-group links recursively and caching the result per group.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.IGroupMembership;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class GroupMembershipFactory extends TCFactoryHelper.IncrementalTCFactory<IGroupMembership> {
    
    static class GroupMembership implements IGroupMembership{
    	private TreeSet<GroupMember> m_directMemberships = new TreeSet<GroupMember>(
    		new Comparator<GroupMember>(){
				@Override
				public int compare(GroupMember arg0, GroupMember arg1) {
					int res = Long.valueOf(arg0.getMember()).compareTo(arg1.getMember());
					if(0 == res)
					// never equal, so every group of the same member is kept
						res = 1;
					return res;
				}
    			
    		}  
    	);
    	/**
    	 * Per-group cache of expanded results; only non-empty sets are stored, so a group with no
    	 * ancestors is recomputed on each call, and the stored set itself is handed to callers,
    	 * who must not change it.
    	 */
    	HashMap<Long, Set<Long>> m_cache;

		public GroupMembership(Set<GroupMember> dirMem) {
			m_directMemberships.addAll(dirMem);
			m_cache = new HashMap<Long, Set<Long>>();
		}

		@Override
		public Set<GroupMember> getDirectMembership() {
			return new HashSet<GroupMember>(m_directMemberships);
		}

		@Override
		public Set<Long> getExpandedMembership(long group) {
			Set<Long> res = m_cache.get(group);
			if(null == res){
				res = new HashSet<Long>();
				expandMemberships(res, group);
				// The result holds every group reached transitively, minus the start group: if A
				// is in B and B is in C, A expands to {B, C}.
				res.remove(group);
				if(!res.isEmpty())
					m_cache.put(group, res);
			}
			return res;
		}

		private void expandMemberships(Set<Long> res, long group) {
			// Adding the group before recursing stops cycles, since a group already in res is not
			// expanded again.
			res.add(group);
			Set<Long> directs = getDirectMembership(group);
			for (Long direct : directs) {
				if(! res.contains(direct))
					expandMemberships(res, direct);
			}
		}

		/**
		 * Linear scan of all direct memberships, collecting the groups that this member belongs
		 * to.
		 */
		private Set<Long> getDirectMembership(long group) {
			HashSet<Long> res = new HashSet<Long>();
			for (GroupMember member : m_directMemberships) {
				if(member.getMember() == group)
					res.add(member.getGroup());
			}
			return res;
		}
    };

    public GroupMembershipFactory() {
		super(SrvApiConsts.ReservedKeys.FILETYPE_GROUP_MEMBERSHIP.getKey());
	}

	@Override
	protected ITreeCache.ITreeNodeItem getGroundInstance(ITreeCache.ITreeNode node, Class cls,
			Object key, final ICollectionHeader colHeader) {
		
		Set<IGroupMembership.GroupMember> members = null;
		if(null == colHeader){
			members = new HashSet<IGroupMembership.GroupMember>(); 
		}else {
			members = new HashSet<IGroupMembership.GroupMember>(getLocalMemberships(colHeader.getId()));
		}
		GroupMembership gm = new GroupMembership(members);
		return new TCFactoryHelper.TCItem<IGroupMembership>(gm, getSize(gm), members.isEmpty());
	}

	long getSize(IGroupMembership gm){
		// Counts 32 per direct membership, so 3 memberships give 96.
		return 2 * gm.getDirectMembership().size() * 16;
	}
	
	@Override
	protected ITreeCache.ITreeNodeItem getIncInstance(ITreeCache.ITreeNode node, Class cls,
			Object key, ITreeCache.ITreeNodeItem parent, final ICollectionHeader colHeader) {
		IGroupMembership res;
		// With no collection on this node the parent item is reused unchanged and the flag passed
		// to TCItem is true.
		if(null == colHeader)
			res = (IGroupMembership)parent.getInterface();
		else {
			HashSet<IGroupMembership.GroupMember> members = new HashSet<IGroupMembership.GroupMember>();
			members.addAll(((IGroupMembership)parent.getInterface()).getDirectMembership());
			members.addAll(getLocalMemberships(colHeader.getId()));
			res = new GroupMembership(members);
		}
		return new TCFactoryHelper.TCItem<IGroupMembership>(res , getSize(res), null == colHeader);
	}

	private List<IGroupMembership.GroupMember> getLocalMemberships(final long colId) {
		return TGroupMembership.PQGetGroupMembers.exec(colId);
	}


}
