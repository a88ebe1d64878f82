/*
 * Kernel plugin that wires the server core together. It declares extension points and fills them
 * with triggers, database objects, services, field functions, localizations and backup handlers.
 * It also registers database tables and a long chain of data-preparation procedures, and builds
 * the per-mode Api layers through which the rest of the server finds its implementations. The
 * hooks depend on each other: the ISORegistration overload reads the PKEPLocalizations point, and
 * init and finitApi use objects that only prepareApi creates. Shared state lives in fields: one
 * bundle, bundle cache, resolver set, services object and trigger set are placed in several mode
 * stacks, both caches share one lock, and the blob id generator shares its TBlobId with the
 * registration step. Nested classes provide periodic flushes and per-transaction extenders.
 */
package com.beldevex.server.plugins.kernel;

import com.evtanix.calendar.CalendarManager;
import com.evtanix.calendar.CalendarService;
import com.evtanix.calendar.ICalendarManager;
import com.evtanix.calendar.TrgGapiCalendarIdSet;
import com.evtanix.history.CDHistTaskActivity;
import com.evtanix.n10n.ExNewItemNotification;
import com.evtanix.n10n.PKEPNotifications;
import com.evtanix.recurring.ExFileRecurring;
import com.evtanix.recurring.TrgFileRecurringPostFlush;
import com.evtanix.recurring.TrgFileRecurringPreProcessing;
import com.evtanix.recurring.Upg_120403_TFileRecurring;
import com.evtanix.tm.CDTMSpentTime;
import com.evtanix.tm.CDTMUser7Days;
import com.evtanix.tm.FTTMSpentTime;
import com.evtanix.wfp.Upg_110816_FTFile_WorkflowFields;
import com.evtanix.wfp.Upg_110818_CDWfpAvailableWorkflows;
import com.evtanix.wfp.Upg_110829_DefaultWorkflow;
import com.evtanix.wfp.Upg_111108_WorkflowDefaults;
import com.evtanix.wfp.Upg_111128_CDWfpGenerateLocalization;
import com.evtanix.wfp.Upg_111214_CDOutline_WFFields;
import com.evtanix.wfp.Upg_111222_UpgradeFields;
import com.evtanix.wfp.Upg_111224_CDWfpWorkflowContextInfo;
import com.evtanix.wfp.Upg_120112_CDWfpTransition;
import com.beldevex.db.ddl.TableDef;
import com.beldevex.db.ddl.UpgradeRunner;
import com.beldevex.dbo.DBOUpgProcedure;
import com.beldevex.dbo.PKEPDBOActualizers;
import com.beldevex.dbo.PKEPDBObjects;
import com.beldevex.dbo.datasets.PKEPDatasetProviders;
import com.beldevex.server.TFPlugin;
import com.beldevex.server.plugins.kernel.ac.AccessResolvers;
import com.beldevex.server.plugins.kernel.ac.ActualFileSecretLevelFactory;
import com.beldevex.server.plugins.kernel.ac.ActualUserAccessLevelFactory;
import com.beldevex.server.plugins.kernel.ac.ContextTeamMembersCalcFactory;
import com.beldevex.server.plugins.kernel.ac.DirectAccessRightsFactory;
import com.beldevex.server.plugins.kernel.ac.FTUserToProjectAccessResolver;
import com.beldevex.server.plugins.kernel.ac.GroupMembershipFactory;
import com.beldevex.server.plugins.kernel.ac.ReferenceAccessRightsFactory;
import com.beldevex.server.plugins.kernel.ac.ResourceAccessFactory;
import com.beldevex.server.plugins.kernel.ac.UserMembershipFactory;
import com.beldevex.server.plugins.kernel.cd.AvailableLocalizations;
import com.beldevex.server.plugins.kernel.cd.AvailablePublicSectionLocales;
import com.beldevex.server.plugins.kernel.cd.BLOBHistory;
import com.beldevex.server.plugins.kernel.cd.BLOBHistoryValue;
import com.beldevex.server.plugins.kernel.cd.CDActiveMilestones;
import com.beldevex.server.plugins.kernel.cd.CDOutline;
import com.beldevex.server.plugins.kernel.cd.CDPublicInfo;
import com.beldevex.server.plugins.kernel.cd.CDTaskDefaults;
import com.beldevex.server.plugins.kernel.cd.CDWhoIsWorkingOnWhat;
import com.beldevex.server.plugins.kernel.cd.ConfirmRegistration;
import com.beldevex.server.plugins.kernel.cd.ContextTeamMembers;
import com.beldevex.server.plugins.kernel.cd.FileSection;
import com.beldevex.server.plugins.kernel.cd.GroupMembership;
import com.beldevex.server.plugins.kernel.cd.Index;
import com.beldevex.server.plugins.kernel.cd.LastVisitTime;
import com.beldevex.server.plugins.kernel.cd.LocalizedPackage;
import com.beldevex.server.plugins.kernel.cd.MilestoneFiles;
import com.beldevex.server.plugins.kernel.cd.MyProjects;
import com.beldevex.server.plugins.kernel.cd.MyTasks;
import com.beldevex.server.plugins.kernel.cd.ProgressiveList;
import com.beldevex.server.plugins.kernel.cd.ProjectOverview;
import com.beldevex.server.plugins.kernel.cd.RecentlyChangedDocsByUser;
import com.beldevex.server.plugins.kernel.cd.Session;
import com.beldevex.server.plugins.kernel.cd.SystemStringInfo;
import com.beldevex.server.plugins.kernel.cd.UserConnections;
import com.beldevex.server.plugins.kernel.cd.UserList;
import com.beldevex.server.plugins.kernel.cd.UserMembership;
import com.beldevex.server.plugins.kernel.cd.UserProperties;
import com.beldevex.server.plugins.kernel.ep.api.PKEPAPIs;
import com.beldevex.server.plugins.kernel.ep.br.PKEPBackupRestore;
import com.beldevex.server.plugins.kernel.ep.ft.PKEPFiletypes;
import com.beldevex.server.plugins.kernel.ep.loc.PKEPLocalizations;
import com.beldevex.server.plugins.kernel.ep.provider.FilesysProvider;
import com.beldevex.server.plugins.kernel.ep.tr_ext.PKEPTranInners;
import com.beldevex.server.plugins.kernel.ep.tr_ext.PKEPTranOuters;
import com.beldevex.server.plugins.kernel.ep.trg.PKEPTriggers;
import com.beldevex.server.plugins.kernel.ep.view.PKEPFieldFunctions;
import com.beldevex.server.plugins.kernel.ext.api.LicenseInfo;
import com.beldevex.server.plugins.kernel.ext.api.ProjectStructureVersions;
import com.beldevex.server.plugins.kernel.ext.br.BackupRestoreBlobs;
import com.beldevex.server.plugins.kernel.ext.br.BackupRestoreCleanupFolders;
import com.beldevex.server.plugins.kernel.ext.br.BackupRestoreParameters;
import com.beldevex.server.plugins.kernel.ext.trg.TrgAvatarSize;
import com.beldevex.server.plugins.kernel.ext.trg.TrgDefaultMilestone;
import com.beldevex.server.plugins.kernel.ff.FileKey;
import com.beldevex.server.plugins.kernel.ff.FileModified;
import com.beldevex.server.plugins.kernel.ff.FileName;
import com.beldevex.server.plugins.kernel.ff.FullFilePath;
import com.beldevex.server.plugins.kernel.ff.LFileName;
import com.beldevex.server.plugins.kernel.ff.LNamedDbIdName;
import com.beldevex.server.plugins.kernel.ff.ParentFileId;
import com.beldevex.server.plugins.kernel.ff.PathToParent;
import com.beldevex.server.plugins.kernel.ff.PathToProject;
import com.beldevex.server.plugins.kernel.ff.PathToProjectAndName;
import com.beldevex.server.plugins.kernel.ff.ProjectStructureVersion;
import com.beldevex.server.plugins.kernel.ff.SameAsPrevious;
import com.beldevex.server.plugins.kernel.ff.UserSignature;
import com.beldevex.server.plugins.kernel.fileapi.AccessControl;
import com.beldevex.server.plugins.kernel.fileapi.Diag;
import com.beldevex.server.plugins.kernel.fileapi.Erase;
import com.beldevex.server.plugins.kernel.fileapi.General;
import com.beldevex.server.plugins.kernel.fileapi.Meta;
import com.beldevex.server.plugins.kernel.files.FTAnnouncement;
import com.beldevex.server.plugins.kernel.files.FTAssistant;
import com.beldevex.server.plugins.kernel.files.FTAttachment;
import com.beldevex.server.plugins.kernel.files.FTChat;
import com.beldevex.server.plugins.kernel.files.FTComment;
import com.beldevex.server.plugins.kernel.files.FTCompany;
import com.beldevex.server.plugins.kernel.files.FTDepartment;
import com.beldevex.server.plugins.kernel.files.FTDocumentation;
import com.beldevex.server.plugins.kernel.files.FTEveryFiletype;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.plugins.kernel.files.FTFiletype;
import com.beldevex.server.plugins.kernel.files.FTFlatViewDef;
import com.beldevex.server.plugins.kernel.files.FTFolder;
import com.beldevex.server.plugins.kernel.files.FTForum;
import com.beldevex.server.plugins.kernel.files.FTGroup;
import com.beldevex.server.plugins.kernel.files.FTGroupMembership;
import com.beldevex.server.plugins.kernel.files.FTIACL;
import com.beldevex.server.plugins.kernel.files.FTIssue;
import com.beldevex.server.plugins.kernel.files.FTIssueResult;
import com.beldevex.server.plugins.kernel.files.FTIssueSubtype;
import com.beldevex.server.plugins.kernel.files.FTTag;
import com.beldevex.server.plugins.kernel.files.FTIssues;
import com.beldevex.server.plugins.kernel.files.FTMilestone;
import com.beldevex.server.plugins.kernel.files.FTMilestones;
import com.beldevex.server.plugins.kernel.files.FTMove;
import com.beldevex.server.plugins.kernel.files.FTPackage;
import com.beldevex.server.plugins.kernel.files.FTPasswordRecoveryConfirmation;
import com.beldevex.server.plugins.kernel.files.FTPasswordRecoveryRequest;
import com.beldevex.server.plugins.kernel.files.FTProject;
import com.beldevex.server.plugins.kernel.files.FTProjectRoot;
import com.beldevex.server.plugins.kernel.files.FTReport;
import com.beldevex.server.plugins.kernel.files.FTRequirement;
import com.beldevex.server.plugins.kernel.files.FTRequirements;
import com.beldevex.server.plugins.kernel.files.FTRoot;
import com.beldevex.server.plugins.kernel.files.FTScriptRunner;
import com.beldevex.server.plugins.kernel.files.FTService;
import com.beldevex.server.plugins.kernel.files.FTSysData;
import com.beldevex.server.plugins.kernel.files.FTTopic;
import com.beldevex.server.plugins.kernel.files.FTUser;
import com.beldevex.server.plugins.kernel.files.FTUser_TrgCheckUniqueness;
import com.beldevex.server.plugins.kernel.files.FTUser_TrgValidateKeyNameMail;
import com.beldevex.server.plugins.kernel.files.FTUserMembership;
import com.beldevex.server.plugins.kernel.files.FTUserProperty;
import com.beldevex.server.plugins.kernel.files.FTUserToProject;
import com.beldevex.server.plugins.kernel.files.FTWiki;
import com.beldevex.server.plugins.kernel.files.FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.filesystem.AuthenticatorFactory;
import com.beldevex.server.plugins.kernel.filesystem.BlobData;
import com.beldevex.server.plugins.kernel.filesystem.CollectionHeaderFactory;
import com.beldevex.server.plugins.kernel.filesystem.CollectionHeadersFactory;
import com.beldevex.server.plugins.kernel.filesystem.Command;
import com.beldevex.server.plugins.kernel.filesystem.FileDataFactory;
import com.beldevex.server.plugins.kernel.filesystem.FileModificationFactory;
import com.beldevex.server.plugins.kernel.filesystem.FileTriggers;
import com.beldevex.server.plugins.kernel.filesystem.Filetype;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeFactory;
import com.beldevex.server.plugins.kernel.filesystem.FiletypeHeadersFactory;
import com.beldevex.server.plugins.kernel.filesystem.FlatCache;
import com.beldevex.server.plugins.kernel.filesystem.IsActiveFactory;
import com.beldevex.server.plugins.kernel.filesystem.ParentsFactory;
import com.beldevex.server.plugins.kernel.filesystem.ParentsInfoFactory;
import com.beldevex.server.plugins.kernel.filesystem.StdParentGetter;
import com.beldevex.server.plugins.kernel.filesystem.TableRowFactory;
import com.beldevex.server.plugins.kernel.filesystem.TreeCache;
import com.beldevex.server.plugins.kernel.filesystem.TrgFileProtectRedirectId;
import com.beldevex.server.plugins.kernel.filesystem.UserProperty;
import com.beldevex.server.plugins.kernel.filesystem.VersionedBlob;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBORootPrepare;
import com.beldevex.server.plugins.kernel.filesystem.dbo.ExDBOAFiletypes;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_LONG;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_NVARCHAR;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SMALLINT;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_SYSTEMDATETIME;
import com.beldevex.server.plugins.kernel.flatviews.FlatViewFileSystemConnector;
import com.beldevex.server.plugins.kernel.flatviews.FlatViewsManager;
import com.beldevex.server.plugins.kernel.flatviews.IndexStorage;
import com.beldevex.server.plugins.kernel.flatviews.QueuedCreator;
import com.beldevex.server.plugins.kernel.history.HistoryWriter;
import com.beldevex.server.plugins.kernel.l10n.messages_pl;
import com.beldevex.server.plugins.kernel.l10n.srvmessages_en;
import com.beldevex.server.plugins.kernel.l10n.srvmessages_ru;
import com.beldevex.server.plugins.kernel.outline.OlRawResponseBuilder;
import com.beldevex.server.plugins.kernel.procedures.Alpha2Update;
import com.beldevex.server.plugins.kernel.procedures.Alpha3Update;
import com.beldevex.server.plugins.kernel.procedures.Alpha4Update;
import com.beldevex.server.plugins.kernel.procedures.Alpha5Update;
import com.beldevex.server.plugins.kernel.procedures.ChangeBlobGenerator;
import com.beldevex.server.plugins.kernel.procedures.ChangeForeignKeysFlag;
import com.beldevex.server.plugins.kernel.procedures.ChangeSeverity;
import com.beldevex.server.plugins.kernel.procedures.InitializeFilesystem;
import com.beldevex.server.plugins.kernel.procedures.PrepareRoot;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_000_04;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_000_05;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_000_06;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_000_06_2;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_001_00;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_001_01;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_001_02;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_001_03;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_002_00;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_00;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_01;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_02;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_03;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_04;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_05;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_06;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_07;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_08;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_003_09;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_004_00;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_004_01;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_004_02;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_004_03;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_004_04;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_005;
import com.beldevex.server.plugins.kernel.procedures.Upgrade_005_00;
import com.beldevex.server.plugins.kernel.procedures.v006.DPPSetMSSQLIsolation;
import com.beldevex.server.plugins.kernel.procedures.v006.DppChangeClassifiersKeys;
import com.beldevex.server.plugins.kernel.procedures.v006.UpgContextTeamMembersAccess;
import com.beldevex.server.plugins.kernel.procedures.v006.UpgFTFile_avatar;
import com.beldevex.server.plugins.kernel.procedures.v006.UpgMilestoneManagersPermissions;
import com.beldevex.server.plugins.kernel.procedures.v006.UpgReportClassifierFlags;
import com.beldevex.server.plugins.kernel.procedures.v006.UpgRevokePMAccessToMilestone;
import com.beldevex.server.plugins.kernel.procedures.v006.UpgUpdateBuiltInReports;
import com.beldevex.server.plugins.kernel.procedures.v006.UpgUserAuthenticatorAccess;
import com.beldevex.server.plugins.kernel.procedures.v006.Upg_TFileDefaults_always_notify;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_120409_redirect_id;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_120514_ProgressiveList_as_active;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_120516_ClassifiersToRoot;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_120604_FTReport_everyone;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_AddProgressiveListKey;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_BlobIdGeneratorBreak;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_ContextTeamMembersDS;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_FTMoveCollectionType;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_FTUser_soap_enabled;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_FTWorkflowPackage;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_Groups;
import com.beldevex.server.plugins.kernel.procedures.v007.Upg_ThreadWatcher;
import com.beldevex.server.plugins.kernel.procedures.v008.Upg_FTUserPasswordUpdate;
import com.beldevex.server.plugins.kernel.procedures.v010.Upg_CalendarService;
import com.beldevex.server.plugins.kernel.recurring.PKEPRecurringTasks;
import com.beldevex.server.plugins.kernel.services.ActorsNotification;
import com.beldevex.server.plugins.kernel.services.AutoRegistration;
import com.beldevex.server.plugins.kernel.services.BlobCompressor;
import com.beldevex.server.plugins.kernel.services.EP_ServiceManager;
import com.beldevex.server.plugins.kernel.services.FlatViewFeeder;
import com.beldevex.server.plugins.kernel.services.FlatViewTreeModifier;
import com.beldevex.server.plugins.kernel.services.Mailer;
import com.beldevex.server.plugins.kernel.services.PKEPServices;
import com.beldevex.server.plugins.kernel.services.RootService;
import com.beldevex.server.plugins.kernel.services.Services;
import com.beldevex.server.plugins.kernel.services.ThrdWatcher;
import com.beldevex.server.plugins.kernel.services.TranDispatcher;
import com.beldevex.server.plugins.kernel.tables.BlobHead;
import com.beldevex.server.plugins.kernel.tables.BlobVer;
import com.beldevex.server.plugins.kernel.tables.TBlobId;
import com.beldevex.server.plugins.kernel.tables.TCollection;
import com.beldevex.server.plugins.kernel.tables.TCommand;
import com.beldevex.server.plugins.kernel.tables.TEmailInvitation;
import com.beldevex.server.plugins.kernel.tables.TEveryField;
import com.beldevex.server.plugins.kernel.tables.TFile;
import com.beldevex.server.plugins.kernel.tables.TFileKey;
import com.beldevex.server.plugins.kernel.tables.TFiletype;
import com.beldevex.server.plugins.kernel.tables.TFlatViewLocker;
import com.beldevex.server.plugins.kernel.tables.TGroupMembership;
import com.beldevex.server.plugins.kernel.tables.TIACL;
import com.beldevex.server.plugins.kernel.tables.TSessions;
import com.beldevex.server.plugins.kernel.tables.TTableDef;
import com.beldevex.server.plugins.kernel.tables.TTrigger;
import com.beldevex.server.plugins.kernel.tables.TUser;
import com.beldevex.server.plugins.kernel.tables.TUserMembership;
import com.beldevex.server.plugins.kernel.tables.TUserProperty;
import com.beldevex.server.plugins.kernel.tables.TUserStat;
import com.beldevex.server.plugins.kernel.upg_procedures.BreakIdGenerator;
import com.beldevex.server.soap.VObject;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.server.srvapi.IBlobData;
import com.beldevex.server.srvapi.IBlobIdGenerator;
import com.beldevex.server.srvapi.IFlatCache;
import com.beldevex.server.srvapi.IOlRawResponseBuilder;
import com.beldevex.server.srvapi.IPlugin;
import com.beldevex.server.srvapi.ISOQuery;
import com.beldevex.server.srvapi.ISORegistration;
import com.beldevex.server.srvapi.IServer;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.ISrvSmartTranFactory;
import com.beldevex.server.srvapi.ITreeCache;
import com.beldevex.server.srvapi.IUserProperty;
import com.beldevex.server.srvapi.IVersionedBlob;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.ac.IAccessResolvers;
import com.beldevex.server.srvapi.ac.IActualFileSecretLevel;
import com.beldevex.server.srvapi.ac.IActualUserAccessLevel;
import com.beldevex.server.srvapi.ac.IContextTeamMembersCalc;
import com.beldevex.server.srvapi.ac.IDirectAccessRights;
import com.beldevex.server.srvapi.ac.IGroupMembership;
import com.beldevex.server.srvapi.ac.IReferenceAccessRights;
import com.beldevex.server.srvapi.ac.IResourceAccess;
import com.beldevex.server.srvapi.ac.IUserMembership;
import com.beldevex.server.srvapi.ac.err_messages;
import com.beldevex.server.srvapi.ac.err_messages_ru;
import com.beldevex.server.srvapi.auth.IAuthenticator;
import com.beldevex.server.srvapi.auth.IAuthenticators;
import com.beldevex.server.srvapi.auth.ICurrentUser;
import com.beldevex.server.srvapi.auth.IDbUser;
import com.beldevex.server.srvapi.auth.ILDAPCtx;
import com.beldevex.server.srvapi.auth.IMsgDigests;
import com.beldevex.server.srvapi.auth.IPersistentSessions;
import com.beldevex.server.srvapi.auth.ISessions;
import com.beldevex.server.srvapi.filesystem.ICollectionHeader;
import com.beldevex.server.srvapi.filesystem.ICollectionHeaders;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.server.srvapi.filesystem.IFileDataFactory;
import com.beldevex.server.srvapi.filesystem.IFileModificationFactory;
import com.beldevex.server.srvapi.filesystem.IFileTriggers;
import com.beldevex.server.srvapi.filesystem.IFiletype;
import com.beldevex.server.srvapi.filesystem.IFiletypeHeaders;
import com.beldevex.server.srvapi.filesystem.IFiletypeManager;
import com.beldevex.server.srvapi.filesystem.IIsActive;
import com.beldevex.server.srvapi.filesystem.IParents;
import com.beldevex.server.srvapi.filesystem.ITableRow;
import com.beldevex.server.srvapi.filesystem.efiles_messages;
import com.beldevex.server.srvapi.filesystem.efiles_messages_ru;
import com.beldevex.server.srvapi.flatviews.IFlatViewFileSystemConnector;
import com.beldevex.server.srvapi.flatviews.IFlatViewsManager;
import com.beldevex.server.srvapi.flatviews.IIndexStorage;
import com.beldevex.server.srvapi.flatviews.IQueuedCreator;
import com.beldevex.server.srvapi.i18n.IL10nFile;
import com.beldevex.server.srvapi.i18n.IServerBundle;
import com.beldevex.server.srvapi.i18n.IServerBundleCache;
import com.beldevex.server.srvapi.i18n.L10nFileParser;
import com.beldevex.server.srvapi.i18n.ServerBundle;
import com.beldevex.server.srvapi.i18n.ServerBundleCache;
import com.beldevex.server.srvapi.services.IServices;
import com.beldevex.utils.Api;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every registration here goes through the inherited putExtension, putExtensionPoint and
 * getRootExtensionPoint; the class itself mostly builds objects and hands them over.
 */
public class ServerCorePlugin extends TFPlugin implements IPlugin {

	/**
	 * Static, so the version string can be read without a plugin instance; getVersion returns the
	 * same value, so the two cannot differ.
	 */
	public static String getServerVersion() {
		return "15.1" ;
	}
	
	@Override
	public String getVersion(){
		// Delegates to the static method so that the version is defined in a single place.
		return getServerVersion();
	}
	 
	/**
	 * One bundle instance is shared by the whole plugin: it is set unchanged in the Upgrade,
	 * Registration and Running stacks, so localizations registered in one mode stay visible in the
	 * others.
	 */
	private ServerBundle m_bundle = new ServerBundle();
	/**
	 * Field initializers run in textual order, so m_bundle is already assigned when this cache is
	 * built around it; moving this declaration above m_bundle would pass null.
	 */
	private ServerBundleCache m_bundleCache = new ServerBundleCache(m_bundle);
	/**
	 * Created once and exposed as IVersionedBlob in the running Api; every running stack sees the
	 * same object.
	 */
	private VersionedBlob m_versionedBlob = new VersionedBlob();
	/**
	 * Resolvers added during registration through ApiStack land in this object, because the
	 * Registration stack exposes it. prepareApi exposes the same object again, so those additions
	 * stay in force when the server runs.
	 */
	private AccessResolvers m_accessResolvers = new AccessResolvers();
	/**
	 * Shared by the Upgrade, Registration and Running stacks as IServices.
	 */
	private Services m_services = new Services();
	/**
	 * Same sharing as the resolvers: init adds triggers to whatever IFileTriggers the current
	 * stack gives, and both the Registration stack and the running Api return this object.
	 */
	private IFileTriggers m_triggers = new FileTriggers();
	
	/**
	 * Supplied by the constructor. It receives the periodic tasks and mode switches, and is
	 * exposed as IServer in three modes.
	 */
	private IServer m_server;
	/**
	 * Created in prepareApi, sized from the server parameters and guarded by m_cacheSynchObj.
	 */
	private FlatCache m_flatCache;
	/**
	 * A single lock passed to both the flat cache and the tree cache, so holding it for one cache
	 * also blocks the other.
	 */
	private Lock m_cacheSynchObj;
	/**
	 * Created in prepareApi with the same size parameter and lock as the flat cache.
	 */
	private TreeCache m_treeCache;
	/**
	 * Supplied by the constructor and only republished as IFiletypeManager in the running Api.
	 */
	private IFiletypeManager m_ftManager;
	/**
	 * Built in the constructor over m_tBlobId. It becomes the running IBlobIdGenerator and is also
	 * handed to the blob id break upgrade procedure, so all three uses share one instance.
	 */
	private IdGenerator m_blobIdGenerator;
	/**
	 * The table definition behind m_blobIdGenerator; the same object is registered as a table in
	 * doRegistration(ISORegistration).
	 */
	private TBlobId m_tBlobId;
	/**
	 * Null until prepareApi runs; pushApi in Running mode, init and finitApi all dereference it or
	 * push it.
	 */
	private Api m_runningApi;
	/**
	 * Created in prepareApi, started in init after the index storage is initialized, and stopped
	 * first thing in finitApi.
	 */
	private QueuedCreator m_queuedCreator;
	
	/**
	 * Only stores its arguments and builds the blob id pair; nothing else is touched before the
	 * server calls the registration and Api hooks.
	 */
	public ServerCorePlugin(IServer server, IFiletypeManager ftManager) {
		m_server = server;
		m_ftManager = ftManager;
		m_tBlobId = new TBlobId();
		// The generator and the table registered later are the same TBlobId object, so replacing
		// one of them alone would leave the other using a separate table definition.
		m_blobIdGenerator = new IdGenerator(100, m_tBlobId);
	}
	
	@Override
	public String[] getDependencies() {
		return new String[0];
	}

	@Override
	public String getPluginName() {
		return "Beldevex Server Core";
	}
	
	/**
	 * Parses one localization source attached to cls and adds it to the server bundle cache. A
	 * null resourceName selects the class's message properties; otherwise the named resource is
	 * parsed.
	 */
	public static void registerMessages(Class cls, String resourceName) {
		// The lookup sits outside the try block, so a failure here propagates to the caller. The
		// method must run while an Api providing IServerBundleCache is on the stack; the Upgrade,
		// Registration and Running stacks built by this class all provide one.
		IServerBundleCache serverBundleCache = (IServerBundleCache) ApiStack.getApi().getIntfImplementor(IServerBundleCache.class);
		
		// A new parser with its own empty map is built for every call, so nothing parsed in one
		// call carries over to the next.
		L10nFileParser l10nFileParser = new L10nFileParser(new HashMap());
		IL10nFile l10nFile = null;
		try {
			// The null check decides the source. For example, registerMessages_ru first passes
			// null, which parses the class's properties, and then passes "messages_ru.l10n", which
			// parses that resource.
			if(null == resourceName) {
				l10nFile = l10nFileParser.parseMessageProperties(cls);
			}
			else {
				l10nFile = l10nFileParser.parseResource(cls, resourceName);
			}
			// The parsed file is registered with a null second argument.
			serverBundleCache.registerL10nFile(l10nFile, null);
			return ;
		}
		catch(Throwable t) {
			// Any Throwable from parsing or registration, including Errors, is logged with the
			// class and resource names and then swallowed, so the caller carries on and a missing
			// localization only shows up in the log.
			ApiAlgs.getLog(ServerCorePlugin.class).error("Error reading l10n from class:"+cls.getName()+", resource:"+resourceName,t);
		}
	}
	
	/**
	 * Registers the class's default messages first and then its Russian resource; each call
	 * catches and logs its own failures, so a broken Russian file does not undo the default one.
	 */
	public static void registerMessages_ru(Class cls) {
		registerMessages(cls, null);
		registerMessages(cls, "messages_ru.l10n");
	}
	
	/**
	 * Runs in registration mode. It registers the kernel tables, queues the data-preparation and
	 * upgrade procedures, registers the value-object classes, adds the periodic flushers and loads
	 * the localization files. Finally it adds access resolvers to the IAccessResolvers that the
	 * Registration stack exposes.
	 */
	public void doRegistration(ISORegistration smartObject) throws TableDef.EDBObjectException {
		
		// Core tables for collections, files, commands, filetypes, table definitions, users,
		// triggers, ACLs, memberships, statistics, fields and invitations.
		smartObject.registerTableDef(new TCollection());
		smartObject.registerTableDef(new TFile());
		smartObject.registerTableDef(new TCommand());
		smartObject.registerTableDef(new TFiletype());
		smartObject.registerTableDef(new TTableDef());
		smartObject.registerTableDef(new TUser());
		smartObject.registerTableDef(new TTrigger());
		smartObject.registerTableDef(new TIACL());
		smartObject.registerTableDef(new TGroupMembership());
		smartObject.registerTableDef(new TUserMembership());
		smartObject.registerTableDef(new TUserStat());
		smartObject.registerTableDef(new TEveryField());
		smartObject.registerTableDef(new TEmailInvitation());
		
		// Read here rather than cached in a field, so the blob folder comes from the parameters
		// current at registration time.
		IServerParameters serverParameters = SrvApiAlgs.getIServerParameters();
		// getDbType borrows a pooled connection, so a database must be reachable at this point.
		// This BlobData object is later found again by its class name in prepareApi and exposed as
		// IBlobData.
		BlobData blobData = new BlobData(serverParameters.getBlobFolder(), 100, getDbType());
		smartObject.registerTableDef(blobData);

		// Head and version tables for blobs, registered after the BlobData definition they
		// accompany.
		smartObject.registerTableDef(new BlobHead());
		smartObject.registerTableDef(new BlobVer());
		smartObject.registerTableDef(new TFileKey());
		
		// Flat-view locking and per-user property tables.
		smartObject.registerTableDef(new TFlatViewLocker());
		smartObject.registerTableDef(new TUserProperty());
		
		// Filesystem initialization and root preparation are the first two data-preparation
		// procedures handed over; everything after them is an upgrade step.
		smartObject.registerDataPreparationProcedure(new InitializeFilesystem("Initialize filesystem") );
		smartObject.registerDataPreparationProcedure(new PrepareRoot("Prepare root") );
		
		// The shared TBlobId is registered just before ChangeBlobGenerator, the procedure that
		// follows it in the list.
		smartObject.registerTableDef(m_tBlobId);
		smartObject.registerDataPreparationProcedure(new ChangeBlobGenerator());
		// Procedures are handed to the registrar in exactly the order written. Where the registrar
		// keeps that order when it runs them, a new procedure must go after the ones whose results
		// it relies on.
		smartObject.registerDataPreparationProcedure(new Alpha2Update("Filetype update"));
		smartObject.registerDataPreparationProcedure(new Alpha3Update() );
		smartObject.registerDataPreparationProcedure(new ChangeSeverity() );
		smartObject.registerDataPreparationProcedure(new Alpha4Update() );
		smartObject.registerDataPreparationProcedure(new Alpha5Update() );
		smartObject.registerDataPreparationProcedure(new Upgrade_000_04() );
		smartObject.registerDataPreparationProcedure(new Upgrade_000_05() );
		smartObject.registerDataPreparationProcedure(new Upgrade_000_06() );
		smartObject.registerDataPreparationProcedure(new Upgrade_000_06_2() );
		smartObject.registerDataPreparationProcedure(new Upgrade_001_00() );
		smartObject.registerDataPreparationProcedure(new Upgrade_001_01() );
		smartObject.registerDataPreparationProcedure(new Upgrade_001_02() );
		smartObject.registerDataPreparationProcedure(new Upgrade_001_03() );
		smartObject.registerDataPreparationProcedure(new Upgrade_002_00() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_00() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_01() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_02() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_03() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_04() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_05() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_06() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_07() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_08() );
		smartObject.registerDataPreparationProcedure(new Upgrade_003_09() );
		smartObject.registerDataPreparationProcedure(new Upgrade_004_00() );
		smartObject.registerDataPreparationProcedure(new Upgrade_004_01() );
		smartObject.registerDataPreparationProcedure(new Upgrade_004_02() );
		smartObject.registerDataPreparationProcedure(new Upgrade_004_03() );
		smartObject.registerDataPreparationProcedure(new Upgrade_004_04() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005_00() );
		// Upgrade_005 groups several procedures as nested classes; each one is registered as a
		// separate procedure.
		smartObject.registerDataPreparationProcedure(new Upgrade_005.ClientGroup() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.CDOutlineFields() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.TFileWorkflowFields() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.TFileDefaultFields() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.TFileDefault_show_dashboard() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.MyProjectFields() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.MyProjectFields_show_dashboard() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.HoursEstTrigger() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.FTFile_data_Access() );
		smartObject.registerDataPreparationProcedure(new Upgrade_005.WorkflowManagersToMilestoneManagers());
		smartObject.registerDataPreparationProcedure(new Upgrade_005.InvalidateIndex() );
		// From here the v006 procedures follow, mixed with workflow, v007, v008 and v010 steps in
		// a fixed sequence.
		smartObject.registerDataPreparationProcedure(new UpgMilestoneManagersPermissions() );
		smartObject.registerDataPreparationProcedure(new UpgUserAuthenticatorAccess() );
		smartObject.registerDataPreparationProcedure(new UpgRevokePMAccessToMilestone() );
		smartObject.registerDataPreparationProcedure(new DPPSetMSSQLIsolation() );
		smartObject.registerDataPreparationProcedure(new UpgFTFile_avatar() );
		smartObject.registerDataPreparationProcedure(new UpgContextTeamMembersAccess() );
		smartObject.registerDataPreparationProcedure(new UpgReportClassifierFlags() );
		smartObject.registerDataPreparationProcedure(new DppChangeClassifiersKeys() );
		smartObject.registerDataPreparationProcedure(new Upg_TFileDefaults_always_notify() );
		smartObject.registerDataPreparationProcedure(new UpgUpdateBuiltInReports() );
		smartObject.registerDataPreparationProcedure(new Upg_FTUser_soap_enabled() );
		smartObject.registerDataPreparationProcedure(new Upg_ContextTeamMembersDS() );
		smartObject.registerDataPreparationProcedure(new Upg_FTWorkflowPackage() );
		smartObject.registerDataPreparationProcedure(new Upg_110816_FTFile_WorkflowFields() );
		smartObject.registerDataPreparationProcedure(new Upg_110818_CDWfpAvailableWorkflows() );
		smartObject.registerDataPreparationProcedure(new Upg_110829_DefaultWorkflow() );
		smartObject.registerDataPreparationProcedure(new Upg_111108_WorkflowDefaults() );
		smartObject.registerDataPreparationProcedure(new Upg_111128_CDWfpGenerateLocalization() );
		smartObject.registerDataPreparationProcedure(new Upg_111214_CDOutline_WFFields() );
		smartObject.registerDataPreparationProcedure(new Upg_ThreadWatcher() );
		smartObject.registerDataPreparationProcedure(new Upg_FTMoveCollectionType() );
		smartObject.registerDataPreparationProcedure(new Upg_111222_UpgradeFields() );
		smartObject.registerDataPreparationProcedure(new Upg_111224_CDWfpWorkflowContextInfo() );
		smartObject.registerDataPreparationProcedure(new Upg_120112_CDWfpTransition() );
		smartObject.registerDataPreparationProcedure(new Upg_Groups() );
		smartObject.registerDataPreparationProcedure(new Upg_120514_ProgressiveList_as_active() );
		smartObject.registerDataPreparationProcedure(new Upg_120516_ClassifiersToRoot() );
		smartObject.registerDataPreparationProcedure(new Upg_FTUserPasswordUpdate() );
		smartObject.registerDataPreparationProcedure(new Upg_CalendarService());

		// Value-object classes are registered at this point in the call, between the two groups of
		// procedure registrations.
		registerVObjects();
		
		// Fully qualified because the v006 class of the same simple name is imported and
		// registered above, so both versions of the built-in report update are queued.
		smartObject.registerDataPreparationProcedure(new com.beldevex.server.plugins.kernel.procedures.v007.UpgUpdateBuiltInReports() );
		smartObject.registerDataPreparationProcedure(new Upg_AddProgressiveListKey() );
		smartObject.registerDataPreparationProcedure(new Upg_120403_TFileRecurring() );
		
		// These two procedures are added as PKEPDBObjects extensions wrapped in DBOUpgProcedure
		// instead of going through smartObject. They are keyed by class name; the blob variant
		// uses the BreakIdGenerator name plus ".blob" and wraps the shared blob id generator.
		putExtension(PKEPDBObjects.class, ChangeForeignKeysFlag.class.getName(), new DBOUpgProcedure(new ChangeForeignKeysFlag()));
		putExtension(PKEPDBObjects.class, BreakIdGenerator.class.getName()+".blob", new DBOUpgProcedure(new Upg_BlobIdGeneratorBreak(m_blobIdGenerator)));
		smartObject.registerDataPreparationProcedure(new Upg_120409_redirect_id() );
		smartObject.registerDataPreparationProcedure(new Upg_120604_FTReport_everyone());
		
		// Session, transaction history, history row and calendar event id tables.
		smartObject.registerTableDef(new TSessions());
		smartObject.registerTableDef(new HistoryWriter.TTransactionHistory());
		smartObject.registerTableDef(new HistoryWriter.TTransactionHistoryRows());
		smartObject.registerTableDef(new CalendarManager.TGApiEventIds() );
		
		// Both tasks look up their target through ApiStack when they run, so they depend on a
		// stack that carries ISessions and IIndexStorage; prepareApi puts both into the running
		// Api.
		m_server.addPeriodicalTask(new IndexStorageFlusher());
		m_server.addPeriodicalTask(new SessionsFlusher());
		
		((PKEPLocalizations) getRootExtensionPoint().getExtensionPoint(PKEPLocalizations.class)).registerFiles();
		
		// In Registration mode pushApi sets m_accessResolvers here, so the resolvers added below
		// end up in the object the running Api also exposes.
		IAccessResolvers ar = (IAccessResolvers) ApiStack.getInterface(IAccessResolvers.class);
		// A single instance serves as both the view resolver and the modification resolver for
		// user-to-project records.
		FTUserToProjectAccessResolver ftUserToProjectAccessResolver = new FTUserToProjectAccessResolver();
		ar.getViewAccessResolvers().add(ftUserToProjectAccessResolver);
		ar.getModificationAccessResolvers().add(ftUserToProjectAccessResolver);
		
        // Forum-specific insert checks for comments and topics.
        ar.getInsertAccessResolvers().add(new FTForum.CommentInsertResolver());
        ar.getInsertAccessResolvers().add(new FTForum.TopicInsertResolver());
	}
	
	/**
	 * Detects the database type from a connection borrowed from the pool.
	 */
	private UpgradeRunner.DbType getDbType() {
		Connection con = SrvApiAlgs.getPooledConnection();
		try {
			return UpgradeRunner.getDbType(con);
		} finally {
			// Runs in finally so the connection goes back to the pool even when detection throws.
			SrvApiAlgs.returnPooledConnection(ApiStack.getApi(), con);
		}
	}

	/**
	 * Registers with VObject the field, command, trigger and field-type classes used by the
	 * kernel. Several trigger classes listed here also appear in doRegistration_triggers, and
	 * adding a class to one list does not add it to the other.
	 */
	private void registerVObjects() {
		
		// Filetype field variants, starting with the base Field class.
		VObject.registerClass(Filetype.Field.class);
		VObject.registerClass(Filetype.Field.FileTypeRef.class);
		VObject.registerClass(Filetype.Field.NamedDbIdRef.class);
		VObject.registerClass(Filetype.Field.InternalBLOB.class);
		VObject.registerClass(Filetype.Field.BinaryInternalBLOB.class);
		VObject.registerClass(Filetype.Field.Simple.class);
		VObject.registerClass(Filetype.Field.SystemDatetime.class);
		VObject.registerClass(Filetype.Field.VersionedBLOB.class);
		VObject.registerClass(Filetype.Field.CLOBWiki.class);
		VObject.registerClass(Filetype.Field.WorkflowBLOB.class);
		VObject.registerClass(Filetype.Field.ActivityData.class);
		VObject.registerClass(Filetype.Field.ExternalVersionedBLOB.class);
		VObject.registerClass(Filetype.Field.SimpleIdField.class);
		
		// Command classes for adding and dropping fields and for setting field references and
		// properties.
		VObject.registerClass(Command.class);
		VObject.registerClass(Command.AddField.class);
		VObject.registerClass(Command.DropField.class);
		VObject.registerClass(Command.SetFieldRefId.class);
		VObject.registerClass(Command.SetFieldProperty.class);
		
		// User, filetype, registration and file trigger classes.
		VObject.registerClass(TUser.SetPWDTrigger.class);
		VObject.registerClass(TUser.BeforeInsertTrigger.class);
		
		VObject.registerClass(FTUser.SysRecRestrictor.class);
		VObject.registerClass(FTUser.AfterInsertTrigger.class);
		
		VObject.registerClass(FTFiletype.InsUpdTrigger.class);
		VObject.registerClass(FTFiletype.OnCommandDone.class);
		VObject.registerClass(FTProjectRoot.FTRegistrationRequest.OnUserCreated.class);
		VObject.registerClass(FTProjectRoot.FTRegistrationRequest.AfterInsertTrigger.class);
		VObject.registerClass(FTProjectRoot.BeforeInserUpdateTrigger.class);
		
		VObject.registerClass(TFileKey.UniqueNameTrigger.class);
		VObject.registerClass(FTFile.BeforeFlushTrigger.class);
		VObject.registerClass(FTFile.SecretLevelChecker.class);
		VObject.registerClass(FTUser.EmailChecker.class);
		
		VObject.registerClass(FTMove.MoveTrigger.class);
		VObject.registerClass(FTUserToProject.AfterUpdateTrigger.class);
		VObject.registerClass(FTFile.PersonalSectionRestriction.class);
		VObject.registerClass(FTUserToProject.AccessLevelFieldTrigger.class);
		VObject.registerClass(FTIssue.OnInsertTrigger.class);
		VObject.registerClass(FTIssue.MilestoneFieldTrigger.class);
		
		VObject.registerClass(FTFile.HoursEstTrigger.class);
		
		VObject.registerClass(FTPasswordRecoveryRequest.OnInsertTrigger.class);
		VObject.registerClass(FTPasswordRecoveryConfirmation.OnInsertTrigger.class);
		
		VObject.registerClass(FTScriptRunner.ScriptTrigger.class);
		VObject.registerClass(FTUserMembership.AdministratorsGroupRestrictor.class);
		
		VObject.registerClass(FTFile.RefFieldAccChecker.class);
		
		VObject.registerClass(FTUser.PasswordUpdatedTrigger.class);

		// Typed field classes for int, nvarchar, filetype and named references, system datetime,
		// internal blob, smallint and long.
		VObject.registerClass(FTF_INT.class);
		VObject.registerClass(FTF_NVARCHAR.class);
		VObject.registerClass(FTF_FILETYPEREF.class);
		VObject.registerClass(FTF_NAMEDDBIDREF.class);
		VObject.registerClass(FTF_SYSTEMDATETIME.class);
		VObject.registerClass(FTF_INTERNALBLOB.class);
		VObject.registerClass(FTF_SMALLINT.class);
		VObject.registerClass(FTF_LONG.class);
		
	}

	@Override
	public void pushApi(IBasicServer.Mode mode, ApiStack pushedApi) {
		Api serverApi = new Api();
		
		if(IBasicServer.Mode.Running.equals(mode)) {
			// A new CurrentUser for each push, so two pushed running stacks never share a current
			// user.
			CurrentUser currentUser = new CurrentUser();
			serverApi.setIntfImplementor(ICurrentUser.class, currentUser);
		}
		else if(IBasicServer.Mode.Upgrade.equals(mode)) {
			serverApi.setIntfImplementor(IServerBundle.class, m_bundle);
			serverApi.setIntfImplementor(IServerBundleCache.class, m_bundleCache);
			serverApi.setIntfImplementor(IServices.class, m_services);
            serverApi.setIntfImplementor(IServer.class, m_server);
		}
		else if(IBasicServer.Mode.Registration.equals(mode)) {
			serverApi.setIntfImplementor(IServerBundle.class, m_bundle);
			serverApi.setIntfImplementor(IServerBundleCache.class, m_bundleCache);
			serverApi.setIntfImplementor(IAccessResolvers.class, m_accessResolvers);
			serverApi.setIntfImplementor(IServices.class, m_services);
            serverApi.setIntfImplementor(IServer.class, m_server);
			serverApi.setIntfImplementor(IFileTriggers.class, m_triggers);
		}
		
		// in running mode the shared running API lies beneath the per-push API
		Stack<Api> apiStack = pushedApi.getStack();
		// In Running mode m_runningApi is pushed, which is still null if prepareApi has not run
		// yet.
		if(mode.equals(IBasicServer.Mode.Running))
			apiStack.push(m_runningApi);
		// Pushed last, so lookups find the per-push entries before those in the running Api
		// beneath.
		apiStack.push(serverApi);
	}

	/**
	 * Does nothing; neither Api pushed by pushApi is removed here.
	 */
	@Override
	public void popApi(IBasicServer.Mode mode, ApiStack popedApi) {
	}

	/**
	 * Builds the running Api once: the shared cache lock, the flat and tree caches with their
	 * factories, and every running-mode implementor. IServerParameters and ISOQuery must already
	 * be available on the current stack. Calling this again replaces m_runningApi and the caches
	 * with new objects.
	 */
	@Override
	public void prepareApi() {
		m_runningApi = new Api();
		
		IServerParameters serverParameters = (IServerParameters) ApiStack.getInterface(IServerParameters.class);
		// A reentrant lock, so a thread already holding it through one cache can take it again
		// when it reaches the other.
		m_cacheSynchObj = new ReentrantLock();
		// Flat-cache factories are keyed by the interface they produce: collection headers, table
		// rows, parents info and authenticators.
		m_flatCache = new FlatCache(serverParameters.getCacheSize(), m_cacheSynchObj);
		m_flatCache.registerFactory(ICollectionHeader.class, new CollectionHeaderFactory());
		m_flatCache.registerFactory(ICollectionHeaders.class, new CollectionHeadersFactory());
		m_flatCache.registerFactory(ITableRow.class, new TableRowFactory());
		m_flatCache.registerFactory(IFileApi.ParentsInfo.class, new ParentsInfoFactory());
		m_flatCache.registerFactory(IAuthenticator.class, new AuthenticatorFactory());
				
		// Uses the same cache size setting and lock as the flat cache.
		m_treeCache = new TreeCache(serverParameters.getCacheSize(), m_cacheSynchObj);
		
		// The standard parent getter is registered before any factory.
		m_treeCache.registerParentGetter(new StdParentGetter());
		
		// Tree-cache factories for filetypes, memberships and the access-control calculations.
		m_treeCache.registerFactory(IFiletype.class, new FiletypeFactory());
		m_treeCache.registerFactory(IFiletypeHeaders.class, new FiletypeHeadersFactory());
		m_treeCache.registerFactory(IUserMembership.class, new UserMembershipFactory());
		m_treeCache.registerFactory(IGroupMembership.class, new GroupMembershipFactory());
		m_treeCache.registerFactory(IResourceAccess.class, new ResourceAccessFactory());
		m_treeCache.registerFactory(IDirectAccessRights.class, new DirectAccessRightsFactory());
		// The reference-rights factory receives the reserved user filetype key.
		m_treeCache.registerFactory(IReferenceAccessRights.class, new ReferenceAccessRightsFactory(SrvApiConsts.ReservedKeys.FILETYPE_USER.getKey()));
		m_treeCache.registerFactory(IContextTeamMembersCalc.class, new ContextTeamMembersCalcFactory());
		m_treeCache.registerFactory(IActualFileSecretLevel.class, new ActualFileSecretLevelFactory());
		m_treeCache.registerFactory(IActualUserAccessLevel.class, new ActualUserAccessLevelFactory());
		
		m_treeCache.registerFactory(IParents.class, new ParentsFactory());

        m_treeCache.registerFactory(IIsActive.class, new IsActiveFactory());

		
		// The query interface resolves the BlobData entity by its class name; that entity is the
		// one registered in doRegistration(ISORegistration).
		ISOQuery isoq = (ISOQuery) ApiStack.getInterface(ISOQuery.class);
		
		// Blob services: the shared id generator, the registered BlobData entity and the single
		// versioned-blob object.
		m_runningApi.setIntfImplementor(IBlobIdGenerator.class, m_blobIdGenerator);
		m_runningApi.setIntfImplementor(IBlobData.class, isoq.getEntity(BlobData.class.getName()));
		m_runningApi.setIntfImplementor(IVersionedBlob.class, m_versionedBlob);
		
		// Authentication-related implementors get a new instance each time prepareApi runs.
		m_runningApi.setIntfImplementor(IDbUser.class, new FTUser.DbUser());
		m_runningApi.setIntfImplementor(ISessions.class, new Sessions());
		m_runningApi.setIntfImplementor(IMsgDigests.class, new MsgDigests());

		m_runningApi.setIntfImplementor(IAuthenticators.class, new Authenticators());
		
		// Both caches and the filetype manager become visible to running code here.
		m_runningApi.setIntfImplementor(IFlatCache.class, m_flatCache);
		m_runningApi.setIntfImplementor(ITreeCache.class, m_treeCache);
		m_runningApi.setIntfImplementor(IFiletypeManager.class, m_ftManager);
		
		// Each file API facet is bound to a new implementation object.
		m_runningApi.setIntfImplementor(IFileApi.IGeneral.class, new General());
		m_runningApi.setIntfImplementor(IFileApi.IMeta.class, new Meta());
		m_runningApi.setIntfImplementor(IFileApi.IErase.class, new Erase());
		m_runningApi.setIntfImplementor(IFileApi.IAccessControl.class, new AccessControl());
		m_runningApi.setIntfImplementor(IFileApi.IDiag.class, new Diag());
		// The same bundle and bundle cache the Upgrade and Registration stacks use, so messages
		// registered earlier remain visible.
		m_runningApi.setIntfImplementor(IServerBundle.class, m_bundle);
		m_runningApi.setIntfImplementor(IServerBundleCache.class, m_bundleCache);
		
		m_runningApi.setIntfImplementor(IPersistentSessions.class, new PersistentSessions());
		
		// The same resolver set that registration filled.
		m_runningApi.setIntfImplementor(IAccessResolvers.class, m_accessResolvers);
		
		m_runningApi.setIntfImplementor(IFlatViewFileSystemConnector.class, new FlatViewFileSystemConnector(0));
		
		m_runningApi.setIntfImplementor(IServer.class, m_server);
		
		m_runningApi.setIntfImplementor(IServices.class, m_services);
		
		m_runningApi.setIntfImplementor(IFlatViewsManager.class, new FlatViewsManager());
		// Kept in a field because init starts it and finitApi stops it.
		m_queuedCreator = new QueuedCreator();
		m_runningApi.setIntfImplementor(IQueuedCreator.class, m_queuedCreator );
		// The index lives in a "flatviews" subfolder of the OLAP folder; for example an OLAP
		// folder of /data/olap gives /data/olap/flatviews.
		m_runningApi.setIntfImplementor(IIndexStorage.class, new IndexStorage(new File(serverParameters.getOLAPFolder(), "flatviews")));
        m_runningApi.setIntfImplementor(IOlRawResponseBuilder.class, new OlRawResponseBuilder());
        m_runningApi.setIntfImplementor(IUserProperty.class, new UserProperty());
        m_runningApi.setIntfImplementor(ILDAPCtx.class, new LDAPCtx());
        
        // The same trigger set exposed in Registration mode, so init's additions reach running
        // code.
        m_runningApi.setIntfImplementor(IFileTriggers.class, m_triggers);
		
		m_runningApi.setIntfImplementor(ICalendarManager.class, new CalendarManager());
		
		
	}

	@Override
	public void finitApi() {
		m_queuedCreator.stop();
		
		// Running mode is entered around the finit call, and leaveMode sits in finally so the mode
		// is restored even if finit throws.
		m_server.enterMode(IBasicServer.Mode.Running);
		try {
			m_runningApi.finit();
		}
		finally {
			m_server.leaveMode();
		}
		
	}
	
	@Override
	public void finit(){
		finitApi();
	}

	@Override
	public void init() {
		// Resolved through the current stack; with the running or Registration stack on top this
		// is the shared m_triggers.
		IFileTriggers triggers = (IFileTriggers) ApiStack.getInterface(IFileTriggers.class);
		triggers.addTrigger(new TrgAvatarSize());
		triggers.addTrigger(new TrgDefaultMilestone());
		triggers.addTrigger(new FTUser_TrgValidateKeyNameMail());
		triggers.addTrigger(new FTUser_TrgCheckUniqueness());
		
		((IndexStorage)m_runningApi.getIntfImplementor(IIndexStorage.class)).init();
		// Started only after the index storage has been initialized on the line above; finitApi
		// stops it.
		m_queuedCreator.start();
		
		// Unlike the other trigger extensions, this one is added at init time rather than in
		// doRegistration_triggers.
		putExtension(PKEPTriggers.class, FTUser.TrgUserTrigger.class);
		
	}
	
	/**
	 * Adds the kernel trigger classes to PKEPTriggers, mostly by class. Where a trigger needs
	 * constructor arguments, an instance is added under an explicit key instead.
	 */
	void doRegistration_triggers() {
		putExtension(PKEPTriggers.class, TrgFileProtectRedirectId.class);
		putExtension(PKEPTriggers.class, TrgFileProtectRedirectId.class);
		// Recurring-file preprocessing here pairs with the post-flush recurring trigger added
		// further down.
		putExtension(PKEPTriggers.class, TrgFileRecurringPreProcessing.class);
		
		putExtension(PKEPTriggers.class, TrgGapiCalendarIdSet.class);
		
		putExtension(PKEPTriggers.class, FTUserToProject.TrgCheckUserId.class );
		putExtension(PKEPTriggers.class, FTUser.TrgDefaults.class );

		// Spent-time checks on date, user and interval, followed by copying the active flag.
		putExtension(PKEPTriggers.class, FTTMSpentTime.TrgCheckSpentDate.class );
		putExtension(PKEPTriggers.class, FTTMSpentTime.TrgCheckSpentUser.class );
		putExtension(PKEPTriggers.class, FTTMSpentTime.TrgCheckInterval.class );
		
		putExtension(PKEPTriggers.class, FTTMSpentTime.TrgCopyIsActive.class );
		
		
		putExtension(PKEPTriggers.class, TrgFileRecurringPostFlush.class);
		
		putExtension(PKEPTriggers.class, FTUserToProject.AccessLevelFieldTrigger.class);
		
		putExtension(PKEPTriggers.class, FTProjectRoot.FTRegistrationRequest.SetPWDTrigger.class);
		
		putExtension(PKEPTriggers.class, FTProjectRoot.FTRegistrationRequest.OnUserCreated.class);
		putExtension(PKEPTriggers.class, FTUser.SetPWDTrigger.class);

		putExtension(PKEPTriggers.class, FTScriptRunner.ScriptTrigger.class);
		
		putExtension(PKEPTriggers.class, TFileKey.UniqueNameTrigger.class);
		
		// An instance bound to the milestone reference field, keyed by the class name.
		putExtension(PKEPTriggers.class, FTFile.RefFieldAccChecker.class.getName(), 
				new FTFile.RefFieldAccChecker(FTFile.f_milestone_id));
		
		putExtension(PKEPTriggers.class, FTUser.EmailChecker.class);
		
		putExtension(PKEPTriggers.class, FTUserMembership.AdministratorsGroupRestrictor.class);
		
		putExtension(PKEPTriggers.class, FTFiletype.OnCommandDone.class);

		putExtension(PKEPTriggers.class, FTFile.HoursEstTrigger.class);
		
		putExtension(PKEPTriggers.class, FTUser.PasswordUpdatedTrigger.class);
		
		putExtension(PKEPTriggers.class, FTFile.SecretLevelChecker.class);
		
		putExtension(PKEPTriggers.class, FTProjectRoot.FTRegistrationRequest.AfterInsertTrigger.class);
		
		putExtension(PKEPTriggers.class, FTUserToProject.AfterUpdateTrigger.class);
		
		
		// Two instances of the same restriction class: one watches the assignee and follow-up
		// fields of files, and the other watches the user field of user-to-project records. Their
		// keys differ, so the second does not share the first one's key.
		putExtension(PKEPTriggers.class, FTFile.class.getName()+".PersonalSectionRestriction", 
				new FTFile.PersonalSectionRestriction(new String[]{FTFile.f_assignee_id.getName(), FTFile.f_follow_up_id.getName()}));
		putExtension(PKEPTriggers.class, FTUserToProject.class.getName()+".PersonalSectionRestriction", 
				new FTFile.PersonalSectionRestriction(new String[]{FTUserToProject.f_user_id.getName()}));
		
		putExtension(PKEPTriggers.class, FTIssue.OnInsertTrigger.class);
		putExtension(PKEPTriggers.class, FTMove.MoveTrigger.class);
		
		putExtension(PKEPTriggers.class, FTFile.BeforeFlushTrigger.class);
		

		putExtension(PKEPTriggers.class, FTPasswordRecoveryRequest.OnInsertTrigger.class);
			
		putExtension(PKEPTriggers.class, TUser.BeforeInsertTrigger.class);
		
		putExtension(PKEPTriggers.class, FTUser.SysRecRestrictor.class);
		
		
		putExtension(PKEPTriggers.class, FTPasswordRecoveryConfirmation.OnInsertTrigger.class);
		
		// Assistant constraint and refresh triggers, followed by the spent-time update trigger.
		putExtension(PKEPTriggers.class, FTAssistant.TrgConstraints.class);
		putExtension(PKEPTriggers.class, FTAssistant.TrgRefreshMyEntries.class);
		putExtension(PKEPTriggers.class, FTTMSpentTime.TrgUpdateSpentTime.class);
		
	}
	
	
	/**
	 * Adds the kernel services as PKEPServices extensions by class.
	 */
	void doRegistration_services() {
		putExtension(PKEPServices.class, RootService.class);
		putExtension(PKEPServices.class, Mailer.class);
		putExtension(PKEPServices.class, TranDispatcher.class);
		putExtension(PKEPServices.class, BlobCompressor.class);
		putExtension(PKEPServices.class, ActorsNotification.class);
		
		putExtension(PKEPServices.class, FlatViewTreeModifier.class);
		putExtension(PKEPServices.class, FlatViewFeeder.class);
		putExtension(PKEPServices.class, ThrdWatcher.class);
		putExtension(PKEPServices.class, CalendarService.class);
		putExtension(PKEPServices.class, AutoRegistration.class);
		
		// The service manager needs its reserved key, so it is added as an instance under its own
		// name instead of by class.
		EP_ServiceManager epServiceManager = new EP_ServiceManager(SrvApiConsts.ReservedKeys.SRV_SERVICE_MANAGER.getKey());
		putExtension(PKEPServices.class, epServiceManager.getName(), epServiceManager);
		
	}
	
	
	/**
	 * Adds the kernel filetypes, computed data objects and reserved groups to PKEPDBObjects.
	 */
	void doRegistration_dbObjects() {
		putExtension(PKEPDBObjects.class, FTFile.class);
		putExtension(PKEPDBObjects.class, FTFiletype.class);
		putExtension(PKEPDBObjects.class, FTFiletype.FTTableDef.class);
		putExtension(PKEPDBObjects.class, FTFiletype.FTTableDef.FTCommand.class);
		putExtension(PKEPDBObjects.class, FTFiletype.FTTableDef.FTFieldDef.class);
		putExtension(PKEPDBObjects.class, FTFiletype.FTTrigger.class);
		putExtension(PKEPDBObjects.class, FTGroup.class);
		putExtension(PKEPDBObjects.class, FTGroupMembership.class);
		putExtension(PKEPDBObjects.class, FTIACL.class);
		putExtension(PKEPDBObjects.class, FTSysData.class);
		putExtension(PKEPDBObjects.class, FTUser.class);
		putExtension(PKEPDBObjects.class, FTUserMembership.class);
		putExtension(PKEPDBObjects.class, FTEveryFiletype.class);
		putExtension(PKEPDBObjects.class, FTRoot.class);
		putExtension(PKEPDBObjects.class, FTAnnouncement.class);
		putExtension(PKEPDBObjects.class, FTComment.class);
		putExtension(PKEPDBObjects.class, FTDocumentation.class);
		putExtension(PKEPDBObjects.class, FTFolder.class);
		putExtension(PKEPDBObjects.class, FTForum.class);
		putExtension(PKEPDBObjects.class, FTIssue.class);
		putExtension(PKEPDBObjects.class, FTIssues.class);
		putExtension(PKEPDBObjects.class, FTIssueResult.class);
		putExtension(PKEPDBObjects.class, FTWorkflowPackage.class);
		putExtension(PKEPDBObjects.class, FTIssueSubtype.class);
		putExtension(PKEPDBObjects.class, FTTag.class);
		putExtension(PKEPDBObjects.class, FTMilestone.class);
		putExtension(PKEPDBObjects.class, FTMilestones.class);
		putExtension(PKEPDBObjects.class, FTProject.class);
		putExtension(PKEPDBObjects.class, FTRequirement.class);
		putExtension(PKEPDBObjects.class, FTRequirements.class);
		putExtension(PKEPDBObjects.class, FTProjectRoot.class);
		putExtension(PKEPDBObjects.class, FTProjectRoot.FTRegistrationRequest.class);
		putExtension(PKEPDBObjects.class, FTTopic.class);
		putExtension(PKEPDBObjects.class, FTWiki.class);
		putExtension(PKEPDBObjects.class, FTRoot.FTPublicSection.class);
		putExtension(PKEPDBObjects.class, FTRoot.FTPublicSection.FTPublicLocale.class);
		putExtension(PKEPDBObjects.class, FTRoot.FTEnterpriseSection.class);
		putExtension(PKEPDBObjects.class, FTPasswordRecoveryRequest.class);
		putExtension(PKEPDBObjects.class, FTPasswordRecoveryConfirmation.class);
		putExtension(PKEPDBObjects.class, FTScriptRunner.class);

		// Computed data objects for localization, sections, lists, sessions and membership views.
		putExtension(PKEPDBObjects.class, LocalizedPackage.class);
		putExtension(PKEPDBObjects.class, AvailablePublicSectionLocales.class);
		putExtension(PKEPDBObjects.class, AvailableLocalizations.class);
		putExtension(PKEPDBObjects.class, FileSection.class);
		
		putExtension(PKEPDBObjects.class, ProgressiveList.class);
		
		putExtension(PKEPDBObjects.class, FTAttachment.class);
		
		putExtension(PKEPDBObjects.class, GroupMembership.class);
		putExtension(PKEPDBObjects.class, UserMembership.class);
		putExtension(PKEPDBObjects.class, UserList.class);
		putExtension(PKEPDBObjects.class, FTService.class);
		putExtension(PKEPDBObjects.class, Session.class);
		putExtension(PKEPDBObjects.class, SystemStringInfo.class);
		putExtension(PKEPDBObjects.class, LastVisitTime.class);
		
		putExtension(PKEPDBObjects.class, ConfirmRegistration.class);
		
		putExtension(PKEPDBObjects.class, FTMove.class);
		putExtension(PKEPDBObjects.class, FTUserToProject.class);
		
		putExtension(PKEPDBObjects.class, MyTasks.class);
		putExtension(PKEPDBObjects.class, ContextTeamMembers.class);
		putExtension(PKEPDBObjects.class, MyProjects.class);
		putExtension(PKEPDBObjects.class, Index.class);
		putExtension(PKEPDBObjects.class, ProjectOverview.class);

		putExtension(PKEPDBObjects.class, FTFlatViewDef.class);
		
		
		putExtension(PKEPDBObjects.class, FTChat.class);
		putExtension(PKEPDBObjects.class, UserConnections.class);
		putExtension(PKEPDBObjects.class, BLOBHistory.class);
		putExtension(PKEPDBObjects.class, BLOBHistoryValue.class);
		

		putExtension(PKEPDBObjects.class, RecentlyChangedDocsByUser.class);
		
		putExtension(PKEPDBObjects.class, UserProperties.class);
		putExtension(PKEPDBObjects.class, FTUserProperty.class);
		
		putExtension(PKEPDBObjects.class, FTReport.class);
		putExtension(PKEPDBObjects.class, FTPackage.class);
		
		putExtension(PKEPDBObjects.class, MilestoneFiles.class);
		
		putExtension(PKEPDBObjects.class, CDOutline.class);
		putExtension(PKEPDBObjects.class, CDPublicInfo.class);
		putExtension(PKEPDBObjects.class, CDWhoIsWorkingOnWhat.class);
		putExtension(PKEPDBObjects.class, CDHistTaskActivity.class);
		
		putExtension(PKEPDBObjects.class, LocalizedPackage.class);
		putExtension(PKEPDBObjects.class, AvailablePublicSectionLocales.class);

		putExtension(PKEPDBObjects.class, com.beldevex.server.plugins.kernel.cd.FileSection.class);
		putExtension(PKEPDBObjects.class, com.beldevex.server.plugins.kernel.cd.SystemStringInfo.class);
		putExtension(PKEPDBObjects.class, com.beldevex.server.plugins.kernel.cd.UserList.class);
		putExtension(PKEPDBObjects.class, com.beldevex.server.plugins.kernel.cd.MyTasks.class);
		putExtension(PKEPDBObjects.class, com.beldevex.server.plugins.kernel.cd.MyProjects.class);
		putExtension(PKEPDBObjects.class, com.beldevex.server.plugins.kernel.cd.Index.class);
		
		putExtension(PKEPDBObjects.class, CDActiveMilestones.class); 
		putExtension(PKEPDBObjects.class, CDTaskDefaults.class);
		
		putExtension(PKEPDBObjects.class, CDTMSpentTime.class); 
		putExtension(PKEPDBObjects.class, CDTMUser7Days.class);
		
		
		
		putExtension(PKEPDBObjects.class, DBORootPrepare.class);
		// Reserved groups are added as the group constants themselves, each under its own key.
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Administrators.getKey(), SrvApiConsts.Groups.Administrators);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.ProjectReaders.getKey(), SrvApiConsts.Groups.ProjectReaders);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.TeamMembers.getKey(), SrvApiConsts.Groups.TeamMembers);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.WorkflowManagers.getKey(), SrvApiConsts.Groups.WorkflowManagers);
		
		
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Everyone.getKey(), SrvApiConsts.Groups.Everyone);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.RegisteredUsers.getKey(), SrvApiConsts.Groups.RegisteredUsers);
		
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Users.getKey(), SrvApiConsts.Groups.Users);

		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Assignees.getKey(), SrvApiConsts.Groups.Assignees);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Creators.getKey(), SrvApiConsts.Groups.Creators);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Owners.getKey(), SrvApiConsts.Groups.Owners);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.ResponsiblePersons.getKey(), SrvApiConsts.Groups.ResponsiblePersons);
		
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Manager.getKey(), SrvApiConsts.Groups.Manager);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Executor.getKey(), SrvApiConsts.Groups.Executor);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.DocumentationWriter.getKey(), SrvApiConsts.Groups.DocumentationWriter);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Moderator.getKey(), SrvApiConsts.Groups.Moderator);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Customer.getKey(), SrvApiConsts.Groups.Customer);
		
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.Client.getKey(), SrvApiConsts.Groups.Client);
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.ConnectedUsers.getKey(), SrvApiConsts.Groups.ConnectedUsers);
		
		putExtension(PKEPDBObjects.class, SrvApiConsts.Groups.ExecutorEx.getKey(), SrvApiConsts.Groups.ExecutorEx);

		
		// Assistant, company, department and spent-time filetypes.
		putExtension(PKEPDBObjects.class, FTAssistant.class);
    	putExtension(PKEPDBObjects.class, FTCompany.class);
        putExtension(PKEPDBObjects.class, FTDepartment.class);
        putExtension(PKEPDBObjects.class, FTTMSpentTime.class);

	}

	/**
	 * Adds the file-name, path, key and signature field functions to PKEPFieldFunctions.
	 */
	void doRegistration_fieldFunctions() {
		putExtension(PKEPFieldFunctions.class, FileKey.class);
		putExtension(PKEPFieldFunctions.class, FileModified.class);
		putExtension(PKEPFieldFunctions.class, FileName.class);
		putExtension(PKEPFieldFunctions.class, LFileName.class);
		putExtension(PKEPFieldFunctions.class, UserSignature.class);
		putExtension(PKEPFieldFunctions.class, LNamedDbIdName.class);
		putExtension(PKEPFieldFunctions.class, FullFilePath.class);
		putExtension(PKEPFieldFunctions.class, PathToProject.class);
		putExtension(PKEPFieldFunctions.class, PathToParent.class);
		putExtension(PKEPFieldFunctions.class, ParentFileId.class);
		putExtension(PKEPFieldFunctions.class, PathToProjectAndName.class);
		putExtension(PKEPFieldFunctions.class, SameAsPrevious.class);
		putExtension(PKEPFieldFunctions.class, ProjectStructureVersion.class);
	}

	@Override
	public void doRegistration() {
		putExtension(PKEPAPIs.class, LicenseInfo.class);
		putExtension(PKEPAPIs.class, ProjectStructureVersions.class);
		
		// DataFlushExtender is added as an inner transaction extender and DataFactoryExtender as
		// an outer one.
		putExtension(PKEPTranInners.class, DataFlushExtender.class);
		putExtension(PKEPTranOuters.class, DataFactoryExtender.class);
		putExtension(PKEPNotifications.class, ExNewItemNotification.class);
		
		
		doRegistration_fieldFunctions();
		
		// These localization classes are what the PKEPLocalizations registerFiles call in
		// doRegistration(ISORegistration) loads.
		putExtension(PKEPLocalizations.class, srvmessages_ru.class);
		putExtension(PKEPLocalizations.class, srvmessages_en.class);
		putExtension(PKEPLocalizations.class, messages_pl.class);
		putExtension(PKEPLocalizations.class, efiles_messages.class);
		putExtension(PKEPLocalizations.class, efiles_messages_ru.class);
		putExtension(PKEPLocalizations.class, err_messages.class);
		putExtension(PKEPLocalizations.class, err_messages_ru.class);	
		
		
		// Backup and restore handlers for blobs, folder cleanup and parameters.
		putExtension(PKEPBackupRestore.class, BackupRestoreBlobs.class);
		putExtension(PKEPBackupRestore.class, BackupRestoreCleanupFolders.class);
		putExtension(PKEPBackupRestore.class, BackupRestoreParameters.class);

		doRegistration_triggers();
		
		putExtension(PKEPDBOActualizers.class, ExDBOAFiletypes.class);
		
		putExtension(PKEPRecurringTasks.class, ExFileRecurring.class);
		
		doRegistration_dbObjects();

		doRegistration_services();
		
		// The filesystem dataset provider is the last extension added.
		putExtension(PKEPDatasetProviders.class, FilesysProvider.class);
	}

	@Override
	public void doExtensionPointsRegistration() {
		putExtensionPoint(new PKEPFiletypes());
		putExtensionPoint(new PKEPLocalizations());
		putExtensionPoint(new PKEPTriggers());
		putExtensionPoint(new PKEPFieldFunctions());
		putExtensionPoint(new PKEPNotifications());

		putExtensionPoint(new PKEPDatasetProviders());
		
	}

	
	
	
	
	/**
	 * Periodic task that flushes the session write cache through whatever ISessions the current
	 * stack provides.
	 */
	public static class SessionsFlusher extends ServerPeriodicalTask {

		@Override
		public void run() {
			((ISessions)ApiStack.getInterface(ISessions.class)).flushWriteCache();
		}
		
	}
	
	/**
	 * Periodic task that flushes the flat-view index storage through the current stack.
	 */
	public static class IndexStorageFlusher extends ServerPeriodicalTask {

		@Override
		public void run() {
			((IIndexStorage)ApiStack.getInterface(IIndexStorage.class)).flush();
		}
		
	}
	
	
	/**
	 * Inner transaction extender: it does nothing on push and flushes the file data factory on a
	 * committed pop.
	 */
	public static class DataFlushExtender implements ISrvSmartTranFactory.ITranExtender {
		@Override
		public void push() {
		}
		@Override
		public void pop(boolean isCommited) {
			// The flush happens only on commit; after a rollback nothing is flushed. The
			// IFileDataFactory is looked up on the stack, where DataFactoryExtender puts a fresh
			// one per transaction.
			if(isCommited)
				((IFileDataFactory) ApiStack.getInterface(IFileDataFactory.class)).flush();
		}
	}
	
	/**
	 * Outer transaction extender that gives each transaction its own file data and modification
	 * factories by pushing a dedicated Api on push and removing it on pop.
	 */
	public static class DataFactoryExtender implements ISrvSmartTranFactory.ITranExtender {
		@Override
		public void pop(boolean isCommited) {
			// afterTransaction runs whether or not the transaction committed, because isCommited
			// is not checked.
			try {
				((IFileDataFactory) ApiStack.getInterface(IFileDataFactory.class)).afterTransaction();
			}
			finally {
				// In finally so the Api pushed in push is removed even when afterTransaction
				// throws, which keeps the stack balanced.
				ApiStack.popApi();
			}
		}
		@Override
		public void push() {
			// A new Api with new factory instances on every push, so separate transactions never
			// share pending file data.
			Api api = new Api();
			api.setIntfImplementor(IFileDataFactory.class, new FileDataFactory());
			api.setIntfImplementor(IFileModificationFactory.class, new FileModificationFactory());
			ApiStack.pushApi(api);
		}
	}
	
}
