/*
 * Static helpers for data-preparation procedures that create filetypes, table definitions, fields,
 * groups and access-control entries in the kernel file system. createCustomDS builds a filetype,
 * its table-definition file and that table's fields in one pass. The createIACL family turns a
 * Group, or a SetOfGroup holding several ids, into ALLOW entries under a parent. The flag methods
 * read a filetype's flags bit set, rewrite it and store it again. Most of the work is delegated to
 * PrepareRoot, Helper and interfaces fetched from ApiStack.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.IIdDef;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.server.srvapi.filesystem.fields.IFileTypeRef;
import com.beldevex.server.srvapi.filesystem.fields.ISystemDatetime;
import com.beldevex.utils.ApiStack;
import com.beldevex.utils.IName;

public class DPPHelper {
	/**
	 * All 64 bits are set, so REVERSE ^ x equals the bitwise complement of x; replaceFlag uses
	 * this to build a mask that clears oldFlag.
	 */
	static final long REVERSE = -1L;

	/**
	 * Creates a filetype under nodeId, then a table-definition file under it named after tabCls,
	 * then adds fields to that table. Each FieldDef becomes a write-denied Simple field, and each
	 * IField is added as given. Both kinds get an iACL under ROOT that grants read to
	 * fieldReadAccGroup and names no update group. A null array is skipped, so either list may be
	 * omitted.
	 */
	public static void createCustomDS(long nodeId,Class ftCls, SrvApiConsts.Group readAccGroup, Class tabCls, SrvApiConsts.Group fieldReadAccGroup, TableDef.FieldDef[] fDefs, IField[] fields) {
		long id = PrepareRoot.createFiletype(nodeId, ftCls, readAccGroup, null, null, null, null, null, 7424L);
		long tabId = Helper.createFile(id , FTFiletype.FTTableDef.class, 
				new NamedVar[]{new NamedVar(TFile.name.getName(), tabCls.getName())});
		
		if(null != fDefs) for(TableDef.FieldDef def : fDefs) {
			Filetype.Field.Simple f = new Filetype.Field.Simple();
			f.setFieldDef(def);
			f.setIsWriteDenied(true);
			PrepareRoot.addField(tabId, f, SrvApiConsts.ReservedKeys.ROOT.getKey(), fieldReadAccGroup, null);
		}
		
		if(fields != null) for(IField f : fields){
			PrepareRoot.addField(tabId, f, SrvApiConsts.ReservedKeys.ROOT.getKey(), fieldReadAccGroup, null);
		}
	}

	/**
	 * Same as the overload above, with the SYSTEM_DATA reserved key as the parent node.
	 */
	public static void createCustomDS(Class ftCls, SrvApiConsts.Group readAccGroup, Class tabCls, SrvApiConsts.Group fieldReadAccGroup, TableDef.FieldDef[] fDefs, IField[] fields) {
		createCustomDS(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), ftCls, readAccGroup, tabCls, fieldReadAccGroup, fDefs, fields);
	}

	/**
	 * Wraps each def as an optional, write-denied filetype-reference field that carries only the
	 * name; no target filetype id is set. An empty argument list gives an empty array.
	 */
	static IField[] refFields(TableDef.FieldDef... defs) {
		IField[] res = new IField[defs.length];
		for(int i = 0; i < defs.length; ++i) res[i] = cdFileTypeRefField(defs[i]);
		return res;
	}
	
	/**
	 * Only the name is copied from fdef; the field def itself is not attached. The field is
	 * write-denied.
	 */
	static ISystemDatetime cdDatetimeField(TableDef.FieldDef fdef){
		Filetype.Field.SystemDatetime res =  new Filetype.Field.SystemDatetime();
		res.setIsWriteDenied(true);
		res.setName(fdef.getName());
		return res;
	}

	static IFileTypeRef cdFileTypeRefField(TableDef.FieldDef fdef) {
		Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef();
		field.setName(fdef.getName());
		field.setMustHaveValue(false);
		field.setIsWriteDenied(true);
		return field;
	}

	/**
	 * Like the one-argument form, but it also sets the referenced filetype id to refId.
	 */
	@Deprecated
	static IFileTypeRef cdFileTypeRefField(IName fdef, long refId) {
		Filetype.Field.FileTypeRef field = new Filetype.Field.FileTypeRef();
		field.setName(fdef.getName());		
		field.setMustHaveValue(false);
		field.setIsWriteDenied(true);
		field.setFileTypeId(refId);
		return field;
	}
	
	/**
	 * Builds an optional Simple field from fDef and adds it to table tabId, placing its access
	 * entries under iaclId with the given read and update groups.
	 */
	public static void addField(long tabId, TableDef.FieldDef fDef, long iaclId, SrvApiConsts.Group read, SrvApiConsts.Group update){
		Filetype.Field.Simple field = new Filetype.Field.Simple();
		field.setFieldDef(fDef);
		field.setName(fDef.getName());
		field.setMustHaveValue(false);
		field.setFieldDef(fDef);
		PrepareRoot.addField(tabId, field, iaclId, read, update);
	}
	/**
	 * Fetches the access-control interface from ApiStack on each call and revokes accType on
	 * resourceId for principalId, passing the ROOT reserved key as the first argument.
	 */
	public static void revokeAccess(long resourceId, Consts.AccessType accType, long principalId) {
		IFileApi.IAccessControl ac = (IFileApi.IAccessControl)ApiStack.getInterface(IFileApi.IAccessControl.class);
		ac.revokeAccess(SrvApiConsts.ReservedKeys.ROOT.getKey(), principalId, resourceId, accType);
	}

	/**
	 * Counterpart of revokeAccess: it writes an ALLOW entry under ROOT through Helper rather than
	 * going through IAccessControl.
	 */
	public static void addAccess(long resourceId, Consts.AccessType accType, long principalId) {
		Helper.createIACL(SrvApiConsts.ReservedKeys.ROOT.getKey(), resourceId, accType, principalId, Consts.GrantType.ALLOW);
	}
	

	/**
	 * A null id is a no-op. Otherwise the file is marked inactive by setting is_active to 0; it is
	 * not deleted.
	 */
	public static void deactivateFile(IFileApi.IGeneral gen, Long fileId) {
		if(null == fileId) return;
		gen.updateFile(fileId, TFile.is_active, 0);
	}

	/**
	 * With oldFlag 0 the clearing mask is all ones, so this just ORs flag into the existing bits.
	 */
	public static void addFlag(IFileApi.IGeneral gen, long ftId, long flag) {
		changeFlag(gen, ftId, 0, flag);
	}
	
	/**
	 * Read-modify-write of the filetype's flags: the current value is read, passed through
	 * replaceFlag and written back in a separate call. The value is unboxed from Long, so a null
	 * flags value throws NullPointerException.
	 */
	public static void changeFlag(IFileApi.IGeneral gen, long ftId, long oldFlag, long newFlag) {
		long flags = (Long)gen.getFileFields(ftId, TFiletype.flags)[0];
		flags = replaceFlag(flags, oldFlag, newFlag);
		gen.updateFile(ftId, TFiletype.flags, flags);
	}

	/**
	 * Clears the bits of oldFlag, then sets those of newFlag. Example: flags 1011b, oldFlag 0010b
	 * and newFlag 0100b give 1011b & ...1101b = 1001b, then 1001b | 0100b = 1101b.
	 */
	public static long replaceFlag(long flags, long oldFlag, long newFlag) {
		return (flags & (REVERSE ^ oldFlag)) | newFlag;
	}
	
	/**
	 * A Group that carries several group ids. Its own id is 0 and its name is null, and createIACL
	 * expands it into one entry per id in groups.
	 */
	public static class SetOfGroup extends SrvApiConsts.Group {
		public long[] groups;

		public SetOfGroup(long...groups) {
			super(0, null);
			this.groups = groups;
		}
	}
	/**
	 * Creates one ALLOW entry per access type under parentId for resource id. A group passed as
	 * null is skipped, so callers grant only the rights they name.
	 */
	public static void setFiletypePermission(long parentId, long id, 
			SrvApiConsts.Group read, SrvApiConsts.Group insert, SrvApiConsts.Group update, SrvApiConsts.Group delete, SrvApiConsts.Group setND, SrvApiConsts.Group setOrdno, SrvApiConsts.Group redoTree) {
		createIACL(parentId, id, Consts.AccessType.READ, read);
		createIACL(parentId, id, Consts.AccessType.INSERT, insert);
		createIACL(parentId, id, Consts.AccessType.UPDATE, update);
		createIACL(parentId, id, Consts.AccessType.REDO_TREE, delete);
		createIACL(parentId, id, Consts.AccessType.SET_ND, setND);
		createIACL(parentId, id, Consts.AccessType.SET_ORDNO, setOrdno);
		createIACL(parentId, id, Consts.AccessType.REDO_TREE, redoTree);
	}

	/**
	 * A null group does nothing. A SetOfGroup yields one ALLOW entry per id, or none if its array
	 * is empty. Any other Group yields a single entry for group.id.
	 */
	public static void createIACL(long parentId, long rsId, Consts.AccessType acc, SrvApiConsts.Group group) {
		if(null != group) {
			if(group instanceof SetOfGroup) {
				SetOfGroup groupSet = (SetOfGroup)group;
				for(long groupId : groupSet.groups)
					Helper.createIACL(parentId, rsId, acc, groupId, Consts.GrantType.ALLOW);
			} else
				Helper.createIACL(parentId, rsId, acc, group.id, Consts.GrantType.ALLOW);
		}
	}


	public static void createRootIACL(long rsId, Consts.AccessType acc, SrvApiConsts.Group group) {
		createIACL(SrvApiConsts.ReservedKeys.ROOT.getKey(), rsId, acc, group);
	}

	/**
	 * Resolves the filetype id from its class and grants group the modifier rights of
	 * createModifierIACLs under ROOT.
	 */
	public static void createFiletypeModifierPermission(Class ftCls, SrvApiConsts.Group group) {
		createModifierIACLs(Helper.getFiletypeId(ftCls), group);
		
	}

	/**
	 * Creates newGroup under SYSTEM_DATA, then links group.id and the new id through a membership.
	 * The arguments are in the same order Upgrade_000_05 uses to add ProjectManagers to other
	 * groups. Returns the new group's id.
	 */
	public static long createGroup(SrvApiConsts.Group newGroup, SrvApiConsts.Group group) {
		long id = PrepareRoot.createGroup(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), newGroup);
		PrepareRoot.createGroupMembership(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), group.id, id);
		return id;
	}

	/**
	 * Grants insert, update, set-ND, set-ordno and redo-tree under ROOT. Read is not among them,
	 * so it must be granted separately.
	 */
	public static void createModifierIACLs(long rsId, SrvApiConsts.Group grp) {
		createRootIACL(rsId, Consts.AccessType.INSERT, grp);
		createRootIACL(rsId, Consts.AccessType.UPDATE, grp);
		createRootIACL(rsId, Consts.AccessType.SET_ND, grp);
		createRootIACL(rsId, Consts.AccessType.SET_ORDNO, grp);
		createRootIACL(rsId, Consts.AccessType.REDO_TREE, grp);
	}

	
	/**
	 * When the id type reported by IIdDef is anything other than LONG, a SimpleIdField is used;
	 * otherwise a plain Simple field is used. Either way the field gets fDef, its name and the
	 * three flags for must-have-value, write-denied and read-denied.
	 */
	public static Filetype.Field.Simple createSimpleIdField(TableDef.FieldDef fDef, boolean bMHV, boolean bWD, boolean bRD) {
		Filetype.Field.Simple f;
		if (!((IIdDef)ApiStack.getInterface(IIdDef.class)).getFieldDef().getType().equals(TableDef.FieldDef.ColumnType.LONG))
			f = new Filetype.Field.SimpleIdField();
		else 
			f = new Filetype.Field.Simple();
		f.setFieldDef(fDef);
		f.setName(fDef.getName());
		f.setMustHaveValue(bMHV);
		f.setIsWriteDenied(bWD);
		f.setIsReadDenied(bRD);
		return f;
	}

}
