/*
 * Upgrade step that widens access rules, adds data sources and filetypes, and changes group
 * memberships, all in one pass of run(). Each step calls the static helpers PrepareRoot, DPPHelper
 * and Helper, or the IFileApi interfaces fetched from ApiStack. Later steps find ids by class, key
 * or column values, so the calls must stay in the written order. The bare blocks keep the names
 * ftId and tabId local to each filetype's setup, so the names can be reused.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.BLOBHistory;
import com.beldevex.server.plugins.kernel.cd.BLOBHistoryValue;
import com.beldevex.server.plugins.kernel.cd.RecentlyChangedDocsByUser;
import com.beldevex.server.plugins.kernel.cd.UserConnections;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTPasswordRecoveryConfirmation;
import com.beldevex.server.plugins.kernel.files.FTPasswordRecoveryRequest;
import com.beldevex.server.plugins.kernel.files.FTScriptRunner;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiStack;

/**
 * Named data preparation procedure. The constructor passes the fully qualified class name to the
 * superclass, so moving or renaming the class changes that name.
 */
public class Upgrade_002_00 extends DataPreparationProcedure {
	public Upgrade_002_00() {
		super(Upgrade_002_00.class.getName());
	}

	@Override
	public void run() throws Exception {
		// Runs first, ahead of every filetype lookup made through meta and Helper in this method.
		PrepareRoot.unloadFiletypeHeaders();
		
		IFileApi.IMeta meta = (IFileApi.IMeta)ApiStack.getInterface(IFileApi.IMeta.class);
		
		IFiletype ft = meta.getFiletype(UserConnections.class);
		
		//allow project managers to see user connections
		DPPHelper.addAccess(ft.getId(), AccessType.READ, Groups.ProjectManagers.id); 
		// Each field of UserConnections gets READ for Everyone, while the filetype-level entry
		// above names only ProjectManagers.
		for (IField field: ft.getFields()){
			DPPHelper.addAccess(field.getId(), AccessType.READ, Groups.Everyone.id);
		}
		
		// BLOBHistory data source for Everyone. The empty FieldDef array adds no extra columns,
		// and version, creation time and creator are the exposed fields. The fourth argument is
		// null here, where RecentlyChangedDocsByUser later passes Groups.Everyone.
		DPPHelper.createCustomDS(BLOBHistory.class, Groups.Everyone, BLOBHistory.Table.class, null, new TableDef.FieldDef[0],
				new IField[]{BLOBHistory.f_ver,BLOBHistory.f_created,BLOBHistory.f_creator});
		
		// The field is built here instead of passing f_data so that it can be marked write-denied;
		// only its name is copied from f_data.
		Filetype.Field.InternalBLOB dataField = new Filetype.Field.InternalBLOB();
		dataField.setName(BLOBHistoryValue.f_data.getName());
		dataField.setIsWriteDenied(true);
		// Unlike the BLOBHistory call, null is passed for the column definitions instead of an
		// empty array.
		DPPHelper.createCustomDS(BLOBHistoryValue.class, Groups.Everyone, BLOBHistoryValue.Table.class, null, 
				null,
				new IField[]{dataField});
		
		// Adds a membership that links DocumentationWriters and Analysts, stored under
		// SYSTEM_DATA.
		PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.DocumentationWriters.id, Groups.Analysts.id);
		
		// gen is needed for both the lookup and the deactivation below. The membership file is
		// found by its group_id and member_id values and is then deactivated, not deleted.
		IFileApi.IGeneral gen = (IFileApi.IGeneral)ApiStack.getInterface(IFileApi.IGeneral.class);
		//remove analysts from folder creators
		DPPHelper.deactivateFile(gen, 
				Helper.getFileId(gen, ReservedKeys.SYSTEM_DATA.getKey(), FTGroupMembership.class, TGroupMembership.group_id, Groups.FolderCreators.id, 
				TGroupMembership.member_id, Groups.Analysts.id));
		
		{
			// Password recovery request filetype, created as an inner type under FILETYPE_ROOT.
			// Everyone gets INSERT and SET_ND here and no other access type.
			Long ftId = PrepareRoot.createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey(), FTPasswordRecoveryRequest.class.getName(), 
					ReservedKeys.FILETYPE_ROOT.getKey(), ExtensionMode.INNER_TYPE, 0);
			DPPHelper.addAccess(ftId,  Consts.AccessType.INSERT, Groups.Everyone.id);
			DPPHelper.addAccess(ftId,  Consts.AccessType.SET_ND, Groups.Everyone.id);
			// The table definition file is named after the TPasswordRecoveryRequest class. Its id
			// receives the password and salt fields after the insert trigger is attached.
			Long tabId = Helper.createFile(ftId, FTFiletype.FTTableDef.class,  new NamedVar(TFile.name.getName(), FTPasswordRecoveryRequest.TPasswordRecoveryRequest.class.getName()));
			PrepareRoot.addTrigger(ftId,  new FTPasswordRecoveryRequest.OnInsertTrigger());
			PrepareRoot.addField(tabId, FTPasswordRecoveryRequest.f_password, ReservedKeys.ROOT.getKey(), null, null);
			PrepareRoot.addField(tabId, FTPasswordRecoveryRequest.f_salt, ReservedKeys.ROOT.getKey(), null, null);
		}
		
		{
			// The confirmation filetype gets a trigger and the same two Everyone entries, but no
			// table or fields, unlike the request filetype.
			Long ftId = PrepareRoot.createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey(),FTPasswordRecoveryConfirmation.class.getName(), 
					ReservedKeys.FILETYPE_ROOT.getKey(), ExtensionMode.INNER_TYPE, 0);
			PrepareRoot.addTrigger(ftId,  new FTPasswordRecoveryConfirmation.OnInsertTrigger());
			
			DPPHelper.addAccess(ftId,  Consts.AccessType.INSERT, Groups.Everyone.id);
			DPPHelper.addAccess(ftId,  Consts.AccessType.SET_ND, Groups.Everyone.id);
		}
		
		{ //adding script runner filetype
			// Passes null for parent and extension mode, unlike the two inner types above. No
			// access entries are added for this filetype here.
			Long ftId = PrepareRoot.createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey(), FTScriptRunner.class.getName(), 
					null, null, 0);
			Long tabId = Helper.createFile(ftId, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), FTScriptRunner.TScriptRunner.class.getName()));
			Filetype.Field.InternalBLOB blobField = new Filetype.Field.InternalBLOB();
			blobField.setName(FTScriptRunner.script.getName());
			// The script field must have a value. The result field is a binary BLOB and is left
			// optional.
			blobField.setMustHaveValue(true);
			PrepareRoot.addField(tabId, blobField);
			Filetype.Field.BinaryInternalBLOB binField = new Filetype.Field.BinaryInternalBLOB();
			binField.setName(FTScriptRunner.scriptResult.getName());
			PrepareRoot.addField(tabId, binField);
			PrepareRoot.addTrigger(ftId,  new FTScriptRunner.ScriptTrigger());
		}
		
		// Data source for Users with Everyone as the fourth argument, exposing filetype, parent
		// id, modified time and id.
		DPPHelper.createCustomDS(RecentlyChangedDocsByUser.class, 
				Groups.Users, RecentlyChangedDocsByUser.Table.class, Groups.Everyone, new TableDef.FieldDef[0], 
				new IField[]{RecentlyChangedDocsByUser.f_filetype,RecentlyChangedDocsByUser.f_parent_id
				,RecentlyChangedDocsByUser.f_modified,RecentlyChangedDocsByUser.f_id});
		
		DPPHelper.addFlag(gen, Helper.getFiletypeId(FTGroupMembership.class), 16384L);
		
		// Reactivates the MIB group file before its inactive access entry is reactivated below.
		gen.updateFile(Groups.MIB.id, TFile.is_active, 1);
		
		//reactivate MIB update access to the secret level field
		Long fieldId = Helper.getFileId(gen, 
				ReservedKeys.ROOT.getKey(), FTIACL.class, 
				TFile.is_active, 0, 
				TIACL.resource_id, Helper.getFieldId(FTFile.class,  TFile.secret_level.getName()),
				TIACL.principal_id, Groups.MIB.id, TIACL.access_type, AccessType.UPDATE.ordinal());
		// The lookup matches only an entry with is_active 0: resource is the FTFile secret_level
		// field, principal is MIB, and access type is UPDATE by ordinal. The existing entry is
		// therefore switched back on rather than a new one being created.
		gen.updateFile(fieldId, TFile.is_active, 1);
					
		// Links MIB and ProjectManagers in a membership under SYSTEM_DATA.
		PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.MIB.id, Groups.ProjectManagers.id);
		
		{   // only Project Managers could edit users and group membership
			// Five access types on the FTUserMembership filetype go to ProjectManagers, and the
			// AdministratorsGroupRestrictor trigger is attached to the same filetype id.
			Long fileId = Helper.getFiletypeId(FTUserMembership.class);
			DPPHelper.addAccess(fileId,  AccessType.INSERT, Groups.ProjectManagers.id);
			DPPHelper.addAccess(fileId,  AccessType.UPDATE, Groups.ProjectManagers.id);
			DPPHelper.addAccess(fileId,  AccessType.REDO_TREE, Groups.ProjectManagers.id);
			DPPHelper.addAccess(fileId,  AccessType.SET_ND, Groups.ProjectManagers.id);
			DPPHelper.addAccess(fileId,  AccessType.SET_ORDNO, Groups.ProjectManagers.id);
			
			PrepareRoot.addTrigger(fileId, new FTUserMembership.AdministratorsGroupRestrictor());
			
			// fileId is reused for field ids. UPDATE on the group_id and member_id fields is
			// granted separately from UPDATE on the filetype.
			fileId = Helper.getFieldId(FTUserMembership.class, TUserMembership.group_id.getName());
			DPPHelper.addAccess(fileId,  AccessType.UPDATE, Groups.ProjectManagers.id);

			fileId = Helper.getFieldId(FTUserMembership.class, TUserMembership.member_id.getName());
			DPPHelper.addAccess(fileId,  AccessType.UPDATE, Groups.ProjectManagers.id);
		}		

	}

}
