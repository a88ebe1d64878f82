/*
 * Works out, for one user, resource, every-id and access type at a tree-cache node, whether access
 * is ALLOWED, DENIED or NONE. getInstance fetches the node's IResourceAccess item, builds the
 * ascending list of the user's SID plus every group it reaches, and tests that list against the
 * denied, conditionally allowed and allowed arrays in turn with intersect. The SYSTEM user is
 * granted at once, without any lookup, and the fixed answer is wrapped in a TCItem.
 */
package com.beldevex.server.plugins.kernel.ac;

import com.beldevex.server.plugins.kernel.filesystem.TCFactoryHelper;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.ac.IGroupMembership;
import com.beldevex.server.srvapi.ac.IResourceAccess;
import com.beldevex.server.srvapi.ac.IUserMembership;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DirectAccessRightsFactory implements ITreeCache.IItemFactory{

	/**
	 * Cache key for one lookup; everyId is compared in equals but left out of hashCode, so keys
	 * that differ only there share a hash yet stay distinct.
	 */
	public static class Key{
		long userSID;
		long resourceId;
		long everyId;
		Consts.AccessType accessType;
		public Key(long userSID, long resourceId, long everyId,
				com.beldevex.server.srvapi.ac.Consts.AccessType accessType) {
			super();
			this.userSID = userSID;
			this.resourceId = resourceId;
			this.everyId = everyId;
			this.accessType = accessType;
		}

		@Override
		public int hashCode() {
			final int PRIME = 37;
			int res = 1;
            
			res = PRIME * res + (int) (userSID ^ (userSID >>> 32));
			res = PRIME * res + (int) (resourceId ^ (resourceId >>> 32));
			res += accessType.hashCode();
			return res;
		}

		@Override
		public boolean equals(Object obj) {
			if(null == obj || ! (obj instanceof Key))
				return false;
			Key other = (Key)obj;
			boolean res = 
				userSID == other.userSID
				&& resourceId == other.resourceId
				&& everyId == other.everyId
				&& accessType.equals(other.accessType);
			
			return res;
		}	
	}
	
	@Override
	public ITreeCache.ITreeNodeItem getInstance(ITreeCache.ITreeNode node, Class cls, Object key)
			throws ITreeCache.IItemFactory.EUnknownItemKey {
		// The key must be a Key or the cast throws.
		Key _key = (Key)key;
		final IDirectAccessRights.Access acc ;
		if(_key.userSID == SrvApiConsts.ReservedKeys.SYSTEM.getKey())
			acc = IDirectAccessRights.Access.ALLOWED;
		else{
			ResourceAccessFactory.KeyType raKey = 
				new ResourceAccessFactory.KeyType(_key.resourceId, _key.everyId, _key.accessType);
			IResourceAccess ra = (IResourceAccess)node.getNodeItem(IResourceAccess.class, raKey).getInterface();
			long[] userSIDs = getUserSIDS(node, _key.userSID);
			// Denied is tested first, so a SID that is both denied and allowed, directly or
			// through a group, ends up DENIED; CAllowed and Allowed both give ALLOWED.
			if(intersect(ra.getDenied(), userSIDs))
				acc = IDirectAccessRights.Access.DENIED;
			else if(intersect(ra.getCAllowed(), userSIDs))
				acc = IDirectAccessRights.Access.ALLOWED;
			else if(intersect(ra.getAllowed(), userSIDs))
				acc = IDirectAccessRights.Access.ALLOWED;
			else 
				acc = IDirectAccessRights.Access.NONE;
		}
		
		return new TCFactoryHelper.TCItem<IDirectAccessRights>(
				new IDirectAccessRights(){
					public Access getAccess() {
						return acc;
					}				
				}, 8, false);
	}

	private long[] getUserSIDS(ITreeCache.ITreeNode node, long userSID) {
		// The TreeSet drops duplicate SIDs and yields them in ascending order, which intersect
		// needs.
		TreeSet<Long> list = new TreeSet<Long>();
		addUserMembership(node, list, userSID);
		// Every user other than GUEST also gets the registered-users group and its ancestor
		// groups; GUEST gets the everyone group instead.
		if(SrvApiConsts.ReservedKeys.GUEST.getKey() != userSID)
			addGroupMembership(node, list, SrvApiConsts.ReservedKeys.GRP_REGISTERED_USERS.getKey());
		else
			addGroupMembership(node, list, SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey());
		
		long[] res = collectionToArray(list);
		return res;
	}

	private void addUserMembership(ITreeCache.ITreeNode node, Set<Long> list, long userSID) {
		IUserMembership mem = (IUserMembership)node.getNodeItem(IUserMembership.class, userSID).getInterface();
		Set<Long> groups = mem.getExpandedMembership();
		list.add(userSID);
		list.addAll(groups);
    }

	private void addGroupMembership(ITreeCache.ITreeNode node, Set<Long> list, long groupID){
		list.add(groupID);
    	IGroupMembership groupMembership  = (IGroupMembership)node.getNodeItem(IGroupMembership.class, 0l).getInterface();
    	list.addAll(groupMembership.getExpandedMembership(groupID));
	}
	
	private long[] collectionToArray(Collection<Long> list) {
		long res[] = new long[list.size()];

		int i=0;
		for(Iterator<Long> iter=list.iterator();iter.hasNext();)
			res[i++]=iter.next();
				
		return res;
	}
	
	public static boolean intersect(long[] arr1, long[] arr2) {
		// Merge walk over two ascending arrays: j only moves forward, and the j++ inside the
		// comparison steps past each value not above arr1[i]. Example: arr1={2,5}, arr2={1,5,9}:
		// for 2, j passes 1 and stops at 5; for 5, 5==5 returns true.
		for (int i = 0, j = 0; i<arr1.length && j<arr2.length; i++){
			while (j<arr2.length && arr1[i]>=arr2[j]) 
				if (arr1[i]==arr2[j++]) return true;			
		}
		return false;
	}
}
