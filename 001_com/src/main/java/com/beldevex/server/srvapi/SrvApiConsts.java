/*
 * Defines the core's fixed numeric identifiers and the seed definitions of the built-in user
 * groups. Op maps access operations to small integer codes, and ReservedKeys gives a fixed long
 * key to each system object, file type, group, authenticator, service, preset and result code.
 * Groups holds one static Group per built-in group. Each Group is a DBOFile whose constructor
 * queues a command to create the group record under ROOT, and whose chained addMember,
 * includeGroup and excludeGroup calls append membership commands after it, in call order. Members
 * are passed as long keys, and every call in Groups takes them from ReservedKeys.
 */
package com.beldevex.server.srvapi;

import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFile;
import com.beldevex.server.plugins.kernel.filesystem.dbo.ExDBOAFiletypes;
import com.beldevex.server.plugins.kernel.filesystem.dbo.IFileCommand;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.util.HashMap;

/** Predefined constants which are used by core code
 *  <br> To simplify development, do not change enumeration values by yourself.
 */
public class SrvApiConsts {

    
    public final static String UNICODE_PATTERN = "";

    /** General types */
    public enum Op {
        /** Read operation */
        Read(1),
        /** Write operation */
        Write(2),
        /** Change object properties */
        WriteProps(3),
        TraverseFolder(4),
        /** Read Permissions */
        ReadPersmissions(5),
        /** Change permissions */
        WritePermissions(6);
        
        /**
         * Holds the code given to the constant; only the constructor sets it, and num() exposes
         * it. The codes run 1 to 6 in declaration order.
         */
        protected int m_num;
        Op(int n){
            m_num = n;
        }
        
        public int num(){
            return m_num;
        }
    }
    
    /** Predefined constant keys */
    public enum ReservedKeys{
        /*Standart System Objects */        
        NON_EXISTING(-1),
        GROUND(0), 
        PROJECT_ROOT(1),
        SYSTEM_DATA(2),
        SYSTEM_PERMISSION(4),

        /**
         * ROOT sits out of numeric order, with key 3 between SYSTEM_DATA (2) and SYSTEM_PERMISSION
         * (4). The keys come from the constructor argument, not from the ordinal, so reordering
         * constants does not change any key, but changing a number does.
         */
        ROOT(3),
        
        PUBLIC_SECTION(7),        
        
        /*$types_for_objects$*/
        FILETYPE_FILETYPE(5),
        FILETYPE_TABLEDEF(10),
        FILETYPE_COMMANDS(15),
        FILETYPE_FIELDDEF(20),
        FILETYPE_TRIGGER(25),
        FILETYPE_FILE(35),
        FILETYPE_IACL(40),
        FILETYPE_USER(45),
        FILETYPE_PROJECT_ROOT(50),
        FILETYPE_GLOBAL_ACCESS_CONTROL(51),
        FILETYPE_GROUP(52),
        FILETYPE_GROUP_MEMBERSHIP(53),
        FILETYPE_USER_MEMBERSHIP(54),
        FILETYPE_AC_ELEMENT(55),
        FILETYPE_SYSDATA(56),
        FILETYPE_AUTHENTICATOR(57),
        FILETYPE_WORKFLOWDEF(58),

        FILETYPE_ROOT(59),
        
        /*Global Access Control*/
        
        GLOBAL_ACCESS_CONTROL(100),

        /*User management */
        ADMIN(110),
        GUEST(112),
        SYSTEM(114),
        
        /*Groups*/
        ADMINISTRATORS(120),
        @Deprecated
        GRP_ANALYSTS(121),
        @Deprecated
        GRP_DISCUSSION_MODERATORS(122),
        @Deprecated
        GRP_DISCUSSION_PARTICIPANTS(123),
        @Deprecated
        GRP_DOCUMENTATION_WRITERS(124),
        @Deprecated
        GRP_FORUM_PARTICIPANTS(125),
        @Deprecated
        GRP_GENERICFIELD_READERS(126),
        @Deprecated
        GRP_ISSUE_CREATORS(127),
        @Deprecated
        GRP_PROJECT_MANAGERS(128),
        GRP_PROJECT_READERS(129),
        GRP_PUBLICFOLDER_READERS(130),
        @Deprecated
        GRP_SCRIPT_READERS(131),
        @Deprecated
        GRP_TEAM_LEADERS(132),
        GRP_TEAM_MEMBERS(133),

        GRP_WORKFLOW_MANAGERS(134),
        @Deprecated
        GRP_WORKFLOW_READERS(135),
        @Deprecated
        GRP_TIMESHEET_READERS(136),
        @Deprecated
        GRP_FOLDER_CREATORS(137),
        GRP_USERS(138),
        GRP_ASSIGNEES(139),
        GRP_CREATORS(140),
        GRP_OWNERS(141),
        GRP_RESPONSIBLE_PERSONS(142),
        @Deprecated
        GRP_ATTACHMENT_MANAGERS(143),
        GRP_MIB(144),
        GRP_MANAGER(145),
        GRP_EXECUTOR(146),
        GRP_DOCUMENTATION_WRITER(147),
        GRP_MODERATOR(148),
        GRP_CUSTOMER(149),
        GRP_FORUM_PARTICIPANT(150),
        @Deprecated
        GRP_ANALYST(151),
        GRP_CONNECTED_USERS(152),
        GRP_MANAGEMENT(153),
        @Deprecated
        GRP_MILESTONE_MANAGERS(154),
        GRP_EXECUTOR_EX(155),
        GRP_CLIENT(156),
        /**
         * Everyone and Registered Users jump to 201 and 202, outside the 120–156 block used by the
         * other groups.
         */
        GRP_EVERYONE(201),
        GRP_REGISTERED_USERS(202),

        /*Special Filetypes*/
        FILETYPE_EVERY_FILE_TYPE(205),
        EVERY_FIELD(206),

        /*Authenticators*/
        INTERNAL_AUTHENTICATOR(400),
        EXTERNAL_SQL_AUTHORITY(401),
        EXTERNAL_LDAP_AUTHORITY(402),
        
        /*Results*/
        RES_DONE(500),
        RES_FAILED(501),
        RES_REFUSED(502),
        RES_NOT_ENOUGH_INFO(503),
        RES_CANNOT_REPRODUCE(504),
        RES_DUPLICATE(505),
        
        /* Services */
        SRV_SERVICE_MANAGER(600),
        SRV_ROOT_SERVICE(601),
        SRV_MAILER(602),
        SRV_TRAN_DISPATCHER(603),
        SRV_BLOB_COMPRESSOR(604),
        SRV_ACTORS_NOTIFICATION(605),
        SRV_FLAT_VIEW_TREE_MODIFIER(606),
        SRV_FLAT_VIEW_FEEDER(607),
        SRV_THREAD_WATCHER(608),
        SRV_CALENDAR_SERVICE(609),
        
        /*Test Utilities*/
        WF_TEST_BY_RESPOSINBLE(700),

        /*Ist : Issue Subtypes */
        IST_FEATURE_REQUEST(800),
        IST_BUG(801),
        /*IDX IndexedObject*/
        IDX_INSTANCE_CONNECTION(850),
        IDX_INSTANCE_ASSOCIATION(851),
        IDX_VERSION(852),
        
        /* Reports :Base */
        REP_COMPLETED_LAST24_HOUR(900),
        REP_COMPLETED_LAST7_DAYS(901),
        REP_COMPLETED_LAST30_DAYS(902),
        REP_OVERDUE_ISSUE(903),
        REP_SHOULDBE_FINISHED_NEXT7_DAYS(904),
        REP_WHO_IS_WORKING_ON_WHAT(905),
        REP_WILL_BE_STARTED_NEXT_7DAYS(906),

        /* Workflow Presets */
        WFP_DEFAULT(907),
        /* Time Presets */
        TIME_PRESET_USER_PROJECT_PIVOT(908),
        TIME_PRESET_USER_PROJECT_DETAILS(909),
        @Deprecated
        TIME_PRESET_DEFAULT_DEPRECATED(910),
        TIME_PRESET_DEFAULT(911),
        
        /* e-flow presets */
        WWW_PRESETS_WWW(920),
        @Deprecated
        WWW_PRESETS_DEFAULT_DEPRECATED(921),
        WWW_PRESETS_DEFAULT(922),
        
        /* Custom Filter presets */
        CF_TOP_TASKS_FORM(930),
        CF_SUBTASKS_FORM(931),
        CF_DEFAULT_ASSIGNEE(932),
        CF_DEFAULT_RESPONSIBLE(933),
        CF_DEFAULT_WORKFLOW(934),
        CF_DEFAULT_STATE(935),
        CF_DEFAULT_ISSUE_SUBTYPE(936),
        CF_DEFAULT_SUBTASK_WORKFLOW(937),
        CF_DEFAULT_DELEGATE(938),
        CF_DEFAULT_CURRENT_USER_ASSIGNMENT(939),
        CF_USE_DEFAULTS_FOR_SUBTASKS(940),
        CF_DEFAULT_DESCRIPTION(941),
        
        /* Grid presets */
        GRID_PRESETS_ALL(950),
        GRID_PRESETS_NON_CLOSED(951),
        GRID_PRESETS_COMPLETED(952),
        GRID_PRESETS_NOT_STARTED(953),
        GRID_PRESETS_WAITING(954),
        GRID_PRESETS_OVERDUE(955),
        GRID_PRESETS_START_TODAY(956),
        GRID_PRESETS_CLOSE_NEXT_7_DAYS(957),
        GRID_PRESETS_START_NEXT_7_DAYS(958),
        GRID_PRESETS_CLOSED_PAST_7_DAYS(959),
        GRID_PRESETS_MODIFIED_PAST_7_DAYS(960),
        GRID_PRESETS_DELETED(961),
        @Deprecated
        GRID_PRESETS_DEFAULT_DEPRECATED(962),
        GRID_PRESETS_DEFAULT(963),
        GRID_PRESETS_DEFAULT_PROJECT(964),
        GRID_PRESETS_DEFAULT_ISSUE(965),
        GRID_PRESETS_DEFAULT_MILESTONE(966),
        GRID_PRESETS_DEFAULT_PACKAGE(967),
        GRID_PRESETS_DEFAULT_MILESTONES(968);
        
        
        /**
         * These shortcuts are static fields of the enum, so Java initialises them after all
         * constants are built. That is why calling getKey() on GROUND, ROOT and the others here is
         * valid and returns the constructor values, for example KEY_ROOT is 3 and KEY_EVERYONE is
         * 201.
         */
        public static final long KEY_GROUND = GROUND.getKey();
        public static final long KEY_ROOT = ROOT.getKey();
        public static final long KEY_ADMIN = ADMIN.getKey();
        public static final long KEY_SYSTEM = SYSTEM.getKey();
        
        public static final long KEY_MANAGER = GRP_MANAGER.getKey();
        public static final long KEY_EVERYONE = GRP_EVERYONE.getKey();
        public static final long KEY_EXECUTOR = GRP_EXECUTOR.getKey(); 
        public static final long KEY_EXECUTOR_EX = GRP_EXECUTOR_EX.getKey();       
        
        /**
         * Returns the fixed key passed to the constructor. This is the value stored as record ids
         * and used in membership links, not ordinal().
         */
        public long getKey(){
            return m_key;
        }
        
        protected long m_key;
        ReservedKeys(long nkey){
            m_key = nkey;
        }
        
    }

    public static final String ADMIN_NAME = "Admin";

    
    /** Pre-defined groups
     */
    public static class Groups {
        /**
         * Administrators is the only group here with a user member: addMember queues a user
         * membership that puts the ADMIN user (key 110) into this group (key 120).
         */
        public static Group Administrators = new Group(ReservedKeys.ADMINISTRATORS.getKey(), "Administrators").addMember(ReservedKeys.ADMIN.getKey());
        @Deprecated
        public static Group Analysts = new Group(ReservedKeys.GRP_ANALYSTS.getKey(), "Analysts");
        @Deprecated
        public static Group DiscussionModerators = new Group(ReservedKeys.GRP_DISCUSSION_MODERATORS.getKey(), "Discussion Moderators");
        @Deprecated
        public static Group DiscussionParticipants = new Group(ReservedKeys.GRP_DISCUSSION_PARTICIPANTS.getKey(), "Discussion Participants");
        @Deprecated
        public static Group DocumentationWriters = new Group(ReservedKeys.GRP_DOCUMENTATION_WRITERS.getKey(), "Documentation Writers");
        @Deprecated
        public static Group ForumParticipants = new Group(ReservedKeys.GRP_FORUM_PARTICIPANTS.getKey(), "Forum Participants");
        @Deprecated
        public static Group GenericFieldReaders = new Group(ReservedKeys.GRP_GENERICFIELD_READERS.getKey(), "Generic Field Readers");
        @Deprecated
        public static Group IssueCreators = new Group(ReservedKeys.GRP_ISSUE_CREATORS.getKey(), "Issue Creators");
        @Deprecated
        public static Group ProjectManagers = new Group(ReservedKeys.GRP_PROJECT_MANAGERS.getKey(), "Project Managers");
        /**
         * The second link is placed under PUBLIC_SECTION (key 7) instead of ROOT. It makes
         * Everyone a member of Project Readers, and only this membership is stored outside ROOT.
         */
        public static Group ProjectReaders = new Group(ReservedKeys.GRP_PROJECT_READERS.getKey(), "Project Readers")
            .includeGroup(ReservedKeys.GRP_TEAM_MEMBERS.getKey())
            .includeGroup(ReservedKeys.PUBLIC_SECTION.getKey(), ReservedKeys.GRP_EVERYONE.getKey())
            ;
        public static Group PublicFolderReaders = new Group(ReservedKeys.GRP_PUBLICFOLDER_READERS.getKey(), "Public Folder Readers");
        @Deprecated
        public static Group ScriptReaders = new Group(ReservedKeys.GRP_SCRIPT_READERS.getKey(), "Script Readers");
        @Deprecated
        public static Group TeamLeaders = new Group(ReservedKeys.GRP_TEAM_LEADERS.getKey(), "Team Leaders");
        /**
         * includeGroup stores only the member key, so Team Members can refer to Workflow Managers,
         * which is declared further down, without depending on the order in which these static
         * fields are built.
         */
        public static Group TeamMembers = new Group(ReservedKeys.GRP_TEAM_MEMBERS.getKey(), "Team Members")
                .includeGroup(ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey())
                .includeGroup(ReservedKeys.GRP_EXECUTOR.getKey())
                .includeGroup(ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey())
                .includeGroup(ReservedKeys.GRP_MODERATOR.getKey())
                .includeGroup(ReservedKeys.GRP_CLIENT.getKey())
        ;
        
        public static Group WorkflowManagers = new Group(ReservedKeys.GRP_WORKFLOW_MANAGERS.getKey(), "Workflow Managers")
                .includeGroup(ReservedKeys.GRP_EXECUTOR_EX.getKey())
                .includeGroup(ReservedKeys.GRP_MANAGER.getKey())
                ;
        @Deprecated
        public static Group WorkflowReaders = new Group(ReservedKeys.GRP_WORKFLOW_READERS.getKey(), "Workflow Readers");
        @Deprecated
        public static Group TimesheetReaders = new Group(ReservedKeys.GRP_TIMESHEET_READERS.getKey(), "Timesheet Readers");
        public static Group Everyone = new Group(ReservedKeys.GRP_EVERYONE.getKey(), "Everyone")
                .includeGroup(ReservedKeys.GRP_REGISTERED_USERS.getKey());
        public static Group RegisteredUsers = new Group(ReservedKeys.GRP_REGISTERED_USERS.getKey(), "Registered Users");
        @Deprecated
        public static Group FolderCreators = new Group(ReservedKeys.GRP_FOLDER_CREATORS.getKey(), "Folder Creators");
        public static Group Users = new Group(ReservedKeys.GRP_USERS.getKey(), "Users");
        public static Group Assignees = new Group(ReservedKeys.GRP_ASSIGNEES.getKey(), "Assignees");
        public static Group Creators = new Group(ReservedKeys.GRP_CREATORS.getKey(), "Creators");
        public static Group Owners = new Group(ReservedKeys.GRP_OWNERS.getKey(), "Owners");
        public static Group ResponsiblePersons = new Group(ReservedKeys.GRP_RESPONSIBLE_PERSONS.getKey(), "Responsible Persons");
        @Deprecated
        public static Group AttachmentManagers = new Group(ReservedKeys.GRP_ATTACHMENT_MANAGERS.getKey(), "Attachment Managers");
        @Deprecated
        public static Group MIB = new Group(ReservedKeys.GRP_MIB.getKey(), "MIB");
        /**
         * Membership links form a graph by key: Team Members holds Workflow Managers and Executor,
         * both of which include Executor+; Workflow Managers, Executor+, Documentation Writer,
         * Moderator and Customer include Manager; and Manager includes Users and Responsible
         * Persons.
         */
        public static Group Manager = new Group(ReservedKeys.GRP_MANAGER.getKey(), "Manager")
            .includeGroup(ReservedKeys.GRP_USERS.getKey())
            .includeGroup(ReservedKeys.GRP_RESPONSIBLE_PERSONS.getKey())
            ;
        public static Group Executor = new Group(ReservedKeys.GRP_EXECUTOR.getKey(), "Executor")
            .includeGroup(ReservedKeys.GRP_EXECUTOR_EX.getKey())
            ;
        public static Group DocumentationWriter = new Group(ReservedKeys.GRP_DOCUMENTATION_WRITER.getKey(), "Documentation Writer")
                .includeGroup(ReservedKeys.GRP_MANAGER.getKey())
                ;
        public static Group Moderator = new Group(ReservedKeys.GRP_MODERATOR.getKey(), "Moderator")
                .includeGroup(ReservedKeys.GRP_MANAGER.getKey())
                ;
        public static Group Customer = new Group(ReservedKeys.GRP_CUSTOMER.getKey(), "Customer")
                .includeGroup(ReservedKeys.GRP_MANAGER.getKey())
                ;                
        public static Group Client = new Group(ReservedKeys.GRP_CLIENT.getKey(), "Client")
                .includeGroup(ReservedKeys.GRP_CUSTOMER.getKey())
                ;        
        public static Group ForumParticipant = new Group(ReservedKeys.GRP_FORUM_PARTICIPANT.getKey(), "Forum Participant");
        @Deprecated
        public static Group Analyst = new Group(ReservedKeys.GRP_ANALYST.getKey(), "Analyst");
        
        public static Group ConnectedUsers = new Group(ReservedKeys.GRP_CONNECTED_USERS.getKey(), "Connected Users");
        public static Group Management = new Group(ReservedKeys.GRP_MANAGEMENT.getKey(), "Management");
        @Deprecated
        public static Group MilestoneManagers = new Group(ReservedKeys.GRP_MILESTONE_MANAGERS.getKey(), "Milestone Managers");
        
        /**
         * The commands for Executor+ are queued as: create the group, add Assignees, add Manager,
         * then deactivate the Assignees membership. The deactivation is a separate command, and
         * its target record id is looked up only when that command runs, which is after the add
         * command ahead of it.
         */
        public static Group ExecutorEx =  new Group(
                ReservedKeys.GRP_EXECUTOR_EX.getKey(),
                "Executor+")
            .includeGroup(ReservedKeys.GRP_ASSIGNEES.getKey())
            .includeGroup(ReservedKeys.GRP_MANAGER.getKey())
            .excludeGroup(ReservedKeys.GRP_ASSIGNEES.getKey())
            ;
    }
    /**
     * A group definition built as a DBOFile that carries a list of pending file commands. The
     * constructor queues the group's own creation first, so every membership command added through
     * the chained methods comes after it.
     */
    public static class Group extends DBOFile{

        /**
         * The key string is FTGroup's fully qualified class name plus ".keys." plus the display
         * name, so "Administrators" gives that class name followed by ".keys.Administrators". It
         * is passed both as the first argument and as the TFileKey.key value, so renaming a group
         * changes its key string. The remaining pairs set TFile.id to lid and TFile.name to sname.
         */
        public Group(long lid, String sname) {
            super(FTGroup.class.getName() + ".keys."+ sname, FTGroup.class,
                    TFile.id, lid, TFileKey.key, FTGroup.class.getName() + ".keys." + sname, TFile.name, sname);
            
            id = lid;
            name= sname;
            // id and name are assigned before this line and before any chained call, because the
            // membership methods read id when they build their commands.
            addCommand(createFile(ReservedKeys.ROOT.getKey()));
            
        }
        
        /**
         * Queues an add of an FTUserMembership record under ROOT that links the user key to this
         * group's id, then returns this so calls can be chained.
         */
        public Group addMember(long usrId) {
            HashMap<String, Object> vals = new HashMap<>();
            vals.put(FTUserMembership.f_group_id.getName(), id);
            vals.put(FTUserMembership.f_member_id.getName(), usrId);
            addCommand(new IFileCommand.AddFile(ReservedKeys.ROOT.getKey(), null, FTUserMembership.class, vals));
            return this;
        }

        /**
         * Shorthand that places the membership record under ROOT; use the two-argument form to put
         * it under another node.
         */
        public Group includeGroup(long memberId) {
            return includeGroup(ReservedKeys.ROOT.getKey(), memberId);
        }
        /**
         * Queues an add of an FTGroupMembership record under nodeId, with this group's id as
         * f_group_id and the included group's key as f_member_id. Each call adds one more command;
         * calling it twice with the same key queues two separate adds.
         */
        public Group includeGroup(long nodeId, long memberId) {
            HashMap<String, Object> vals = new HashMap<>();
            vals.put(FTGroupMembership.f_group_id.getName(), id);
            vals.put(FTGroupMembership.f_member_id.getName(), memberId);
            addCommand(new IFileCommand.AddFile(nodeId, null, FTGroupMembership.class, vals));
            return this;
        }

        /**
         * Queues a DeactivateFile command for the membership that links memberId to this group.
         * The record's id is not known yet when this runs, so the command gets an IId that looks
         * it up later through fileId.
         */
        public Group excludeGroup(long memberId) {
            addCommand(new IFileCommand.DeactivateFile(fileId(memberId)));
            return this;
        }

        // Resolves the id of this group's membership record for the member lazily, when the command runs
        IFileCommand.IId fileId(final long memberId) {
            return new IFileCommand.IId() {
                @Override
                public long getId() {
                    // Logs the group id and member id at trace level before the lookup, so the log
                    // shows which membership was being resolved.
                    ApiAlgs.getLog(this).trace(String.format("GroupMembership. Group: %d, Member: %d", id, memberId));
                    HashMap<String, Object> map = new HashMap<>();
                    map.put(FTGroupMembership.f_group_id.getName(), id);
                    map.put(FTGroupMembership.f_member_id.getName(), memberId);
                    // The lookup matches on group id and member id and also filters on is_active
                    // set to 2, so only membership records with that is_active value are found.
                    map.put(TFile.is_active.getName(), 2);
                    // Looks up the id through the IFileApi.IGeneral interface that ApiStack
                    // returns at call time, searching FTGroupMembership records under ROOT. Only
                    // memberships placed under ROOT can be found, so a link made with
                    // includeGroup(nodeId, ...) under another node is not matched here.
                    return ExDBOAFiletypes.getFileId(ApiStack.getInterface(IFileApi.IGeneral.class), ReservedKeys.ROOT.getKey(), FTGroupMembership.class, map);
                }
            };
        }

        /**
         * Set once in the constructor to the ReservedKeys value. The membership commands and the
         * inner IId object read it as the group side of each link.
         */
        public final long id;
        public final String name;
      };
    
}
