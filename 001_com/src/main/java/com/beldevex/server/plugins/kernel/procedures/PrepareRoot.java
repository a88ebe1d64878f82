/*
 * Seeds an empty store with its kernel data: the system folders, the root filetype and Root file,
 * a graph of groups, an admin user, the filetypes for project content with their permissions, and
 * extra workflow fields on the base file filetype. run is the single driver and works in a fixed
 * order, because later steps look up ids, filetypes and fields that earlier steps created. The
 * shared filetype cache under GROUND is cleared at chosen points so that later lookups see the new
 * types and fields. The static helpers turn each item into a file under a parent, and each
 * permission into an ALLOW ACL entry for a group id or a field id.
 */
package com.beldevex.server.plugins.kernel.procedures;

import com.beldevex.db.ddl.TableDef.ENameRedefinition;
import com.beldevex.db.ddl.TableDef.FieldDef;
import com.beldevex.server.plugins.kernel.files.FTAnnouncement;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTDocumentation;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTFiletype.FTTableDef;
import com.beldevex.server.plugins.kernel.files.FTFiletype.FTTableDef.FTCommand;
import com.beldevex.server.plugins.kernel.files.FTFiletype.FTTableDef.FTFieldDef;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTForum;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot.FTRegistrationRequest;
import com.beldevex.server.plugins.kernel.files.FTPublicFolder;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRequirements;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.files.FTSysData;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.files.FTWiki;
import com.beldevex.server.plugins.kernel.files.FTWorkflowDef;
import com.beldevex.server.plugins.kernel.files.FTWorkflowDef.TWorkflowDef;
import com.beldevex.server.plugins.kernel.filesystem.Command;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Field;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Field.FileTypeRef;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Field.InternalBLOB;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Field.SystemDatetime;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Field.WorkflowBLOB;
import com.beldevex.server.plugins.kernel.filesystem.Filetype.Trigger;
import com.beldevex.server.plugins.kernel.filesystem.Helper;
import com.beldevex.server.plugins.kernel.tables.TCommand;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFileWorkflow;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TTrigger;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.plugins.kernel.tables.TUserStat;
import com.beldevex.server.soap.ClientId;
import com.beldevex.server.soap.ModificationRequest;
import com.beldevex.server.soap.ModificationResponse;
import com.beldevex.server.soap.NamedVar;
import com.beldevex.server.soap.Operation;
import com.beldevex.server.srvapi.DataPreparationProcedure;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts.Group;
import com.beldevex.server.srvapi.SrvApiConsts.Groups;
import com.beldevex.server.srvapi.SrvApiConsts.ReservedKeys;
import com.beldevex.server.srvapi.ac.Consts.AccessType;
import com.beldevex.server.srvapi.ac.Consts.GrantType;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletype.ExtensionMode;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.server.srvapi.filesystem.fields.IField;

import java.util.ArrayList;

public class PrepareRoot extends DataPreparationProcedure {

    /**
     * Initial password that run hands to createUser for the built-in admin account; createUser
     * stores it unchanged in the password field.
     */
    static final String DEFAULT_ADMIN_PASSWORD = "only admin";
    
    /**
     * The hint is passed unchanged to DataPreparationProcedure.
     */
    public PrepareRoot(String hint) {
        super(hint);
    }
    
    /**
     * Shorthand for a plain filetype: the server assigns the id, there is no extendee,
     * NOT_EXTENDER is used and flags are 0.
     */
    long createFiletype(long parentId, String name){
        return createFiletype(parentId, name, null, IFiletype.ExtensionMode.NOT_EXTENDER);
    }
    
    /**
     * Forwards to the static overload with a null id, so the server assigns the id and it is read
     * back from the response.
     */
    long createFiletype(long parentId, String name, Long extendeeId, IFiletype.ExtensionMode extMode){
        return createFiletype(null, parentId, name, extendeeId, extMode, 0);
    }
    
    /**
     * Builds a ModificationRequest with one insert Operation of FTFiletype under parentId and runs
     * it at once through Helper.modification. The operation carries the placeholder client id
     * "new:1", and the response id map links that placeholder to the real id. With a non-null id
     * the caller fixes the row id and gets it back directly; otherwise the mapped id is returned.
     * The key is the given name, and the display name is derived from it by
     * IFiletype.Helper.getNameFromKey. flags is always written; run passes 0, 2 or 4.
     */
    public static long createFiletype(Long id, long parentId, String name, Long extendeeId, ExtensionMode extMode, long flags){
        ModificationRequest req = new ModificationRequest();
        req.setParentId(parentId);
        Operation op = new Operation();
        ClientId opId = new ClientId();
        opId.setClientId("new:1");
        op.setId(opId);
        op.setTarget(FTFiletype.class.getName());
        if( null != id )
            op.setProp(TFile.id.getName(), id);
        op.setProp(TFile.name.getName(), IFiletype.Helper.getNameFromKey(name));
        op.setProp(TFileKey.key.getName(), name);
        if( null != extendeeId )
            op.setProp(TFiletype.extendee_id.getName(), extendeeId);
        // extension_mode is stored as the enum ordinal, so reordering ExtensionMode constants
        // changes what stored rows mean. A null mode writes no value, which is what the
        // class-based overloads send.
        if( null != extMode )
        	op.setProp(TFiletype.extension_mode.getName(), extMode.ordinal());
        op.setProp(TFiletype.flags.getName(), flags);
        req.addOperation(op);
        
        ModificationResponse res = com.beldevex.server.plugins.kernel.filesystem.Helper.modification(req);
        // The cast unboxes the map value; if the response has no "new:1" entry this fails with a
        // NullPointerException.
        return null == id ? (Long)res.getIdMap().get("new:1") : id;
    }
    
    /**
     * Registers ftCls under its class name with no extendee and no extension mode, then attaches
     * permissions. The ACL entries go under the Root file rather than under parentId. A null group
     * for any action adds no entry for it.
     */
    public static long createFiletype(long parentId, Class ftCls, Group read, Group insert, Group update, Group delete, Group setND, Group setOrdno, long flags) {
        long id = createFiletype(null, parentId, ftCls.getName(), null, null, flags);
        setFiletypePermission(ReservedKeys.ROOT.getKey(), id, read, insert, update, delete, setND, setOrdno);
        return id;
    }
    
    /**
     * Overload for flags 0, used for most content filetypes in run.
     */
    private long createFiletype(long parentId, Class ftCls, Group read, Group insert, Group update, Group delete, Group setND, Group setOrdno) {
        return createFiletype(parentId, ftCls, read, insert, update, delete, setND, setOrdno, 0);
    }


    /**
     * A Group that stands for several grantees. createIACL checks for this type and writes one
     * ALLOW entry per id in groups, so the id 0 and null name passed to super are never used as a
     * grantee. The ids may mix real group ids with field ids such as the owner field id.
     */
    static class SetOfGroup extends Group{

        public SetOfGroup(long...ids) {
            super(0, null);
            groups = ids;
        }
        public long[] groups;
    }
    
    /**
     * Every step runs once, in order, and each can throw; nothing here undoes earlier steps, so a
     * failure leaves the steps before it in place.
     */
    @Override
    public void run() throws Exception {
        
        // The System Data folder gets a fixed reserved id under GROUND. The System Permissions
        // folder, sdId and every later step depend on it existing.
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                ReservedKeys.GROUND.getKey(), FTSysData.class, new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.SYSTEM_DATA.getKey())
                , new NamedVar(TFile.name.getName(), "System Data")
                , new NamedVar(TFileKey.key.getName(), "System Data")});
        
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                ReservedKeys.SYSTEM_DATA.getKey(), FTSysData.class, new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.SYSTEM_PERMISSION.getKey())
                , new NamedVar(TFile.name.getName(), "System Permissions")
                , new NamedVar(TFileKey.key.getName(), "System Permissions")});
        
        
        long sdId = ReservedKeys.SYSTEM_DATA.getKey();
        // The root filetype is created with its reserved id and flags 2, under System Data.
        createFiletype(ReservedKeys.FILETYPE_ROOT.getKey(), sdId, FTRoot.class.getName(), null, null, 2);
        // Drops the cached filetype headers, so the createFile just below, which needs FTRoot,
        // does not use headers loaded before FTRoot existed.
        unloadFiletypeHeaders();
        // The Root file gets the reserved ROOT id, so udId equals ReservedKeys.ROOT. Most ACL
        // entries below are stored under it.
        long udId = com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                ReservedKeys.SYSTEM_PERMISSION.getKey(), FTRoot.class, new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.ROOT.getKey())
                , new NamedVar(TFile.name.getName(), "Root")
                , new NamedVar(TFileKey.key.getName(), "Root")});
        
        // Groups are created with their reserved ids from Groups. The array lists ids that become
        // members of the new group, written as group_id = new group and member_id = listed id. For
        // example, TeamLeaders gets ProjectManagers as a member. Every listed member is a group
        // created earlier in this sequence.
        createGroup(sdId, Groups.Administrators);
        
        createGroup(sdId, Groups.ProjectManagers);
        
        createGroup(sdId, Groups.TeamLeaders, new long[]{Groups.ProjectManagers.id});
        
        createGroup(sdId, Groups.DocumentationWriters, new long[]{Groups.ProjectManagers.id});
        
        createGroup(sdId, Groups.Analysts, new long[]{Groups.ProjectManagers.id});
        
        createGroup(sdId, Groups.WorkflowManagers, new long[]{Groups.TeamLeaders.id});
        
        createGroup(sdId, Groups.TimesheetReaders, new long[]{Groups.ProjectManagers.id});
        
        // TeamMembers gets three member groups, so three membership files are written after the
        // group file.
        createGroup(sdId, Groups.TeamMembers, new long[]{Groups.WorkflowManagers.id
                , Groups.DocumentationWriters.id
                , Groups.Analysts.id});
        
        createGroup(sdId, Groups.IssueCreators, new long[]{Groups.TeamMembers.id});
        
        createGroup(sdId, Groups.WorkflowReaders, new long[]{Groups.TeamMembers.id
                , Groups.TimesheetReaders.id});
        
        createGroup(sdId, Groups.ScriptReaders, new long[]{Groups.ProjectManagers.id});
        
        createGroup(sdId, Groups.DiscussionModerators, new long[]{Groups.ProjectManagers.id});
        
        createGroup(sdId, Groups.ForumParticipants, new long[]{Groups.DiscussionModerators.id
                , Groups.IssueCreators.id
                , Groups.TeamMembers.id});
        
        createGroup(sdId, Groups.DiscussionParticipants, new long[]{Groups.ForumParticipants.id});
        
        createGroup(sdId, Groups.PublicFolderReaders);
        
        createGroup(sdId, Groups.ProjectReaders, new long[]{Groups.DiscussionParticipants.id});
        
        createGroup(sdId, Groups.GenericFieldReaders, new long[]{Groups.PublicFolderReaders.id
                , Groups.ProjectReaders.id});
        // RegisteredUsers and Everyone are created here; Everyone has RegisteredUsers as its only
        // member.
        createGroup(sdId, Groups.RegisteredUsers);
        createGroup(sdId, Groups.Everyone, new long[]{Groups.RegisteredUsers.id});
        createGroup(sdId, Groups.FolderCreators, new long[]{Groups.Analysts.id, Groups.DocumentationWriters.id});
        
        // The admin user is stored under Root with the reserved ADMIN id, the internal
        // authenticator and no email. Its key is its name, Admin.
        createUser(ReservedKeys.ROOT.getKey()
                , ReservedKeys.ADMIN.getKey()
                , "Admin"
                , PrepareRoot.DEFAULT_ADMIN_PASSWORD
                , null
                , ReservedKeys.INTERNAL_AUTHENTICATOR.getKey()
                , true);
        
        // Makes the admin a member of Administrators. A user membership uses FTUserMembership,
        // while group-in-group links use FTGroupMembership.
        Helper.createFile(ReservedKeys.SYSTEM_DATA.getKey()
                , FTUserMembership.class 
                , new NamedVar[]{
                new NamedVar(TGroupMembership.group_id.getName(), ReservedKeys.ADMINISTRATORS.getKey())
                , new NamedVar(TGroupMembership.member_id.getName(), ReservedKeys.ADMIN.getKey())});
        
        // administrators have all allowance to files/filetypes
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey()
                , AccessType.READ
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey()
                , AccessType.INSERT
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey()
                , AccessType.UPDATE
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey()
                , AccessType.REDO_TREE
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey()
                , AccessType.SET_ND
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.FILETYPE_EVERY_FILE_TYPE.getKey()
                , AccessType.SET_ORDNO
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        // The two field-level actions, READ and UPDATE, are granted on the reserved every-field id
        // in the same way.
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.EVERY_FIELD.getKey()
                , AccessType.READ
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        Helper.createIACL(ReservedKeys.SYSTEM_PERMISSION.getKey()
                , ReservedKeys.EVERY_FIELD.getKey()
                , AccessType.UPDATE
                , ReservedKeys.ADMINISTRATORS.getKey()
                , GrantType.ALLOW
                );
        
        // OWNER_GROUP is not a group file: its id is the id of the owner field of FTFile. Any ACL
        // entry made with it names that field as the grantee, so the grant follows whoever the
        // file's owner field points to. The null name is never read here.
        final Group OWNER_GROUP = new Group(com.beldevex.server.plugins.kernel.filesystem.Helper.getFieldId(FTFile.class, TFile.owner.getName()), null);
        final Group REGISTERED = Groups.RegisteredUsers;
        
        // The group filetype is readable by RegisteredUsers, and ProjectManagers get each of the
        // other five actions.
        setFiletypePermission(udId, ReservedKeys.FILETYPE_GROUP.getKey(), REGISTERED
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                );
        // The user filetype only gets READ for RegisteredUsers. The five nulls create no entries,
        // so only the admin grants above cover changes.
        setFiletypePermission(udId, ReservedKeys.FILETYPE_USER.getKey(), REGISTERED
                , null
                , null
                , null
                , null
                , null
                );
       
        createFiletype(sdId, FTAnnouncement.class
                , Groups.ProjectReaders
                , Groups.DiscussionModerators
                , Groups.DiscussionModerators
                , Groups.DiscussionModerators
                , Groups.DiscussionModerators
                , Groups.DiscussionModerators);
        
        // Kept as a plain id because SetOfGroup takes raw ids.
        long ownerId = OWNER_GROUP.id;
        
        // The comment filetype is made as an INNER_TYPE extender of the base file filetype, so it
        // goes through the request-based overload and gets its permissions separately.
        long id = createFiletype(sdId, FTComment.class.getName(), Long.valueOf(ReservedKeys.FILETYPE_FILE.getKey()), ExtensionMode.INNER_TYPE);
        // UPDATE and SET_ND each expand to two entries: a group, plus the owner field. So a
        // comment's owner can edit it without being a moderator. SET_ORDNO has no entry.
        setFiletypePermission(udId, id 
                , Groups.ProjectReaders 
                , Groups.DiscussionParticipants 
                , new SetOfGroup(Groups.DiscussionModerators.id, OWNER_GROUP.id) 
                , Groups.DiscussionModerators 
                , new SetOfGroup(Groups.DiscussionParticipants.id, OWNER_GROUP.id) 
                , null
                );
        
        createFiletype(sdId, FTDocumentation.class
                , Groups.ProjectReaders
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters);
        
        // The public folder filetype only gets READ, for PublicFolderReaders; the other five
        // actions have no entries.
        createFiletype(sdId, FTPublicFolder.class
                , Groups.PublicFolderReaders, null, null, null, null, null);
        
        Group folderCreators = Groups.FolderCreators;
        createFiletype(sdId, FTFolder.class, Groups.ProjectReaders,
                folderCreators,
                folderCreators,
                folderCreators,
                folderCreators,
                folderCreators);
        
        createFiletype(sdId, FTForum.class, Groups.ProjectReaders
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers);
        
        // Issue UPDATE goes to WorkflowManagers, the issue owner and TeamMembers. SET_ND goes to
        // WorkflowManagers and the owner. REDO_TREE goes to DiscussionModerators.
        createFiletype(sdId, FTIssue.class, Groups.ProjectReaders
                , Groups.IssueCreators
                , new SetOfGroup(Groups.WorkflowManagers.id, ownerId, Groups.TeamMembers.id)
                , Groups.DiscussionModerators
                , new SetOfGroup(Groups.WorkflowManagers.id,ownerId)
                , Groups.WorkflowManagers
                );
        
        // Same grants as the other manager-run types, but created with flags 4, like FTIssueResult
        // below.
        createFiletype(sdId, FTIssueSubtype.class, REGISTERED
                , Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers
                , 4
                );
        
        createFiletype(sdId, FTMilestone.class, Groups.ProjectReaders
                , Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers);
        
        createFiletype(sdId, FTMilestones.class, Groups.ProjectReaders
                , Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers);
        
        createFiletype(sdId, FTRequirement.class, Groups.ProjectReaders
                , Groups.Analysts, Groups.Analysts, Groups.Analysts, Groups.Analysts, Groups.Analysts);
        
        createFiletype(sdId, FTRequirements.class, Groups.ProjectReaders
                , Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers);
        
        // The project root filetype uses its reserved id because the registration filetype below
        // extends it by that id.
        createFiletype(
                ReservedKeys.FILETYPE_PROJECT_ROOT.getKey()
                ,ReservedKeys.SYSTEM_DATA.getKey(), FTProjectRoot.class.getName()
                , null, null, 0);
        // The trigger runs on insert and update of project root files. It is attached before any
        // such file exists; the Project Root file is created at the end of run.
        addTrigger(ReservedKeys.FILETYPE_PROJECT_ROOT.getKey(), new FTProjectRoot.BeforeInserUpdateTrigger());
        
        {
            // Registration requests are an INNER_TYPE extender of the project root filetype. The
            // only filetype grant is INSERT for Everyone, stored under Root.
            final long ftId = createFiletype(sdId, FTRegistrationRequest.class.getName(),
                    Long.valueOf(ReservedKeys.FILETYPE_PROJECT_ROOT.getKey()), ExtensionMode.INNER_TYPE);
            final Group EVERYONE = Groups.Everyone;
            createIACL(ReservedKeys.ROOT.getKey(), ftId, AccessType.INSERT, EVERYONE);

            // The table definition file for the request's own table, keyed by the
            // TRegistrationRequest class name; its display name is derived from that key.
            long tabId = createFile(ftId, FTTableDef.class, FTRegistrationRequest.TRegistrationRequest.class.getName(), true);
            // Name, email and password can be updated by Everyone and have no READ entry. The salt
            // field gets no entries at all.
            addField(tabId, FTRegistrationRequest.f_rrname, udId, null, EVERYONE);
            addField(tabId, FTRegistrationRequest.f_rremail, udId, null, EVERYONE);
            addField(tabId, FTRegistrationRequest.f_rrpassword, udId, null, EVERYONE);
            addField(tabId, FTRegistrationRequest.f_rrsalt, udId, null, null);
            // Added without the permission lookup, so user_created gets no ACL entries.
            addField(tabId, FTRegistrationRequest.f_user_created);
            // Three triggers are attached in this order, each as its own trigger file. The last is
            // given the password and salt fields of the request filetype, so it works on those
            // rather than the user's own fields.
            addTrigger(ftId, new FTRegistrationRequest.OnUserCreated());
            addTrigger(ftId, new TUser.BeforeInsertTrigger());
            addTrigger(ftId, new TUser.SetPWDTrigger(FTRegistrationRequest.class, FTRegistrationRequest.f_rrpassword, FTRegistrationRequest.f_rrsalt));
        }

        createFiletype(sdId, FTTopic.class
                , Groups.ProjectReaders 
                , Groups.ForumParticipants 
                , new SetOfGroup(Groups.DiscussionModerators.id, ownerId) 
                , new SetOfGroup(Groups.DiscussionModerators.id, ownerId) 
                , new SetOfGroup(Groups.DiscussionModerators.id, ownerId) 
                , null
                );
        
        createFiletype(sdId, FTWiki.class, Groups.ProjectReaders
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters
                , Groups.DocumentationWriters);
        
        // FTWorkflowDef is not created here; its existing id is looked up, and ProjectReaders get
        // READ on it.
        long id1 = Helper.getFiletypeId(FTWorkflowDef.class);
        createIACL(udId, id1, AccessType.READ, Groups.ProjectReaders);
        
        long tabId1 = createFile(id1, FTTableDef.class, TWorkflowDef.class.getName(), true);
        // The script field is readable only by ScriptReaders and has no UPDATE entry.
        addField(tabId1, FTWorkflowDef.script, udId, Groups.ScriptReaders, null);
        // Drops the cached FTWorkflowDef filetype, which the new table definition and field have
        // made stale.
        unloadFiletype(id1);
        
        // FTIssueResult is created with a server-assigned id and flags 4. Its permissions are set
        // separately and stored under Root.
        long id2 = createFiletype(null, ReservedKeys.SYSTEM_DATA.getKey()
                , FTIssueResult.class.getName(), null, null, 4);
        setFiletypePermission(udId, id2, REGISTERED, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers, Groups.ProjectManagers);
        
        createFiletype(ReservedKeys.SYSTEM_DATA.getKey(), FTProject.class, Groups.ProjectReaders
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers);
        
        createFiletype(ReservedKeys.SYSTEM_DATA.getKey(), FTIssues.class, Groups.ProjectReaders
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers
                , Groups.ProjectManagers);
        
        // add permission on base file type fields
        IFiletype ft = (IFiletype) SrvApiAlgs.getITreeCache().
        getNode(ReservedKeys.GROUND.getKey()).
        getNodeItem(IFiletype.class, ReservedKeys.FILETYPE_FILE.getKey()).getInterface();
        
        // Every base field gets READ for GenericFieldReaders. Only state (WorkflowManagers) and
        // secret_level (Everyone) get an UPDATE group; the rest pass null and get no UPDATE entry.
        setFieldPermission(udId, ft.getField(TFile.id.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.parent_id.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.created.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.creator.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.modified.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.modifier.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.owner.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.name.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.descr.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.ordno.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.is_active.getName()).getId(), Groups.GenericFieldReaders, null);
        setFieldPermission(udId, ft.getField(TFile.state.getName()).getId(), Groups.GenericFieldReaders, Groups.WorkflowManagers);
        setFieldPermission(udId, ft.getField(TFile.secret_level.getName()).getId(), Groups.GenericFieldReaders, Groups.Everyone);
        setFieldPermission(udId, ft.getField(TFileKey.key.getName()).getId(), Groups.GenericFieldReaders, null);
        
        // Same lookup for the user filetype, to protect its account fields.
        ft = (IFiletype) SrvApiAlgs.getITreeCache().
        getNode(ReservedKeys.GROUND.getKey()).
        getNodeItem(IFiletype.class, ReservedKeys.FILETYPE_USER.getKey()).getInterface();
        
        // Only the owner field can read and update email. Password has only an owner UPDATE entry
        // and no READ entry.
        setFieldPermission(udId, ft.getField(TUser.email.getName()).getId(), OWNER_GROUP, OWNER_GROUP);
        setFieldPermission(udId, ft.getField(TUser.password.getName()).getId(), null, OWNER_GROUP);
        // Both groups are null, so createIACL writes nothing for salt and last_visit_time; only
        // broad grants, such as the admin every-field entries, apply to them.
        setFieldPermission(udId, ft.getField(TUser.salt.getName()).getId(), null, null);
        setFieldPermission(udId, ft.getField(TUserStat.last_visit_time.getName()).getId(), null, null);
        
        // Cleared again so that the header lookups below see the filetypes created above.
        unloadFiletypeHeaders();
        
        IFiletype ftFile = com.beldevex.server.plugins.kernel.filesystem.Helper.getFiletype(FTFile.class);
        
        // A second table definition on the base file filetype for the TFileWorkflow columns. Only
        // the name is set, unlike createFile with bKey, which also sets a key.
        long tabId2 = com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(ftFile.getId()
                , FTTableDef.class
                , new NamedVar[]{
                        new NamedVar(TFile.name.getName(), TFileWorkflow.class.getName())
                });
        
        {   // workflow defintion field
            // The workflow blob is denied for both reading and writing, and is added without the
            // permission lookup, so it gets no ACL entries.
            WorkflowBLOB field = new Field.WorkflowBLOB();
            field.setName(TFileWorkflow.workflow.getName());
            field.setMustHaveValue(false);
            field.setIsReadDenied(true);
            field.setIsWriteDenied(true);
            addField(tabId2, field);
        }
        
        {// workflow definition reference
            // A FileTypeRef only accepts files of the filetype set with setFileTypeId; here that
            // is FTWorkflowDef, looked up by class.
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.workflow_def_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(Helper.getFiletypeId(FTWorkflowDef.class));
            
            // Like the other workflow columns below, this one is readable by WorkflowReaders and
            // updatable by WorkflowManagers.
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {   // due_datetime
            SystemDatetime field = new Field.SystemDatetime();
            field.setName(TFileWorkflow.due_datetime.getName());
            field.setMustHaveValue(false);
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {   // start_datetime
            SystemDatetime field = new Field.SystemDatetime();
            field.setName(TFileWorkflow.start_datetime.getName());
            field.setMustHaveValue(false);
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {// assignee user
            // The assignee and follow-up references exist in two forms: one limited to the user
            // filetype, one limited to the group filetype.
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.assignee_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(ReservedKeys.FILETYPE_USER.getKey());
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {// assignee group
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.assignee_group_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(ReservedKeys.FILETYPE_GROUP.getKey());
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {// result reference
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.result_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(Helper.getFiletypeId(FTIssueResult.class));
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {   // follow-up user
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.follow_up_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(ReservedKeys.FILETYPE_USER.getKey());
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {   // follow-up group
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.follow_up_group_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(ReservedKeys.FILETYPE_GROUP.getKey());
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        // Looked up once because both issue subtype references below limit themselves to
        // FTIssueSubtype.
        Long ftIssueSubtypeId = Helper.getFiletypeId(FTIssueSubtype.class);
        {   // default issue subtype
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.default_issue_subtype_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(ftIssueSubtypeId);
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        {   // custom issue subtype
            FileTypeRef field = new Field.FileTypeRef();
            field.setName(TFileWorkflow.issue_subtype_id.getName());
            field.setMustHaveValue(false);
            field.setFileTypeId(ftIssueSubtypeId);
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }
        
        
        {   // activity key
            // The activity key, hint, description and data fields are write-denied and get a READ
            // entry only, so WorkflowReaders can see them but nobody is granted UPDATE.
            Field.Simple field = new Field.Simple();
            field.setFieldDef(TFileWorkflow.activity_key);
            field.setName(TFileWorkflow.activity_key.getName());
            field.setIsWriteDenied(true);
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, null);
        }
        
        {   // activity hint
            Field.Simple field = new Field.Simple();
            field.setFieldDef(TFileWorkflow.activity_hint);
            field.setName(TFileWorkflow.activity_hint.getName());
            field.setIsWriteDenied(true);
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, null);
        }
        
        
        {   // activity description
            Field.Simple field = new Field.Simple();
            field.setFieldDef(TFileWorkflow.activity_description);
            field.setName(TFileWorkflow.activity_description.getName());
            field.setIsWriteDenied(true);
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, null);
        }
        
        {   // activity data
            InternalBLOB field = new Field.ActivityData();
            field.setName(TFileWorkflow.activity_data.getName());
            field.setIsWriteDenied(true);
            field.setMustHaveValue(false);
            
            addField(tabId2, field, udId, Groups.WorkflowReaders, null);
        }
        
        
        {   // activity command
            // The reverse of the fields above: activity_command is read-denied and only gets an
            // UPDATE entry, for TeamMembers.
            Field.Simple field = new Field.Simple();
            field.setFieldDef(TFileWorkflow.activity_command);
            field.setName(TFileWorkflow.activity_command.getName());
            field.setIsReadDenied(true);
            
            addField(tabId2, field, udId, null, Groups.TeamMembers);
        }

        {   // severity
            // severity uses the FieldDef overload, which wraps it in a Field.Simple that does not
            // require a value.
            addField(tabId2, TFileWorkflow.severity, udId, Groups.WorkflowReaders, Groups.WorkflowManagers);
        }

        // Drops the cached base file filetype so later lookups see the workflow columns just
        // added, including the assignee field lookup on the next call.
        unloadFiletype(ReservedKeys.FILETYPE_FILE.getKey());
        
        // The grantee is the assignee_id field id, so a user named in an issue's assignee field
        // gets UPDATE on FTIssue, just as the owner field does elsewhere.
        Helper.createIACL(udId, Helper.getFiletypeId(FTIssue.class)
                , AccessType.UPDATE
                , Helper.getFieldId(FTIssue.class, TFileWorkflow.assignee_id.getName())
                , GrantType.ALLOW
                );
        
        // The Project Root file uses its reserved id under Root. It is created after its filetype
        // trigger was attached, so that trigger applies to this insert.
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                ReservedKeys.ROOT.getKey()
                , FTProjectRoot.class
                , new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.PROJECT_ROOT.getKey())
                , new NamedVar(TFile.name.getName(), "Project Root")});
        
        // The issue results below are stored under System Data with reserved ids, so other code
        // can refer to each result by a fixed id.
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                sdId
                , FTIssueResult.class
                , new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.RES_DONE.getKey())
                , new NamedVar(TFile.name.getName(), "Done")});
        
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                sdId
                , FTIssueResult.class
                , new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.RES_FAILED.getKey())
                , new NamedVar(TFile.name.getName(), "Failed")});
        
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                sdId
                , FTIssueResult.class
                , new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.RES_REFUSED.getKey())
                , new NamedVar(TFile.name.getName(), "Refused")});
        
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                sdId
                , FTIssueResult.class
                , new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.RES_NOT_ENOUGH_INFO.getKey())
                , new NamedVar(TFile.name.getName(), "Not Enough Info")});
        
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                sdId
                , FTIssueResult.class
                , new NamedVar[]{
                new NamedVar(TFile.id.getName(), ReservedKeys.RES_CANNOT_REPRODUCE.getKey())
                , new NamedVar(TFile.name.getName(), "Can't Reproduce")});
        
    }


    /**
     * Clears the single headers entry, stored under key 0, from the GROUND cache node; the next
     * access must load the headers again.
     */
    public static void unloadFiletypeHeaders() {
        SrvApiAlgs.getITreeCache().getNode(ReservedKeys.GROUND.getKey()).removeCacheItem(IFiletypeHeaders.class, 0L);
    }


    /**
     * Clears one cached filetype, keyed by its id, from the GROUND node, leaving the other cached
     * filetypes in place.
     */
    public static void unloadFiletype(long ftId) {
        SrvApiAlgs.getITreeCache().getNode(ReservedKeys.GROUND.getKey()).removeCacheItem(IFiletype.class, ftId);
    }


    /**
     * Wraps a table column definition in a Field.Simple that does not require a value, then adds
     * it with READ and UPDATE entries. The name the permission lookup uses comes from fDef.
     */
    public static void addField(
            long tabId, FieldDef fDef
            , long iaclId
            , Group read
            , Group update
            ) {
        Field.Simple field = new Field.Simple();
        field.setFieldDef(fDef);
        field.setName(fDef.getName());
        field.setMustHaveValue(false);
        field.setFieldDef(fDef);
        
        addField(tabId, field, iaclId, read, update);
    }


    /**
     * Adds a field by storing an AddField command, serialized with toVObject, as an FTCommand file
     * under the table definition with done set to 1. If that create throws ENameRedefinition, the
     * exception is dropped and the method returns normally, so a field whose name already exists
     * does not stop run. Any other exception propagates.
     */
    public static void addField(long tabId, IField field) {
    	Command.AddField cmd = new Command.AddField();
    	cmd.setField(field);
    	
    	try {
	    	Helper.createFile(tabId, FTCommand.class, new NamedVar[]{
                new NamedVar(TCommand.data_id.getName(), cmd.toVObject())
                ,new NamedVar(TCommand.done.getName(), 1)});
    	}catch (ENameRedefinition e) {
		}
    }


    /**
     * Invalidates the whole GROUND cache node instead of single items, so every cached filetype
     * and header is loaded again on next access.
     */
    public static void reloadFiletypes() {
        SrvApiAlgs.getITreeCache().invalidateNode(ReservedKeys.GROUND.getKey());
    }


    /**
     * Despite its name, the first parameter is the file the ACL entries are stored under; run
     * passes the Root id. A null group for either action writes nothing.
     */
    private static void setFieldPermission(long sdId,
            long fieldId, Group read, Group update) {
        createIACL(sdId, fieldId, AccessType.READ, read);
        createIACL(sdId, fieldId, AccessType.UPDATE, update);
    }


    /**
     * A null group writes nothing. A SetOfGroup writes one entry per id in groups, so an empty
     * array writes none. Any other Group writes one entry for its id. Every entry made here is
     * ALLOW.
     */
    private static void createIACL(long parentId, long rsId, AccessType acc,
            Group group) {
        if( null != group ){
        	if( group instanceof SetOfGroup){
        		SetOfGroup groupSet = (SetOfGroup) group;
            	for(long groupId : groupSet.groups)
            		Helper.createIACL(parentId
                            , rsId
                            , acc
                            , groupId
                            , GrantType.ALLOW
                            );
        	}else
        		Helper.createIACL(parentId
        				, rsId
        				, acc
        				, group.id
        				, GrantType.ALLOW
        				);
        }
    }


    /**
     * First adds the field, then finds its FTFieldDef file under tabId by the field name used as
     * key. Permissions are only set if that lookup returns an id. This also happens when the add
     * hit ENameRedefinition, in which case the existing field with that name gets the entries.
     */
    public static void addField(long tabId, IField field,
            long iaclId, Group read, Group update) {
        addField(tabId, field);
        
        Long fieldId = Helper.getIdByKey(tabId, FTFieldDef.class, field.getName());
        if( null!= fieldId)
            setFieldPermission(iaclId, fieldId , read, update);
    }


    /**
     * Stores the trigger as an FTTrigger file under the filetype. The file is named after the
     * trigger, holds its serialized data and has done set to 1.
     */
    public static void addTrigger(long ftId, Trigger trigger) {
        com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                ftId, FTFiletype.FTTrigger.class, new NamedVar[]{
                new NamedVar(TFile.name.getName(), trigger.getName())
                , new NamedVar(TTrigger.data_id.getName(), trigger.toVObject())
                , new NamedVar(TTrigger.done.getName(), 1)});
    }


    /**
     * The delete argument maps to REDO_TREE. Each action is handled on its own, so null for one
     * action only skips that action.
     */
    public static void setFiletypePermission(long parentId, long id
            , Group read, Group insert, Group update, Group delete, Group setND, Group setOrdno) {
    	createIACL(parentId, id, AccessType.READ, read);
    	createIACL(parentId, id, AccessType.INSERT, insert);
    	createIACL(parentId, id, AccessType.UPDATE, update);
    	createIACL(parentId, id, AccessType.REDO_TREE, delete);
    	createIACL(parentId, id, AccessType.SET_ND, setND);
    	createIACL(parentId, id, AccessType.SET_ORDNO, setOrdno);
    }


    /**
     * Creates the group file, then one FTGroupMembership file per id in members, stored under the
     * same parent. A duplicate id in members gives a second membership file. The group's file id
     * is returned, not a membership id.
     */
    private long createGroup(long parentId, Group group, long[] members) {
        long res = createGroup(parentId, group);
        
        for(long mem : members)
            createGroupMembership(parentId, group.id, mem);
        
        return res;
    }

    /**
     * Both ids are written as given; whether they exist is not checked here. The returned value is
     * the id of the new membership file.
     */
    public static long createGroupMembership(long parentId, long id, long mem) {
        return com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                parentId
                , FTGroupMembership.class
                , new NamedVar[]{
                new NamedVar(TGroupMembership.group_id.getName(), id)
                , new NamedVar(TGroupMembership.member_id.getName(), mem)});
        
    }

    /**
     * The file id and name come from the Group constant, and no key is set. Callers rely on
     * group.id being the resulting file id.
     */
    public static  long createGroup(long parentId, Group group) {
        return com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(
                        parentId
                        , FTGroup.class
                        , new NamedVar[]{
                        new NamedVar(TFile.id.getName(), group.id)
                        , new NamedVar(TFile.name.getName(), group.name)});
    }


    /**
     * A null id lets the server choose one. enabled is always written as 1 and the email is
     * written even when null. The key is set to the name, so two users with the same name get the
     * same key.
     */
    private long createUser(long parentId, Long id, String name, String pwd
            , String email, long authenticator, boolean bEnabled) {
        ArrayList<NamedVar> vals = new ArrayList<NamedVar>();
        if( null != id )
            vals.add(new NamedVar(TFile.id.getName(), id));
        vals.add(new NamedVar(TFile.name.getName(), name));
        vals.add(new NamedVar(TUser.password.getName(), pwd));
        vals.add(new NamedVar(TUser.enabled.getName(), 1));
        vals.add(new NamedVar(TUser.authenticator.getName(), authenticator));
        vals.add(new NamedVar(TUser.email.getName(), email));
        vals.add(new NamedVar(TFileKey.key.getName(), name));
        return com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(parentId, FTUser.class, vals.toArray(new NamedVar[vals.size()]));
    }


    /**
     * name is used as the key. When bKey is true, a display name derived from that key is also
     * set; otherwise only the key is written. run only calls this with true.
     */
    private long createFile(long parentId, Class cls, String name, boolean bKey) {
        NamedVar [] fields;
        if( bKey )
            fields = new NamedVar[]{
            new NamedVar(TFileKey.key.getName(), name)
            , new NamedVar(TFile.name.getName(), IFiletype.Helper.getNameFromKey(name))};
        else
            fields = new NamedVar[]{
            new NamedVar(TFileKey.key.getName(), name)};
        return com.beldevex.server.plugins.kernel.filesystem.Helper.createFile(parentId, cls, fields);
    }
    
}
