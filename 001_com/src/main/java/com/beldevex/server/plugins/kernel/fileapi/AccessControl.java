/*
 * Implements the file API's access-control operations on ACL and membership records stored as
 * files beneath a parent node. Queries for who holds a right read ACL records through gen.view and
 * take the first column of each returned row. Grant and revoke create records or set is_active to
 * 0, then invalidate the parent's tree-cache node, since the rights read from it depend on these
 * records. Membership queries read computed items from tree-cache nodes, hasAccess evaluates a
 * batch of resource queries with one AccessControlCache per call, and getAccessCalc hands out an
 * AccessCalc for single-file checks.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.plugins.kernel.ac.AccessResolvers;
import com.beldevex.server.plugins.kernel.ac.DirectAccessRightsFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.LongListResponse;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.ac.IGroupMembership;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.ac.ResourceAccessQuery;
import com.beldevex.server.srvapi.ac.ResourceType;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessControl implements IFileApi.IAccessControl {

	@Override
	public List getFieldAccessPrincipalIds(Long parentId, String filetypeKey,
			String fieldName, Consts.AccessType accessType) {
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		// The field id is resolved through the filetype key; ACL records use that id as their
		// resource id.
		Long fieldId = meta.getFiletype(FAHelper.ftKey(filetypeKey)).getField(fieldName).getId();
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTarget(FTIACL.class.getName());
		cvr.getColumns().add(TIACL.principal_id.getName());
		cvr.getWhere().put(TIACL.resource_id.getName(), fieldId);
		// The access type is stored and matched as its enum ordinal, so reordering
		// Consts.AccessType would change which records match.
		cvr.getWhere().put(TIACL.access_type.getName(), accessType.ordinal());
		LongListResponse lrr = gen.view(cvr);
		
		List res = new ArrayList();
		// Row count is the flat value count divided by the column count; with the single principal
		// column, 3 values give 3 rows.
		for(int i = 0; i < lrr.values().size() / lrr.getColNames().length; i++){
			res.add((Long) lrr.getCell(i, 0));
		}
		return res;
	}

	@Override
	public List<String> getFiletypeAccessPrincipalsKeys(Long parentId,
			String fileTypeKey, Consts.AccessType accessType) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		// Reuses the id query and maps each principal id to its key through gen.getKey, keeping
		// the order.
		List ids = getFiletypeAccessPrincipalIds(parentId, FAHelper.ftKey(fileTypeKey), accessType);
		List res = new ArrayList();
		for(Object id:ids) {
			res.add(gen.getKey((Long) id));
		}
		return res;
	}

	@Override
	public List getFiletypeAccessPrincipalIds(Long parentId,
		String fileTypeKey, Consts.AccessType accessType) {
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		// Same query as the field variant, but matched on the filetype's id.
		Long filetypeId = meta.getFiletype(FAHelper.ftKey(fileTypeKey)).getId();
		
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTarget(FTIACL.class.getName());
		cvr.getColumns().add(TIACL.principal_id.getName());
		cvr.getWhere().put(TIACL.resource_id.getName(), filetypeId);
		cvr.getWhere().put(TIACL.access_type.getName(), accessType.ordinal());
		LongListResponse lrr = gen.view(cvr);
		
		List res = new ArrayList();
		for(int i = 0; i < lrr.values().size() / lrr.getColNames().length; i++){
			res.add((Long) lrr.getCell(i, 0));
		}
		return res;
	}

	@Override
	public void grantAccess(Long parentId, Long principalId, Long resourceId,
			Consts.AccessType accessType) {

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		// Looks for an ACL record with the same principal, resource and access type; finding one
		// makes the call a no-op.
		List res = gen.view(
				parentId, FTIACL.class.getName(), 
				new String[]{TFile.id.getName()}, 
				new String[]{TIACL.principal_id.getName(), TIACL.resource_id.getName(), TIACL.access_type.getName()},
				new Object[]{principalId, resourceId, Integer.valueOf(accessType.ordinal())});
		
		if (res.size() > 0) 
			return; // already granted
		
		// Any matching record is deactivated before a new ALLOW record is created.
		revokeAccess(parentId, principalId, resourceId, accessType);
		gen.createFile(parentId.longValue(), 
				FTIACL.class.getName(), 
				TIACL.principal_id, principalId, 
				TIACL.resource_id, resourceId,
				TIACL.access_type, Integer.valueOf(accessType.ordinal()),
				TIACL.grant_type, Integer.valueOf(Consts.GrantType.ALLOW.ordinal())
				);
		
		ITreeCache tnc = (ITreeCache) ApiStack.getInterface(ITreeCache.class);
		tnc.invalidateNode(parentId);
	}

	@Override
	public void revokeAccess(Long parentId, Long principalId, Long resourceId,
			Consts.AccessType accessType) {

		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		
		CollectionViewRequest cvr = new CollectionViewRequest();
		cvr.setParentId(parentId);
		cvr.setTarget(FTIACL.class.getName());
		cvr.getColumns().add(TFile.id.getName());
		cvr.getWhere().put(TIACL.principal_id.getName(), principalId);
		cvr.getWhere().put(TIACL.resource_id.getName(), resourceId);
		cvr.getWhere().put(TIACL.access_type.getName(), accessType.ordinal());
		LongListResponse lrr = gen.view(cvr);
		
		for(int i = 0; i < lrr.values().size() / lrr.getColNames().length; i++){
			// Records are deactivated by setting is_active to 0 rather than deleted.
			gen.updateFile(((Long)lrr.getCell(i, 0)).longValue(), "is_active", Integer.valueOf(0));
		}
		
		ITreeCache tnc = (ITreeCache) ApiStack.getInterface(ITreeCache.class);
		tnc.invalidateNode(parentId);
	}

	@Override
	public void grantUserMemberhip(Long parentId, Long userId, String groupKey) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		// The group is resolved by key, and both the existing-membership check and the new record
		// use its id.
		Long groupId = gen.getIdByKey(FTGroup.class.getName(), groupKey);
		
		List res = gen.view(
				parentId,
				FTUserMembership.class.getName(), 
				FAHelper.strArr(TFile.id.getName()),
				new String[]{TUserMembership.member_id.getName(), TUserMembership.group_id.getName()},
				new Object[]{userId, groupId}
				);
		if (res.size() > 0)
			return; // already granted
		
		gen.createFile(
				parentId.longValue(),
				FTUserMembership.class.getName(), 
				TUserMembership.member_id.getName(), userId,
				TUserMembership.group_id.getName(), groupId
				);
		
		ITreeCache tnc = (ITreeCache) ApiStack.getInterface(ITreeCache.class);
		tnc.invalidateNode(parentId);
	}

	@Override
	public Set<Long> getDirectUserMembership(Long nodeId, Long usrId) {
		IUserMembership um = 
			(IUserMembership) SrvApiAlgs.getITreeCache().getNode(nodeId).
				getNodeItem(IUserMembership.class, usrId).getInterface();
		// The direct membership is copied into a new set, so callers can change the result without
		// touching the tree-cache item.
		return new HashSet<Long>(um.getDirectMembership());
	}

	/**
	 * @return set of the group IDs which the user is member of
	 * 			All users except the guest are members of {@link SrvApiConsts.Groups#RegisteredUsers}
	 */
	@Override
	public Set<Long> getExpandedUserMembership(Long nodeId, Long usrId) {
		IUserMembership um = 
			(IUserMembership) SrvApiAlgs.getITreeCache().getNode(nodeId).
				getNodeItem(IUserMembership.class, usrId).getInterface();
		HashSet<Long> res = new HashSet<Long>();
		res.addAll(um.getExpandedMembership());
		// Every user except the guest also gets RegisteredUsers plus the groups it expands to,
		// read from the group-membership item keyed by the user id.
		if (!TFUtils.equals(usrId, Long.valueOf(SrvApiConsts.ReservedKeys.GUEST.getKey()))) {
			res.add(SrvApiConsts.Groups.RegisteredUsers.id);
			IGroupMembership gm = 
				(IGroupMembership) SrvApiAlgs.getITreeCache().getNode(nodeId).
					getNodeItem(IGroupMembership.class, usrId).getInterface();
			res.addAll(gm.getExpandedMembership(SrvApiConsts.Groups.RegisteredUsers.id));
		}
		return res;
	}
	
	@Override
	public boolean hasAccess(Long parentId, Long principalId, ResourceAccessQuery q) {
		List<ResourceAccessQuery> faqs = new ArrayList<ResourceAccessQuery>();
		faqs.add(q);
		// Wraps the query in a one-element list and returns the single result of the batch
		// version.
		return hasAccess(parentId, principalId, faqs).get(0);
	}

	/**
	 * Maps the node's creator and owner columns to the Creators and Owners groups: a principal
	 * that is both gets both ids, and a node with no row gives an empty set.
	 */
	public static Set<Long> getImplicitGroups(long principalId, long nodeId) {
		IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
		Set<Long> res = new HashSet<Long>();
		Object[] fileRefPrincipalIds = gen.queryTableFields(nodeId, TFile.class.getName(), TFile.creator.getName(), TFile.owner.getName());
		if (null != fileRefPrincipalIds) {
			if (TFUtils.equals(Long.valueOf(principalId), fileRefPrincipalIds[0]))
				res.add(SrvApiConsts.Groups.Creators.id);
			if (TFUtils.equals(Long.valueOf(principalId), fileRefPrincipalIds[1]))
				res.add(SrvApiConsts.Groups.Owners.id);
		}
		return res;
	}

	@Override
	public List<Boolean> hasAccess(Long fileId, Long principalId, List<ResourceAccessQuery> q) {
		
		IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
		
		// One cache per call shares the creator/owner row and the file and parent nodes across all
		// queries in the batch.
		AccessControlCache acCache = new AccessControlCache(fileId);
		
		List<Boolean> res = new ArrayList<Boolean>();
		
		
		// 1. get principal access level
		int accessLevel = Helper.getTCItem(fileId.longValue(), IActualUserAccessLevel.class).getValue(principalId);
		
		// 2. get secretLevel
		int secretLevel = Helper.getTCItem(fileId.longValue(), IActualFileSecretLevel.class).getValue();
		
		boolean isAdmin = SrvApiAlgs.isUserSystemOrAdmins(fileId, principalId);
		
		Operation insOp = new Operation();
		
		IFiletype ftFile = meta.getFiletype(FTFile.class);
		// Ids of the creator and owner fields of the base file type; they join the principal set
		// when the principal is the file's creator or owner.
		long creatorId = ftFile.getField(FTFile.f_creator.getName()).getId();
		long ownerId = ftFile.getField(FTFile.f_owner.getName()).getId();
		
		for(ResourceAccessQuery aq:q) {
			
			// Admins get true, and principals whose access level is below the file's secret level
			// get false, for every query without reading any rights.
			if (isAdmin) {
				res.add(true);
				continue;
			}
			
			if (secretLevel > accessLevel) {
				res.add(false);
				continue;
			}
			IFiletype ft = null;
			// ft stays null without a resource id; it is used only by canBeInserted.
			if (null !=  aq.resourceId)
				ft = meta.getFiletype(aq.resourceId.longValue());
			
			ITreeCache.ITreeNode accessDefinerNode = null;
			
			// 2. get implicite access identities
			Set<Long> principalIds = new HashSet<Long>();
			principalIds.add(principalId);

			// 3. get resource access denifer
			if (!Consts.AccessType.INSERT.equals(aq.at)) {
				Object[] fileRefPrincipalIds = acCache.queryFileRefPrincipalIds();
				if (null != fileRefPrincipalIds) {
					if (TFUtils.equals(principalId, fileRefPrincipalIds[1]))
						principalIds.add(ownerId);
					if (TFUtils.equals(principalId, fileRefPrincipalIds[0]))
						principalIds.add(creatorId);
				}
				accessDefinerNode = acCache.getParentFileNode();
			}
			else
				accessDefinerNode = acCache.getFileNode();
				
			// Only FILETYPE resources are evaluated; every other resource type yields false.
			if (ResourceType.FILETYPE.equals(aq.rt)) {

				boolean curRes = false;
				
				// 5. check access
				for(Long curPrincipalId:principalIds) {
					// Stops at the first principal id whose direct rights are ALLOWED or, for
					// INSERT, that canBeInserted accepts.
					DirectAccessRightsFactory.Key key = new DirectAccessRightsFactory.Key(curPrincipalId, aq.resourceId, SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), aq.at);
					IDirectAccessRights da = (IDirectAccessRights) accessDefinerNode.getNodeItem(IDirectAccessRights.class, key).getInterface();
					boolean temp = IDirectAccessRights.Access.ALLOWED.equals(da.getAccess());
					if (!temp && Consts.AccessType.INSERT.equals(aq.at))
						temp = AccessResolvers.canBeInserted(fileId, ft, curPrincipalId, insOp);
					if (temp) {
						curRes = true;
						break;
					}
				}
				res.add(curRes);
			} else {
				res.add(false);
			}
		}

		return res;
	}

	@Override
	public IAccessCalc getAccessCalc(long nodeId) {
		// Each call builds a new AccessCalc, which loads the file's data in its constructor.
		return new AccessCalc(nodeId);
	}

}
