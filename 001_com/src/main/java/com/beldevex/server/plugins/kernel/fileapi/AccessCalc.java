/*
 * Decides whether a principal may perform an access type on one file, on a filetype for it, or on
 * one of its fields, returning null when allowed and an error object otherwise. The constructor
 * loads the file's secret level, default filetype and tree-cache node once, and the
 * reference-field map is built on first use, so repeated mayDo calls on one instance reuse them.
 * mayDo first applies the admin and secret-level tests, then may call itself for file-level or
 * substitute checks, gathers implicit principal ids, and finally reads direct access rights from
 * the file's node.
 */
package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.server.plugins.kernel.ac.AccessResolvers;
import com.beldevex.server.plugins.kernel.ac.DirectAccessRightsFactory;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.EAccessError;
import com.beldevex.server.srvapi.ac.Err;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.filesystem.EFiles;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.TFUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccessCalc implements IAccessCalc{
	final long fileId;
	final Integer secretLevel;
	final IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getInterface(IFileApi.IMeta.class);
	final IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getInterface(IFileApi.IGeneral.class);
	final IFiletype defFt;
	final Operation insOp;
	private ITreeCache.ITreeNode fileNode;
	
	/**
	 * Filled by refFieldValues() on first call; maps each filetype-reference field id to the value
	 * stored in that field for this file.
	 */
	Map<Long, Long> refFieldValues_;
	
	public Map<Long, Long> refFieldValues() {
		// Built on first call: for each filetype-reference field of the default filetype, the
		// first returned column is read from that field's table, and a field whose query returns
		// null is left out of the map.
		if (null == refFieldValues_ ) {
			refFieldValues_ = new HashMap<Long, Long>();
			for (IField f:defFt.getFields()) {
				if (!(f instanceof FTF_FILETYPEREF))
					continue;
				IFiletype.ITable t = defFt.getFieldTable(f);
				Object[] oc = gen.queryTableFields(fileId, t.getName(), f.getName());
				if (null != oc)
					refFieldValues_.put(f.getId(), (Long)oc[0]);
			}
		}
		return refFieldValues_;
	}
	
	public AccessCalc(long fileId) {
		this.fileId = fileId;
		 
		// 1. get secretLevel
		secretLevel = Helper.getTCItem(fileId, IActualFileSecretLevel.class).getValue();
		
		// 2. get default filetype
		defFt = meta.getFiletypeByFileId(fileId);
		
		insOp = new Operation();
		
		// 3. get node
	    fileNode = SrvApiAlgs.getITreeCache().getNode(fileId);
				
	}

	@Override
	public EAccessError mayDo(Long filetypeId, Long fieldId,
			long principalId, Consts.AccessType at_) {

		// 1. get principal access level
		int accessLevel = Helper.getTCItem(fileId, IActualUserAccessLevel.class).getValue(principalId);
		
		// The admin test comes before the secret-level test, so system users and admins are
		// allowed whatever the file's secret level.
		if (SrvApiAlgs.isUserSystemOrAdmins(fileId, principalId))
			return null;
		
		if (secretLevel > accessLevel)
			return new EFiles.ELowUserSecretLevel();

		Consts.AccessType actualAccessType = at_;
		// 2. get filetype
		long actualFtId;
		IFiletype actualFt;
		if (null == filetypeId) {
			actualFtId = defFt.getId();
			actualFt = defFt;
		}
		else {
			actualFt = meta.getFiletype(filetypeId.longValue());
			actualFtId = actualFt.getId();
		}
		
		// 3. check if may do with file
		if (null != fieldId) {
			// A field check first requires the same access type on the whole file, and any
			// file-level error is returned unchanged.
			EAccessError fileAccess = mayDo(filetypeId, null, principalId, actualAccessType);
			if (null != fileAccess)
				return fileAccess;
		}
		
		// 4. don't check INSERT for fields only.
		if ((null != fieldId) && Consts.AccessType.INSERT.equals(actualAccessType)) {
			// INSERT on a field is granted outright when UPDATE on that field is allowed;
			// otherwise evaluation carries on with INSERT itself.
			EAccessError fieldAccess = mayDo(filetypeId, fieldId, principalId, Consts.AccessType.UPDATE);
			if (null == fieldAccess)
				return null;
		}

		// 5. check if can setFiletype
		if ((null != fieldId) && Consts.AccessType.UPDATE.equals(actualAccessType)) {
			// When the field names a filetype access type that takes the place of field UPDATE,
			// the result depends only on that file-level check, and a refusal is reported as a
			// field error.
			Consts.AccessType eq = actualFt.getField(fieldId.longValue()).getFiletypeSetAccessEquivalent();
			if (null != eq) {
				EAccessError fileAccess = mayDo(Long.valueOf(actualFtId), null, principalId, eq);
				if (null != fileAccess)
					return new Err.ENoFieldAccess(fileId, actualFt, fieldId, actualAccessType);
				else
					return null;
			}
		}
		
		// Implicit identities are gathered only for the default filetype or for INSERT.
		boolean useRefFields = (null == filetypeId) || Consts.AccessType.INSERT.equals(actualAccessType);
		
		Set<Long> principalIds = new HashSet<Long>();
		principalIds.add(principalId);
		
		// 5. get implicite access identities
		if (useRefFields) {
				// For INSERT the creator field id joins the set; otherwise each reference field
				// whose stored value equals the principal joins it, e.g. principal 42 with map
				// {7=42, 9=13} gives the set {42, 7}.
				if (Consts.AccessType.INSERT.equals(actualAccessType))
					principalIds.add(defFt.getField(FTFile.f_creator).getId());
				else {
					for(Long f: refFieldValues().keySet()) {
						Object v = refFieldValues().get(f);
						if (TFUtils.equals(Long.valueOf(principalId), v)) {
							principalIds.add(f);
						}
					}
				}
		}
		
		// Rights are looked up on the field when one is given, otherwise on the resolved filetype.
		long resourceId = (null != fieldId)?fieldId.longValue():actualFtId;

		// 6. check access
		for(Long curPrincipalId:principalIds) {
			// Any id in the set whose direct rights are ALLOWED, or for INSERT one that
			// canBeInserted accepts, grants access; the key also carries the everyone group.
			DirectAccessRightsFactory.Key key = new DirectAccessRightsFactory.Key(curPrincipalId, resourceId, SrvApiConsts.ReservedKeys.GRP_EVERYONE.getKey(), actualAccessType);
			IDirectAccessRights da = (IDirectAccessRights) fileNode.getNodeItem(IDirectAccessRights.class, key).getInterface();
			boolean temp = IDirectAccessRights.Access.ALLOWED.equals(da.getAccess());
			if (!temp && Consts.AccessType.INSERT.equals(actualAccessType))
				temp = AccessResolvers.canBeInserted(fileId, actualFt, curPrincipalId, insOp);
			if (temp)
				return null;
		}
		
		if (fieldId == null)
			return new Err.ENoFileAccess(fileId, actualFt, actualAccessType);
		else
			return new Err.ENoFieldAccess(fileId, actualFt, fieldId, actualAccessType);
	}

	@Override
	public EAccessError mayDo(long principalId, Consts.AccessType at) {
		// Whole-file check against the default filetype.
		return mayDo(null, null, principalId, at);
	}


}
