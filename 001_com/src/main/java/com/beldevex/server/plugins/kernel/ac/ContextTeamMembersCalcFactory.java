/*
 * Computes, for each tree node, the team in force there: a list of Member entries and the id of
 * the team file where that team starts. getInstance reads the node's own FTUserToProject rows
 * through getLocalMembers. It starts a new team for each direct child of the root, and otherwise
 * derives the list from the parent's item in getHeaderItem. It then appends the local members
 * together with their path from the team file. Nodes without local rows share or delegate to the
 * parent's list, and a list is appended to only after it has been freshly created or copied.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper.TCItem;
import com.beldevex.server.plugins.kernel.tables.TBase;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.ITreeCache.IItemFactory;
import com.beldevex.server.srvapi.ITreeCache.IItemFactory.EUnknownItemKey;
import com.beldevex.server.srvapi.ITreeCache.ITreeNode;
import com.beldevex.server.srvapi.ITreeCache.ITreeNodeItem;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.IContextTeamMembersCalc;
import com.beldevex.server.srvapi.ac.IContextTeamMembersCalc.Member;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.filesystem.IFileApi.IGeneral;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.Utils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ContextTeamMembersCalcFactory implements IItemFactory {
	static class ContextTeamMembersCalc implements IContextTeamMembersCalc {

		private List<Member> m_members;
		private long m_teamFileId;

		public ContextTeamMembersCalc(long teamFileId) {
			m_teamFileId = teamFileId;
			m_members = new ArrayList<Member>();
		}

		public ContextTeamMembersCalc(long teamFileId,
				List<Member> contextTeamMembers) {
			m_members = new ArrayList<Member>(contextTeamMembers);
			m_teamFileId = teamFileId;
		}

		@Override
		public List<Member> getMembers() {
			return m_members;
		}

		@Override
		public long getTeamFileId() {
			return m_teamFileId;
		}

	}

	@Override
	public ITreeNodeItem getInstance(ITreeNode node, Class cls, Object key)
			throws EUnknownItemKey {
		ITreeNode parentNode = node.getParentNode();
		if (null == parentNode) {
			// The root node has no team: it gets an empty list and team file id 0.
			IContextTeamMembersCalc itf = new IContextTeamMembersCalc() {
				public List<Member> getMembers() {
					return Collections.emptyList();
				}

				public long getTeamFileId() {
					return 0;
				}
			};
			return new TCItem(itf, 0L, false);
		}
		Collection<Member> locals = getLocalMembers(node);
		// Direct children of the root start their own team
		ITreeNodeItem res;
		IContextTeamMembersCalc itf;
		if (parentNode.getNodeId() == ReservedKeys.ROOT.getKey()) {
			// The new team starts empty, and the node's own members are added below; the size
			// estimate is 16 per member.
			itf = new ContextTeamMembersCalc(node.getNodeId());
			res = new TCItem(itf, getTeamMembersSize(locals), false);
		} else {
			res = getHeaderItem(node, locals);
			itf = (IContextTeamMembersCalc)res.getInterface();
		}
        if (!locals.isEmpty()) {
        	// The cast holds because getLocalMembers returns a MemberCollection whenever its
        	// result is non-empty.
        	MemberCollection memCol = (MemberCollection)locals;
        	// The path runs from the team file down to this node and is stamped on each member the
        	// collection yields. For example, a team file A with node C under B gives A/B/C.
        	memCol.setPath(getPath(itf.getTeamFileId(), getName(itf.getTeamFileId()), node));
        	itf.getMembers().addAll(locals); 
        }
		return res;
	}

	private ITreeNodeItem getHeaderItem(ITreeNode node,
			Collection<Member> locals) {
		// Get parent
		ITreeNode parentNode = node.getParentNode();
		ITreeNodeItem parentItem = parentNode.getNodeItem(
				IContextTeamMembersCalc.class, 0L);
		
		IContextTeamMembersCalc teamMembers = (IContextTeamMembersCalc) parentItem
				.getInterface();

		// If there is a new team, remove elements belonged to a topmost team
		// that belongs to the parent node
		Integer iSubList = null;
		// A delegated parent item holds no members of its own, so only a parent that built its own
		// list is scanned.
		if (!parentItem.isDelegated()) {
			ListIterator<Member> li = teamMembers.getMembers().listIterator(
					teamMembers.getMembers().size());
			// Walks back over the tail of the list, which holds the parent's own members, and
			// stops at the first entry from another project. Each manager found (non-zero
			// managerLevel) sets iSubList to its index, so after the loop iSubList holds the
			// lowest such index within that tail.
			while (li.hasPrevious()) {
				Member mem = li.previous();
				if (mem.getProjectId() != parentNode.getNodeId())
					break;
				if (mem.getManagerLevel() != 0){
					iSubList = li.nextIndex();
					// A split at index 0 on the team file itself would only repeat the current
					// team, so it is cleared.
					if((iSubList==0) && (mem.getProjectId()==teamMembers.getTeamFileId()))
						iSubList=null;
				}
					
			}
		}

		// A manager among the parent's members starts a new team at the parent. The members from
		// that index on are copied with their path reset to the parent's name, and earlier members
		// are dropped.
		if (null != iSubList) {
			// Replace members list
			List<Member> subList = teamMembers.getMembers().subList(iSubList,
					teamMembers.getMembers().size());
			teamMembers = new ContextTeamMembersCalc(subList.get(0)
					.getProjectId());
			for (Member member : subList) {
				Member copy = new Member(member.getProjectId(),
						member.getGroupId(), member.getUserId(),
						member.getManagerLevel(), member.getAccessLevel(),
						getName(member.getProjectId()),
						member.getUserToProjectId());
				teamMembers.getMembers().add(copy);
			}
		} else {
			// With no local rows nothing is appended, so the parent's list can be shared. A
			// delegated parent item is reused as is; otherwise the parent's list is wrapped in a
			// new delegated item of size 0.
			if (locals.isEmpty()) {
				ITreeNodeItem res;
				if (parentItem.isDelegated())
					res = parentItem;
				else
					res = new TCItem(teamMembers, 0L, true);
				return res;
			}
			// Just copy members
			teamMembers = new ContextTeamMembersCalc(teamMembers.getTeamFileId(), teamMembers.getMembers());
		}

		// The size estimate is 16 per inherited member plus 16 per local member about to be
		// appended.
		return new TCItem(teamMembers,
				getTeamMembersSize(teamMembers.getMembers())
						+ getTeamMembersSize(locals), false);
	}

	private String getName(long nodeId) {
		IFlatCache flatCache = SrvApiAlgs.getIFlatCache();
		return getName(flatCache, nodeId);
	}

	private long getTeamMembersSize(Collection<Member> members) {
		return members.size() * 16;
	}

	static class MemberCollection extends AbstractCollection<Member> {
		private int m_lineSz;
		private List<Object> m_vals;
		private int m_size;
		private long m_projectId;
		private int m_startPos;
		private String m_path;

		public MemberCollection(LongListResponse resp, long projectId) {
			m_lineSz = resp.colNames().size();
			m_vals = resp.values();
			m_size = resp.values().size() / m_lineSz;
			m_projectId = projectId;
			
			// Start after leading rows without a manager level; they are iterated last
			m_startPos = 0;
			while (m_startPos != m_size && null == m_vals.get(m_startPos*m_lineSz + 2)) m_startPos++;
			
			m_path = null;
		}

		public void setPath(String path) {
			m_path = path;
		}

		@Override
		public Iterator<Member> iterator() {
			return new Iterator<Member>() {
				int m_pos = 0;

				@Override
				public boolean hasNext() {
					return m_pos < m_size;
				}

				@Override
				public Member next() {
					// The position is shifted by m_startPos and wrapped. With managerLevel null,
					// 2, 1, 0 the start is 1 and rows come out as 2, 1, 0, null; if every
					// managerLevel is null the start equals m_size, and the modulo keeps the
					// original order. Column offsets follow getLocalMembers: 0 groupId, 1 userId,
					// 2 managerLevel, 3 accessLevel, 4 row id.
					int off = ((m_pos +m_startPos) % m_size)*m_lineSz;
					Object ml = m_vals.get(off + 2);
					Object ac = m_vals.get(off + 3);
					Member mem = new Member(m_projectId,
							(Long) m_vals.get(off + 0),
							(Long) m_vals.get(off + 1), null == ml ? 0
									: Utils.asInteger(ml), null == ac ? 0
									: Utils.asInteger(ac), m_path, (Long)m_vals.get(off+4));
					m_pos++;
					return mem;
				}

				@Override
				public void remove() {
				}
			};
		}

		@Override
		public int size() {
			return m_size;
		}
	}

	private Collection<Member> getLocalMembers(ITreeNode node) {

		ICurrentUser.IUserStack st = SrvApiAlgs.getICurrentUser()
				.getUserStack();
		st.pushSid(ReservedKeys.SYSTEM.getKey());
		try {
            IGeneral gen = (IGeneral) ApiStack
                    .getInterface(IGeneral.class);
            CollectionViewRequest req = new CollectionViewRequest();
            req.setParentId(node.getNodeId());
            req.setTarget(FTUserToProject.class.getName());
            req.setColumns(Arrays
                    .asList(new String[] { FTUserToProject.groupId.getName(),
                            FTUserToProject.userId.getName(),
                            FTUserToProject.managerLevel.getName(),
                            FTUserToProject.accessLevel.getName(), TBase.id.getName()}));
            
            // Rows are ordered by managerLevel through a DescField, which places manager rows
            // ahead of the others in the member list.
            CollectionViewRequest.DescField orderField = new CollectionViewRequest.DescField();
            orderField.setField(FTUserToProject.managerLevel.getName());
            req.getOrderBy().add(orderField);
            
            LongListResponse resp = gen.view(req);
            if (resp.values().isEmpty()) {
            	// An empty result becomes an empty list, so callers can test isEmpty before
            	// casting, and a MemberCollection is built only from a result that has rows.
            	return Collections.emptyList();
            }
            return new MemberCollection(resp, node.getNodeId());
		} finally {
			st.popUser();
		}

	}

	private String getName(IFlatCache fc, long id) {
		ITableRow tabRow = (ITableRow) fc
				.getNode(id)
				.getNodeItem(ITableRow.class, TFile.class.getName())
				.getInterface();
		return (String) tabRow.getField(TFile.name);
	}

	private String getPath(long parentNodeId, String parentNodePath,
			ITreeNode node) {
		String res;
		if (node.getNodeId() == parentNodeId)
			res = parentNodePath;
		else {
			IFlatCache fc = SrvApiAlgs.getIFlatCache();
			String name = null;
			// Names are collected from the node upward until the team file is reached, so
			// parentNodeId must be the node itself or one of its ancestors.
			while (node.getNodeId() != parentNodeId) {
				if (null == name)
					name = getName(fc, node.getNodeId());
				else
					name = getName(fc, node.getNodeId()) + '/' + name;
				node = node.getParentNode();
			}
			name = parentNodePath + '/' + name;
			res = name;
		}
		return res;
	}
}
