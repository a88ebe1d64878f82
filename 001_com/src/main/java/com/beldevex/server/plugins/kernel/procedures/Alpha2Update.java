/*
 * Data-preparation procedure whose run() changes filetype definitions and seeds records through
 * the kernel file API. It rewrites filetype flag words, defines new filetypes with their tables,
 * fields, triggers and access entries, and creates groups and group memberships. It also builds
 * read-only custom data-source filetypes and seeds the public section, its default locale and the
 * service tree. The steps must run in this order because later ones look up ids, groups and fields
 * that earlier ones create. The private helpers wrap repeated patterns: the createCustomDS
 * overloads, the read-modify-write of flags in changeFlag through replaceFlag, and the trigger
 * lookup in getTrigger.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.cd.AvailableLocalizations;
import com.beldevex.server.plugins.kernel.cd.AvailablePublicSectionLocales;
import com.beldevex.server.plugins.kernel.cd.ConfirmRegistration;
import com.beldevex.server.plugins.kernel.cd.FileSection;
import com.beldevex.server.plugins.kernel.cd.GroupMembership;
import com.beldevex.server.plugins.kernel.cd.LastVisitTime;
import com.beldevex.server.plugins.kernel.cd.LocalizedPackage;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.plugins.kernel.cd.SystemStringInfo;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.cd.UserMembership;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.files.FTWorkflowDef;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FIELD;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.services.AutoRegistration;
import com.beldevex.server.plugins.kernel.services.Mailer;
import com.beldevex.server.plugins.kernel.services.RootService;
import com.beldevex.server.plugins.kernel.services.ServiceManager;
import com.beldevex.server.plugins.kernel.tables.TAttachment;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileData;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.soap.CollectionViewRequest;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class Alpha2Update extends DataPreparationProcedure{
	/**
	 * All 64 bits are set, so XOR with a mask gives the mask's bitwise complement, which
	 * replaceFlag uses to clear bits.
	 */
	final static long REVERSE = -1;

	public Alpha2Update(String hint) {
		super(hint);
	}

	@Override
	public void run() throws Exception {
    	// These calls overwrite the whole flags word rather than merging bits. 96 is 64|32, and
    	// 5120 is 4096|1024.
    	setFiletypeFlags(FTIssue.class, 96L);
    	setFiletypeFlags(FTRequirement.class, 96L);
    	setFiletypeFlags(FTMilestone.class, 32L);
    	setFiletypeFlags(FTProject.class, 32L);
    	setFiletypeFlags(FTProjectRoot.class, 5120L);
    	
    	// Creates the public-section filetype as an inner type extending the root filetype and
    	// keeps its id, because the next call needs it as the extendee.
    	long id=PrepareRoot.createFiletype(
    			null, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTRoot.FTPublicSection.class.getName(), 
    			ReservedKeys.FILETYPE_ROOT.getKey(), IFiletype.ExtensionMode.INNER_TYPE, 5120L);
    	
    	// The locale filetype extends the public-section filetype just created, so it must come
    	// after it; id now holds the locale filetype.
    	id=PrepareRoot.createFiletype(
    			null, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTRoot.FTPublicSection.FTPublicLocale.class.getName(), 
    			id, IFiletype.ExtensionMode.INNER_TYPE, 0L);
    	
    	// Grants READ on the locale filetype to ProjectReaders under ROOT.
    	Helper.createIACL(ReservedKeys.ROOT.getKey(), id, Consts.AccessType.READ, 
    		Groups.ProjectReaders.id, Consts.GrantType.ALLOW);
    	
    	long tabId;
    	// The table definition is named after the TPublicLocale class and carries f_def_locale. It
    	// has to exist before the default-locale file below sets defLocale.
    	tabId=Helper.createFile(id, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), FTRoot.FTPublicSection.FTPublicLocale.TPublicLocale.class.getName()));
    	FTF_INT f=FTRoot.FTPublicSection.FTPublicLocale.f_def_locale;
    	Helper.createField(tabId, f);

		// Enterprise section filetype, made with the same parent, mode and flags (5120) as the
		// public section.
		id= PrepareRoot.createFiletype(null, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTRoot.FTEnterpriseSection.class.getName(), ReservedKeys.FILETYPE_ROOT.getKey(), 
			IFiletype.ExtensionMode.INNER_TYPE, 5120L);

		// Service filetype with no extendee and no extension mode; 5124 is 4096|1024|4. Its table
		// gets the auto-start and running-status fields.
		long ftId= PrepareRoot.createFiletype(null, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTService.class.getName(), null, null, 
				5124L);
		tabId=Helper.createFile(ftId, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), FTService.TService.class.getName()));
		FTF_SMALLINT f1=FTService.f_auto_start;
		Helper.createField(tabId, f1);
		FTF_SMALLINT f2=FTService.f_running_status;
		Helper.createField(tabId, f2);
		
		// Drops loaded filetype headers once the new filetypes and tables are defined, before
		// files of those types are created below.
		PrepareRoot.unloadFiletypeHeaders();
		
    	// Creates the public-section file under ROOT with the reserved PUBLIC_SECTION id; the
    	// returned id becomes the parent of the default locale.
    	id = Helper.createFile(ReservedKeys.ROOT.getKey(), FTRoot.FTPublicSection.class, 
			new NamedVar(TFile.id.getName(), ReservedKeys.PUBLIC_SECTION.getKey()), 
			new NamedVar(TFile.name.getName(), "Public Section")
		);

    	// Seeds one locale with key "en" and defLocale set to 1.
    	Helper.createFile(id, FTRoot.FTPublicSection.FTPublicLocale.class, 
    			new NamedVar(TFile.name.getName(), "Default locale"),
    			new NamedVar(TFileKey.key.getName(), "en"), 
    			new NamedVar(FTRoot.FTPublicSection.FTPublicLocale.defLocale.getName(), 1)
			);

		// Membership is scoped to the public-section file just created, linking ProjectReaders
		// with Everyone there.
		PrepareRoot.createGroupMembership(id, Groups.ProjectReaders.id, Groups.Everyone.id);

		PrepareRoot.createGroupMembership(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), 
			Groups.GenericFieldReaders.id, Groups.Everyone.id
		);
		
		// Adds a second table, TFileData, to the FTFile filetype, holding an optional internal
		// BLOB field named after TFiletype.data.
		IFiletype ft = Helper.getFiletype(FTFile.class);
		tabId=Helper.createFile(ft.getId(), FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), TFileData.class.getName()) );
		Filetype.Field.InternalBLOB f3 = new Filetype.Field.InternalBLOB();
        f3.setName(TFiletype.data.getName());
        f3.setMustHaveValue(false);
        Helper.createField(tabId, f3);
		// Finds the table that already holds the workflow field, so close_datetime lands beside it
		// as a write-denied system datetime readable via WorkflowReaders.
		tabId=ft.getFieldTable(ft.getField(TFileWorkflow.workflow.getName())).getId();
		Filetype.Field.SystemDatetime f4 = new Filetype.Field.SystemDatetime();
        f4.setName(TFileWorkflow.close_datetime.getName());
        f4.setIsWriteDenied(true);
        PrepareRoot.addField(tabId, f4, SrvApiConsts.ReservedKeys.ROOT.getKey(), 
        		SrvApiConsts.Groups.WorkflowReaders, null);
        
        PrepareRoot.addTrigger(ft.getId(), new FTFile.BeforeFlushTrigger());
		
        // Grants SET_ND on the topic filetype to ForumParticipants.
        Helper.createIACL(ReservedKeys.ROOT.getKey(), Helper.getFiletypeId(FTTopic.class), Consts.AccessType.SET_ND, 
        		Groups.ForumParticipants.id, Consts.GrantType.ALLOW);
		
        ft = Helper.getFiletype(FTProjectRoot.class);
        // Only BEFORE_INSERT triggers of exactly this class are searched. When none is found the
        // block is skipped, so a rerun or an absent trigger changes nothing.
        IFiletype.ITrigger trigger = getTrigger(ft, FTProjectRoot.BeforeInserUpdateTrigger.class);
        if( null != trigger) {
        	ApiAlgs.getLog(this).trace(String.format("Deactivate trigger \"%s\" id: %d", trigger.getName(), trigger.getId()));
        	// The trigger record stays but its is_active field is set to 0.
        	Helper.updateFileField(ReservedKeys.FILETYPE_PROJECT_ROOT.getKey(), 
        		trigger.getId(), FTFiletype.FTTrigger.class, TFile.is_active, 0);
        }
        
        // These groups must exist before later steps grant to Groups.Users and add memberships for
        // Owners.
        PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), Groups.Users);
        PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), Groups.Assignees);
        PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), Groups.Creators);
        PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), Groups.Owners);
        PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), Groups.ResponsiblePersons);

        // Example: if the stored flags were 1, the result is (1 & ~1) | 7168 = 7168; any other
        // bits already set are kept.
        changeFlag(ReservedKeys.FILETYPE_SYSDATA.getKey(), 
        		1L, 
        		7168L
        );
        // Clears bit 2 and sets 7680 (4096|2048|1024|512). The same change is applied to the
        // every-file-type and root filetypes.
        changeFlag(ReservedKeys.FILETYPE_FILE.getKey(), 
        		2L, 
        		7680L
        );
        changeFlag(ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey(), 
        		2L, 
        		7680L
        );
        changeFlag(ReservedKeys.FILETYPE_ROOT.getKey(), 
        		2L, 
        		7680L
        );
        
        // Overload with no groups, so both filetype read access and field read access go to
        // Everyone.
        createCustomDS(LocalizedPackage.class, 
        		LocalizedPackage.Table.class, 
        		LocalizedPackage.f_key.getFieldDef(),
        		LocalizedPackage.f_value.getFieldDef()
        );
        
        createCustomDS(AvailablePublicSectionLocales.class, 
        		AvailablePublicSectionLocales.Table.class, 
        		AvailablePublicSectionLocales.f_id.getFieldDef(),
        		AvailablePublicSectionLocales.f_name.getFieldDef(),
        		AvailablePublicSectionLocales.f_fkey.getFieldDef(),
        		AvailablePublicSectionLocales.f_def_locale.getFieldDef(),
        		AvailablePublicSectionLocales.f_display_language.getFieldDef(),
        		AvailablePublicSectionLocales.f_display_country.getFieldDef(),
        		AvailablePublicSectionLocales.f_display_variant.getFieldDef()
        );
        
        createCustomDS(AvailableLocalizations.class,
        		AvailableLocalizations.Table.class,
        		AvailableLocalizations.f_display_language.getFieldDef(),
        		AvailableLocalizations.f_display_country.getFieldDef(),
        		AvailableLocalizations.f_display_variant.getFieldDef(),
        		AvailableLocalizations.f_language.getFieldDef(),
        		AvailableLocalizations.f_country.getFieldDef(),
        		AvailableLocalizations.f_variant.getFieldDef()
         );
        
        createCustomDS(FileSection.class, 
        		FileSection.Table.class,
        		FileSection.f_parent_id.getFieldDef(),
        		FileSection.f_filetype.getFieldDef(),
        		FileSection.f_section_to_show_in.getFieldDef(),
        		FileSection.f_is_active.getFieldDef()
        		);

        // Filetype readable by RegisteredUsers; the fields still get Everyone as field read group
        // through the four-argument overload.
        createCustomDS(ProgressiveList.class, 
        		Groups.RegisteredUsers, 
        		ProgressiveList.Table.class,
        		ProgressiveList.f_id.getFieldDef(),
        		ProgressiveList.f_parent_id.getFieldDef(),
        		ProgressiveList.f_name.getFieldDef()
        );

        // One field-definition array is shared by the group-membership and user-membership data
        // sources, so both get the same four columns.
        TableDef.FieldDef[] fDefs = new TableDef.FieldDef[]{
        		GroupMembership.f_id.getFieldDef(),
        		GroupMembership.f_parent_id.getFieldDef(),
        		GroupMembership.f_name.getFieldDef(),
        		GroupMembership.f_membership_id.getFieldDef()
        };
        
        // Passes null for both the filetype read group and the field read group, which selects the
        // five-argument overload directly.
        createCustomDS(GroupMembership.class, null,
        		GroupMembership.Table.class, null,
        		fDefs
        );

        createCustomDS(UserMembership.class, null,
        		UserMembership.Table.class, null,
        		fDefs
        );

        createCustomDS(UserList.class, 
        		Groups.RegisteredUsers,
        		UserList.Table.class,
        		UserList.f_id.getFieldDef(),
        		UserList.f_parent_id.getFieldDef(),
        		UserList.f_name.getFieldDef(),
        		UserList.f_email.getFieldDef()
        		);

        createCustomDS(Session.class, 
        		Groups.Everyone,
        		Session.Table.class,
        		Session.f_session.getFieldDef()
        		);

        // The cast makes the null a group argument, so the call resolves to the overload taking a
        // field read group rather than a field-definition varargs.
        createCustomDS(SystemStringInfo.class, null,
        		SystemStringInfo.Table.class, (SrvApiConsts.Group) null,
        		SystemStringInfo.f_info.getFieldDef()
        );

        createCustomDS(LastVisitTime.class, 
        		Groups.RegisteredUsers, 
        		LastVisitTime.Table.class,
        		LastVisitTime.f_last_visit_time.getFieldDef()
        		);
        
        createCustomDS(ConfirmRegistration.class, 
        		Groups.Everyone,
        		ConfirmRegistration.Table.class,
        		(SrvApiConsts.Group) null,
        		ConfirmRegistration.f_dummy.getFieldDef()
        		);
        
        // Collects ready-made field objects, including an ad hoc filetype reference named
        // "workflow_def_id" to FTWorkflowDef. These are added as given, without the write-denied
        // setting applied to the plain field definitions.
        ArrayList<IField> fields = new ArrayList<IField>();
        fields.addAll(Arrays.asList(
        	new FTF_FIELD[]{
        		MyTasks.f_type_id,
        		MyTasks.f_id,
        		MyTasks.f_owner,
        		MyTasks.f_creator,
        		MyTasks.f_modifier,
        		MyTasks.f_assignee_id,
        		MyTasks.f_follow_up_id,
        		new FTF_FILETYPEREF("workflow_def_id", FTWorkflowDef.class),
        		MyTasks.f_issue_subtype_id,
        		MyTasks.f_created,
        		MyTasks.f_modified,
        		MyTasks.f_start_datetime,
        		MyTasks.f_due_datetime,
        		MyTasks.f_close_datetime,
        		MyTasks.f_name,
        		MyTasks.f_ordno,
        		MyTasks.f_status,
        		MyTasks.f_severity,
        		MyTasks.f_path
        }));
        // Both the filetype and its fields are readable by Users. The four plain definitions
        // become write-denied simple fields, and the collected fields follow them.
        createCustomDS(MyTasks.class, 
        		Groups.Users, 
        		MyTasks.Table.class,
        		Groups.Users,
        		new TableDef.FieldDef[]{
        			MyTasks.f_activity_key,
        			MyTasks.f_activity_hint,
        			MyTasks.f_i_was_assignee,
        			MyTasks.f_i_was_responsible,
        		}, 
        		fields.toArray(new IField[fields.size()])
        		);

        // With oldFlag 0 the mask ~0 keeps every bit, so this only ORs in 8192.
        changeFlag(ReservedKeys.FILETYPE_USER.getKey(), 
        		0, 
        		8192L
        );
        
        Long ftUserMembership = Helper.getFiletypeId(FTUserMembership.class);
        // 49152 is 32768|16384; the boxed id is unboxed when passed to changeFlag.
        changeFlag(ftUserMembership, 
        		0, 
        		49152L
        );

        // AttachmentManagers is created and given its memberships before the attachment filetype's
        // permissions refer to it.
        PrepareRoot.createGroup(ReservedKeys.SYSTEM_DATA.getKey(), Groups.AttachmentManagers);
        PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.AttachmentManagers.id, Groups.Owners.id);
        PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.AttachmentManagers.id, Groups.WorkflowManagers.id);
        PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.AttachmentManagers.id, Groups.Analysts.id);
        PrepareRoot.createGroupMembership(ReservedKeys.SYSTEM_DATA.getKey(), Groups.AttachmentManagers.id, Groups.DocumentationWriters.id);

        // Attachment filetype extends the file filetype with a flags value of 0.
        long ftId1=PrepareRoot.createFiletype(null, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTAttachment.class.getName(), ReservedKeys.FILETYPE_FILE.getKey(), 
			IFiletype.ExtensionMode.INNER_TYPE, 0);
        // ProjectReaders fills the first group slot and AttachmentManagers the remaining five.
        PrepareRoot.setFiletypePermission(ReservedKeys.ROOT.getKey(), ftId1, Groups.ProjectReaders, 
        		Groups.AttachmentManagers, Groups.AttachmentManagers, 
        		Groups.AttachmentManagers, Groups.AttachmentManagers, Groups.AttachmentManagers);
		tabId=Helper.createFile(ftId1, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), TAttachment.class.getName()));
    	
		// Each attachment must carry data, stored as an external versioned BLOB.
		Filetype.Field.ExternalVersionedBLOB f5 = new Filetype.Field.ExternalVersionedBLOB();
    	f5.setName(TAttachment.attachment_data.getName());
    	f5.setMustHaveValue(true);
    	Helper.createField(tabId, f5);
    	
        IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
        IFileApi.IMeta meta = (IFileApi.IMeta) ApiStack.getApi().getIntfImplementor(IFileApi.IMeta.class);
        // createFile takes alternating field and value arguments. The Service Manager gets a
        // reserved id under ROOT and its key holds the implementing class name.
        long smID=gen.createFile(ReservedKeys.ROOT.getKey(), FTService.class, TFile.id, ReservedKeys.SRV_SERVICE_MANAGER.getKey(), 
        		TFile.name, "Service Manager", TFileKey.key, ServiceManager.class.getName());
        // Root Service sits under the Service Manager; Auto Registration and Mailer are its
        // children, and only Mailer gets a reserved id.
        long rsID=gen.createFile(smID, FTService.class, 
        		TFile.name, "Root Service", 
        		TFile.id, ReservedKeys.SRV_ROOT_SERVICE.getKey(), 
        		TFileKey.key,  RootService.class.getName());
        gen.createFile(rsID, FTService.class, 
        		TFile.name, "Auto Registration",
        		TFileKey.key, AutoRegistration.class.getName());
        gen.createFile(rsID, FTService.class, 
        		TFile.name, "Mailer",
        		TFile.id, ReservedKeys.SRV_MAILER.getKey(),
        		TFileKey.key, Mailer.class.getName());

        ft = Helper.getFiletype( FTProjectRoot.FTRegistrationRequest.class);
        // The new fields go into whichever table already holds userCreated. The fourth argument is
        // null and Everyone fills the last group slot.
        tabId=ft.getFieldTable(ft.getField( FTProjectRoot.FTRegistrationRequest.userCreated.getName())).getId();
		IField f6 = FTProjectRoot.FTRegistrationRequest.f_loc_language;
    	PrepareRoot.addField(tabId, f6, ReservedKeys.ROOT.getKey(), null, Groups.Everyone);
		f6 = FTProjectRoot.FTRegistrationRequest.f_loc_country;
    	PrepareRoot.addField(tabId, f6, ReservedKeys.ROOT.getKey(), null, Groups.Everyone);
		f6 = FTProjectRoot.FTRegistrationRequest.f_want_site_news;
    	PrepareRoot.addField(tabId, f6, ReservedKeys.ROOT.getKey(), null, Groups.Everyone);
    	
    	// Sets the registration-request filetype's extendee to the root filetype, then attaches
    	// the email checker and after-insert triggers.
    	gen.updateFile(ft.getId(), TFiletype.extendee_id, ReservedKeys.FILETYPE_ROOT.getKey());
    	PrepareRoot.addTrigger(ft.getId(), new FTUser.EmailChecker());
    	PrepareRoot.addTrigger(ft.getId(), new FTProjectRoot.FTRegistrationRequest.AfterInsertTrigger());
    	
    	gen.updateFile(ReservedKeys.ADMIN.getKey(), TUser.password, "");
    	gen.updateFile(ReservedKeys.GUEST.getKey(), TUser.password, "");

        // Move filetype with flags 6144 (4096|2048); Everyone gets INSERT on it.
        id=PrepareRoot.createFiletype(null, SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTMove.class.getName(), ReservedKeys.FILETYPE_ROOT.getKey(), 
    			IFiletype.ExtensionMode.INNER_TYPE, 6144L);
    	
    	Helper.createIACL(ReservedKeys.ROOT.getKey(), id, Consts.AccessType.INSERT, 
    		Groups.Everyone.id, Consts.GrantType.ALLOW);
    	
    	tabId=Helper.createFile(id, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), FTMove.TMove.class.getName()));
    	
    	// recordId and newParentId share the same helper arguments and access groups. oldParentId
    	// differs in the last flag and is added without groups.
    	Filetype.Field.Simple f7 = DPPHelper.createSimpleIdField(FTMove.recordId, true, false, false);
    	PrepareRoot.addField(tabId, f7, ReservedKeys.ROOT.getKey(), null, Groups.Everyone);
    	Filetype.Field.Simple f8 = DPPHelper.createSimpleIdField(FTMove.newParentId, true, false, false);
    	PrepareRoot.addField(tabId, f8, ReservedKeys.ROOT.getKey(), null, Groups.Everyone);
    	Filetype.Field.Simple f9 = DPPHelper.createSimpleIdField(FTMove.oldParentId, true, false, true);
    	PrepareRoot.addField(tabId, f9);

    	PrepareRoot.addTrigger(id, new FTMove.MoveTrigger());

    	// Every one of the six group slots is ProjectManagers; flags 49152.
    	ftId = PrepareRoot.createFiletype(ReservedKeys.SYSTEM_DATA.getKey(), 
        		FTUserToProject.class,
        		Groups.ProjectManagers,
        		Groups.ProjectManagers,
        		Groups.ProjectManagers,
        		Groups.ProjectManagers,
        		Groups.ProjectManagers,
        		Groups.ProjectManagers,
        		49152L
        		);
    	
    	tabId=Helper.createFile(ftId, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), FTUserToProject.TUserToProject.class.getName()));
    	
    	// Both references are mandatory: userId points at the user filetype and groupId at the
    	// group filetype.
    	Filetype.Field.FileTypeRef f10 = new Filetype.Field.FileTypeRef();
        f10.setName(FTUserToProject.userId.getName());
        f10.setFileTypeId(ReservedKeys.FILETYPE_USER.getKey());
        f10.setMustHaveValue(true);
        PrepareRoot.addField(tabId, f10);
        Filetype.Field.FileTypeRef f11 = new Filetype.Field.FileTypeRef();
        f11.setName(FTUserToProject.groupId.getName());
        f11.setFileTypeId(ReservedKeys.FILETYPE_GROUP.getKey());
        f11.setMustHaveValue(true);
        PrepareRoot.addField(tabId, f11);

        PrepareRoot.addTrigger(ftId, new FTUserToProject.AfterUpdateTrigger());
        
        ft = meta.getFiletype( FTUser.class);
        // The user table is looked up in the filetype's table map by the TUser class name.
        tabId=((IFiletype.ITable) ft.getTables().get(TUser.class.getName())).getId();
        Filetype.Field.Simple f12 = new Filetype.Field.Simple();
        f12.setFieldDef(TUser.want_site_news);
        f12.setMustHaveValue(true);
        f12.setDefaultValue(1);
        // Uses the owner field's id as a principal, so the new field is governed by the record's
        // owner. It is required and defaults to 1.
        SrvApiConsts.Group ownerFieldGroup = new SrvApiConsts.Group(Helper.getFieldId(FTUser.class, TFile.owner.getName()), null);
        PrepareRoot.addField(tabId, f12, ReservedKeys.ROOT.getKey(), null, ownerFieldGroup);
    	// Clears bit 4 and adds nothing; for example, flags 7 become 3.
    	changeFlag(ft.getId(), 
    			4L, 
    			0L
    	);
        PrepareRoot.addTrigger(ft.getId(), new FTUser.AfterInsertTrigger());
        // Unloads the user filetype after its field, flag and trigger changes.
        PrepareRoot.unloadFiletype(ft.getId());
		PrepareRoot.createGroupMembership(ReservedKeys.PROJECT_ROOT.getKey(), Groups.ProjectReaders.id, Groups.RegisteredUsers.id);

		ft = meta.getFiletype( FTFile.class);
		// The whole block runs only when the FTFile filetype has an activity_command field.
		IField activityCmdField = ft.queryField(TFileWorkflow.activity_command.getName());
		if(null != activityCmdField){
			long fieldId = activityCmdField.getId();
	        // Queries IACL records under ROOT whose resource is that field and whose principal is
	        // TeamMembers, returning only their ids.
	        CollectionViewRequest req = new CollectionViewRequest();
	        req.setParentId(ReservedKeys.ROOT.getKey());
	        req.setTarget(FTIACL.class.getName());
	        req.getColumns().add(TFile.id.getName());
	        req.getWhere().put(TIACL.resource_id.getName(), fieldId);
	        req.getWhere().put(TIACL.principal_id.getName(), Groups.TeamMembers.id);
	        // Takes the first matching entry's id and erases it, then grants UPDATE on the field
	        // to three principals instead.
	        long iaclId = (Long)gen.view(req).values().get(0);
			IFileApi.IErase eraser=(IFileApi.IErase)ApiStack.getInterface(IFileApi.IErase.class);
			eraser.eraseFile(iaclId);
			Helper.createIACL(ReservedKeys.ROOT.getKey(), fieldId, Consts.AccessType.UPDATE, 
	        		Groups.WorkflowManagers.id, Consts.GrantType.ALLOW);
			// The owner and assignee field ids act as principals, granting UPDATE to whoever those
			// fields name on a record.
			Helper.createIACL(ReservedKeys.ROOT.getKey(), fieldId, Consts.AccessType.UPDATE, 
	        		ft.getField(TFile.owner.getName()).getId(), Consts.GrantType.ALLOW);
			Helper.createIACL(ReservedKeys.ROOT.getKey(), fieldId, Consts.AccessType.UPDATE, 
	        		ft.getField(TFileWorkflow.assignee_id.getName()).getId(), Consts.GrantType.ALLOW);
		}
	}

	/**
	 * Supplies Everyone as the field read group and delegates to the five-argument overload.
	 */
	private void createCustomDS(
			Class ftCls,
			SrvApiConsts.Group readAccGroup, 
			Class tabCls, 
			TableDef.FieldDef... fDefs
			){
		createCustomDS(ftCls, readAccGroup, tabCls, Groups.Everyone, fDefs);
    }
    
	private void createCustomDS(
			Class ftCls,
			SrvApiConsts.Group readAccGroup, 
			Class tabCls,
			SrvApiConsts.Group fieldReadAccGroup,
			TableDef.FieldDef... fDefs
			){
    	// Each custom data source gets a filetype under SYSTEM_DATA with only a read group and
    	// flags 7424 (4096|2048|1024|256), plus one table named after tabCls.
    	long id=PrepareRoot.createFiletype(ReservedKeys.SYSTEM_DATA.getKey(), ftCls, readAccGroup, null, null, null, null, null,
    			7424L);
    	long tabId=Helper.createFile(id, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), tabCls.getName()));
    	for(TableDef.FieldDef def : fDefs){
    		Filetype.Field.Simple f = new Filetype.Field.Simple();
    		f.setFieldDef(def);
            // Every field built from a plain definition is write-denied, so values in these data
            // sources cannot be written through the field.
            f.setIsWriteDenied(true);
            PrepareRoot.addField(tabId, f, ReservedKeys.ROOT.getKey(), fieldReadAccGroup, null);
    	}
    }
    
	private void createCustomDS(
			Class ftCls,
			SrvApiConsts.Group readAccGroup, 
			Class tabCls,
			SrvApiConsts.Group fieldReadAccGroup,
			TableDef.FieldDef[] fDefs,
			IField[] fields
			){
    	// Same filetype and table setup as the varargs overload, then appends the ready-made
    	// fields.
    	long id=PrepareRoot.createFiletype(ReservedKeys.SYSTEM_DATA.getKey(), ftCls, readAccGroup, null, null, null, null, null,
    			7424L);
    	long tabId=Helper.createFile(id, FTFiletype.FTTableDef.class, new NamedVar(TFile.name.getName(), tabCls.getName()));
    	for(TableDef.FieldDef def : fDefs){
    		Filetype.Field.Simple f = new Filetype.Field.Simple();
    		f.setFieldDef(def);
            f.setIsWriteDenied(true);
            PrepareRoot.addField(tabId, f, ReservedKeys.ROOT.getKey(), fieldReadAccGroup, null);
    	}
    	// A null fields array is skipped; an empty fDefs array just adds no simple fields.
    	if(null != fields){
    		for(IField f : fields){
    			PrepareRoot.addField(tabId, f, ReservedKeys.ROOT.getKey(), fieldReadAccGroup, null);
    		}
    	}
    }

	private void createCustomDS(
			Class ftCls,
			Class tabCls, 
			TableDef.FieldDef... fDefs
			){
    	// Entry point for the shortest form: read access is Everyone, and through the next
    	// overload field read access is Everyone too.
    	createCustomDS(ftCls, Groups.Everyone, tabCls, fDefs);
    }

	private void changeFlag(long ftId, long oldFlag, long newFlag) {
    	// Reads the current flags word of the filetype record, modifies it with replaceFlag and
    	// writes it back. Unlike setFiletypeFlags, this keeps the bits that are not named.
    	IFileApi.IGeneral gen = (IFileApi.IGeneral) ApiStack.getApi().getIntfImplementor(IFileApi.IGeneral.class);
    	long flags = (Long)gen.getFileFields(ftId, TFiletype.flags)[0];
    	flags = replaceFlag(flags, oldFlag, newFlag);
		gen.updateFile(ftId, TFiletype.flags, flags);
	}

	// clears the bits of oldFlag, then sets the bits of newFlag
	public static long replaceFlag(long flags, long oldFlag, long newFlag) {
		// Example: flags 0b0111 (7), oldFlag 4, newFlag 8 gives (7 & ~4) | 8 = 3 | 8 = 11. A bit
		// in both masks ends up set.
		return (flags & (REVERSE^oldFlag)) | newFlag;
	}

	private IFiletype.ITrigger getTrigger(IFiletype ft, Class triggerCls) {
		// Matching uses exact class equality, so subclasses are not found; the first match wins,
		// and null means none is registered.
		Set<IFiletype.IRowTrigger> set = ft.getRowTriggers(IFiletype.RowTriggerEventType.BEFORE_INSERT);
		for( IFiletype.IRowTrigger trigger : set ){
			if( trigger.getClass().equals(triggerCls) ) return trigger;
		}
		return null;
	}

    private void setFiletypeFlags(Class ftCls, long flags) {
        // Writes the given value as the filetype's entire flags field, replacing all existing
        // bits.
        Helper.updateFileField(ReservedKeys.SYSTEM_DATA.getKey(), Helper.getFiletypeId(ftCls), FTFiletype.class,
                TFiletype.flags, flags);
    }

}
