/*
 * Describes one node of a file tree as a serializable value object: its identity (id, parent id,
 * type string, key), timestamps, people ids, status and a direct reference to the parent
 * descriptor. Static type-name strings classify nodes, and isDialogType tests a type string
 * against a fixed subset of them. Instances come from the protected constructor through the static
 * createDescriptor factories, which fill the fields through setters. createDescriptorForNewFile
 * marks a node that has not been stored yet by giving it id 0. Because m_parentNode is an ordinary
 * serializable field, serializing one descriptor also writes every ancestor linked through it.
 */
package com.beldevex.files;

import java.io.Serializable;

@SuppressWarnings(value={"serial","SE_BAD_FIELD"})
public class FileDescriptor implements Serializable {

	// Fixing the stream version keeps serialized instances readable after a recompile. Changing
	// this number makes existing streams fail to deserialize with InvalidClassException.
	private static final long serialVersionUID = -7809739619322927043L;


	// Protected, so code outside this package that is not a subclass must build instances through
	// the static factories below.
	protected FileDescriptor() {
		super();
	}

	// Returns true for exactly twelve type strings and false for every other one. Example:
	// TYPE_ISSUE gives true and TYPE_FOLDER gives false. Each test calls equals on the constant,
	// so a null fileType gives false rather than throwing. A type added here must match its
	// constant exactly, because matching is plain string equality.
	public static boolean isDialogType(String fileType) {
		return TYPE_GROUP.equals(fileType) || 
			TYPE_ISSUE.equals(fileType) || 
			TYPE_SCRIPT_RUNNER.equals(fileType) || 
			TYPE_CUSTOM_FIELD.equals(fileType) || 
			TYPE_CUSTOM_FORM.equals(fileType) || 
			TYPE_ISSUE_RESULT.equals(fileType) || 
			TYPE_TAG.equals(fileType) || 
			TYPE_ISSUE_SUBTYPE.equals(fileType) || 
			TYPE_USER.equals(fileType) ||
			TYPE_WORKFLOWDEF.equals(fileType) ||
			TYPE_AUTHENTICATOR.equals(fileType) ||
			TYPE_PUBLIC_LANGDEF.equals(fileType) ;
	}

	// All type constants are compared by string equality, so their exact values matter. Most are
	// dotted class-style names, some of them with '$' segments, and the administrative and
	// personal ones are short dotted paths.
	public static final String TYPE_SPENT_TIME = "com.evtanix.tm.FTTMSpentTime";
	public static final String TYPE_IACL = "com.beldevex.server.plugins.kernel.files.FTIACL";
	public static final String TYPE_TIME_USER_7DAYS = "com.evtanix.tm.CDTMUser7Days";
	public static final String TYPE_TIME_TOOL_PRESETS = "com.beldevex.server.plugins.webclient.FTTimeToolPresets";
	// Marked deprecated, so any use draws a compiler warning. This value ends in "Defaults", while
	// CustomFields.SETTING_DEFAULT_TIME_PRESET ends in "Default", so the two strings are never
	// equal.
	@Deprecated public static final String TYPE_TIME_TOOL_PRESETS_DEFAULTS = "com.beldevex.server.plugins.webclient.FTTimeToolPresetsDefaults";
	public static final String TYPE_WWW_TOOL_PRESETS = "com.beldevex.server.plugins.webclient.FTWwwPresets";
	@Deprecated public static final String TYPE_WWW_TOOL_PRESETS_DEFAULTS = "com.beldevex.server.plugins.webclient.FTWwwPresetsDefaults";
	public static final String TYPE_GRID_PRESETS = "com.beldevex.server.plugins.webclient.FTGridPresets";
	@Deprecated public static final String TYPE_GRID_PRESETS_DEFAULTS = "com.beldevex.server.plugins.webclient.FTGridPresetsDefaults";
	public static final String TYPE_ASSISTANT = "com.beldevex.server.plugins.kernel.files.FTAssistant";
	public static final String TYPE_FILE_SECTION = "com.beldevex.server.plugins.kernel.cd.FileSection";
	public static final String TYPE_AVAIL_WORKFLOWS = "com.evtanix.wfp.CDWfpAvailableWorkflows";
	public static final String TYPE_TRANSITION = "com.evtanix.wfp.FTTransition";
	public static final String TYPE_FTFILE = "com.beldevex.server.plugins.kernel.files.FTFile";
	public static final String TYPE_ROOT = "com.beldevex.server.plugins.kernel.files.FTRoot";
	public static final String TYPE_PROJECT_ROOT = "com.beldevex.server.plugins.kernel.files.FTProjectRoot";
	public static final String TYPE_USER = "com.beldevex.server.plugins.kernel.files.FTUser";
	public static final String TYPE_GROUP = "com.beldevex.server.plugins.kernel.files.FTGroup";
	public static final String TYPE_WIKI = "com.beldevex.server.plugins.kernel.files.FTWiki";
	public static final String TYPE_FOLDER = "com.beldevex.server.plugins.kernel.files.FTFolder";
	public static final String TYPE_PACKAGE = "com.beldevex.server.plugins.kernel.files.FTPackage";
	public static final String TYPE_FORUM = "com.beldevex.server.plugins.kernel.files.FTForum";
	public static final String TYPE_ANNOUNCEMENT = "com.beldevex.server.plugins.kernel.files.FTAnnouncement";
	public static final String TYPE_AUTHENTICATOR = "com.beldevex.server.plugins.kernel.files.FTAuthenticator";
	public static final String TYPE_TOPIC = "com.beldevex.server.plugins.kernel.files.FTTopic";
	public static final String TYPE_ISSUE = "com.beldevex.server.plugins.kernel.files.FTIssue";
	public static final String TYPE_COMMENT = "com.beldevex.server.plugins.kernel.files.FTComment";
	public static final String TYPE_CHAT = "com.beldevex.server.plugins.kernel.files.FTChat";
	public static final String TYPE_REPORT = "com.beldevex.server.plugins.kernel.files.FTReport";
	public static final String TYPE_USERLIST = "com.beldevex.server.plugins.kernel.cd.UserList";
	public static final String TYPE_CONTEXTTEAMMEMBERS = "com.beldevex.server.plugins.kernel.cd.ContextTeamMembers";
	public static final String TYPE_USERMEMBERSHIP = "com.beldevex.server.plugins.kernel.files.FTUserMembership";
	public static final String TYPE_USERTOPROJECT = "com.beldevex.server.plugins.kernel.files.FTUserToProject";
	public static final String TYPE_SYSTEMSTRINGINFO = "com.beldevex.server.plugins.kernel.cd.SystemStringInfo";
	public static final String TYPE_MOVE = "com.beldevex.server.plugins.kernel.files.FTMove";
	public static final String TYPE_GROUPMEMBERSHIP = "com.beldevex.server.plugins.kernel.files.FTGroupMembership";
	public static final String TYPE_PROJECT = "com.beldevex.server.plugins.kernel.files.FTProject";
	public static final String TYPE_DOCUMENTATION = "com.beldevex.server.plugins.kernel.files.FTDocumentation";
	public static final String TYPE_WORKFLOWDEF = "com.beldevex.server.plugins.kernel.files.FTWorkflowDef";
	public static final String TYPE_WORKFLOW_PACKAGE = "com.beldevex.server.plugins.kernel.files.FTWorkflowPackage";
	public static final String TYPE_SCRIPT_RUNNER = "com.beldevex.server.plugins.kernel.files.FTScriptRunner" ;
	public static final String TYPE_MILESTONE = "com.beldevex.server.plugins.kernel.files.FTMilestone" ;
	public static final String TYPE_MILESTONES = "com.beldevex.server.plugins.kernel.files.FTMilestones" ;
	public static final String TYPE_PASSWORD_RECOVERY_REQUEST = "com.beldevex.server.plugins.kernel.files.FTPasswordRecoveryRequest" ;
	public static final String TYPE_REQUIREMENT = "com.beldevex.server.plugins.kernel.files.FTRequirement" ;
	public static final String TYPE_REQUIREMENTS = "com.beldevex.server.plugins.kernel.files.FTRequirements" ;
	public static final String TYPE_ISSUE_SUBTYPE = "com.beldevex.server.plugins.kernel.files.FTIssueSubtype" ;
	public static final String TYPE_CUSTOM_FIELD = "com.evtanix.custom_fields.FTCustomField" ;
	public static final String TYPE_CUSTOM_FORM = "com.evtanix.custom_fields.FTCustomForm" ;
	public static final String TYPE_TAG = "com.beldevex.server.plugins.kernel.files.FTTag" ;
	public static final String TYPE_ATTACHMENT = "com.beldevex.server.plugins.kernel.files.FTAttachment" ;
	public static final String TYPE_ISSUES = "com.beldevex.server.plugins.kernel.files.FTIssues" ;
	public static final String TYPE_ISSUE_RESULT = "com.beldevex.server.plugins.kernel.files.FTIssueResult" ;
	// The '$' segment places this type under the project-root name. A comparison needs the whole
	// string, including that segment.
	public static final String TYPE_REGISTRATION_REQUEST = "com.beldevex.server.plugins.kernel.files.FTProjectRoot$FTRegistrationRequest" ;
	public static final String TYPE_RESOURCE_WIKI_NOTATION = "resources.wiki_notation" ;
	public static final String TYPE_SEARCH = "common.search" ;
	public static final String TYPE_SESSION = "com.beldevex.server.plugins.kernel.cd.Session" ;
	public static final String TYPE_ADMINISTRATIVE_ROOT = "administrative.root";
	public static final String TYPE_ADMINISTRATIVE_SECURITY = "administrative.security";
	// The administrative values are compared exactly, so their spelling must stay as written even
	// where it differs from ordinary words.
	public static final String TYPE_ADMINISTRATIVE_PERFOMANCE = "administrative.perfomance";
	public static final String TYPE_ADMINISTRATIVE_PERFOMANCE_PING = "administrative.perfomance.ping";
	public static final String TYPE_ADMINISTRATIVE_PERFOMANCE_PROFILER = "administrative.perfomance.profiler";
	public static final String TYPE_ADMINISTRATIVE_SECURITY_USERS  = "administrative.security.users";
	// Although the constant is named for administration, its value sits under the
	// "administrative.security" path next to the users and groups entries.
	public static final String TYPE_ADMINISTRATIVE_SCRIPT_RUNNER  = "administrative.security.scriptrunner";
	public static final String TYPE_ADMINISTRATIVE_SECURITY_GROUPS  = "administrative.security.groups";
	public static final String TYPE_ADMINISTRATIVE_SECURITY_MEMBERSHIPS  = "administrative.security.memberships";
	public static final String TYPE_ADMINISTRATIVE_SECURITY_RREQUESTS  = "administrative.security.rrequests";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW = "administrative.workflow";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_ISSUERESULTS = "administrative.workflow.issueresults";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_TAGS = "administrative.workflow.tags";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_ISSUESUBTYPES = "administrative.workflow.issuesubtypes";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_CUSTOM_FIELDS = "administrative.workflow.customfields";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_CUSTOM_FORMS = "administrative.workflow.customforms";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_WORKFLOWDEFS = "administrative.workflow.workflowdefs";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_PACKAGES = "administrative.workflow.workflowpackages";
	public static final String TYPE_ADMINISTRATIVE_SECURITY_AUTHENTICATORS = "administrative.security.authenticators";
	public static final String TYPE_ADMINISTRATIVE_WORKFLOW_REPORTS = "administrative.workflow.reports";
	public static final String TYPE_ADMINISTRATIVE_PUBLIC_LANGDEF = "administrative.langdefs.langdef";
	public static final String TYPE_ADMINISTRATIVE_SERVER_CONFIGURATION = "administrative.server.configuration";
	public static final String TYPE_ADMINISTRATIVE_LOG_VIEWER = "administrative.server.logviewer";
	// TYPE_PUBLIC_LANGDEF extends this value with one more '$' segment. Of the two, only
	// TYPE_PUBLIC_LANGDEF is listed in isDialogType, and TYPE_ADMINISTRATIVE_PUBLIC_LANGDEF is
	// not.
	public static final String TYPE_PUBLIC_LANGUAGES = "com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection" ;
	public static final String TYPE_PUBLIC_LANGDEF = "com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale" ;
	public static final String TYPE_PUBLIC_INFO = "com.beldevex.server.plugins.kernel.cd.CDPublicInfo" ;
	public static final String TYPE_CD_SETTINGS = "com.evtanix.custom_fields.CDSettings" ;
	public static final String TYPE_PERSONAL_ISSUES = "personal.issues" ;
	public static final String TYPE_PERSONAL_PLUGIN_NODE = "personal.pluginNode" ;
	public static final String TYPE_PERSONAL_ISSUES_CREATOR = "personal.issues.creator" ;
	public static final String TYPE_PERSONAL_DOCUMENTS = "personal.documents" ;
	public static final String TYPE_PERSONAL_PROFILE = "personal.profile" ;
	public static final String TYPE_ACTIVE_MILESTONES = "com.beldevex.server.plugins.kernel.cd.CDActiveMilestones" ;
	public static final String TYPE_PROGRESSIVE_LIST = "com.beldevex.server.plugins.kernel.cd.ProgressiveList";
	public static final String TYPE_MYTASKS = "com.beldevex.server.plugins.kernel.cd.MyTasks";
	public static final String TYPE_MYPROJECTS = "com.beldevex.server.plugins.kernel.cd.MyProjects";
	public static final String TYPE_BLOB_HISTORY = "com.beldevex.server.plugins.kernel.cd.BLOBHistory";
	public static final String TYPE_USER_PROPERTIES = "com.beldevex.server.plugins.kernel.cd.UserProperties";
	public static final String TYPE_BLOB_HISTORY_VALUE = "com.beldevex.server.plugins.kernel.cd.BLOBHistoryValue";
	public static final String TYPE_CD_PROJECT_OVERVIEW = "com.beldevex.server.plugins.kernel.cd.ProjectOverview";
	public static final String TYPE_CD_CDOUTLINE = "com.beldevex.server.plugins.kernel.cd.CDOutline";
	public static final String TYPE_CD_CUSTOM_FIELDS = "com.evtanix.custom_fields.CDCustomFields";
	public static final String TYPE_CD_DECO_TASK_CONTEXT = "com.evtanix.deco.CDDecoTaskContext";
	// Deprecated like the preset-defaults constants above, so any use draws a compiler warning.
	@Deprecated public static final String TYPE_CD_TASK_DEFAULTS = "com.beldevex.server.plugins.kernel.cd.CDTaskDefaults";
	public static final String TYPE_CD_HISTORYTASK = "com.evtanix.history.CDHistTaskActivity";
	public static final String TYPE_CD_CURRENT_FORM = "com.evtanix.custom_fields.CDChildCustomForm";
	public static final String TYPE_CD_FIELD_VALUES = "com.evtanix.custom_fields.CDFieldValues";
	public static final String TYPE_CD_DEFAULT_FIELD_VALUES = "com.evtanix.custom_fields.CDDefaultFieldValues";
	
	// Eleven tree container types, kept in this order. None of them is accepted by isDialogType.
	public static String[] COMMON_TREE_TYPES = {
			TYPE_PROJECT,
			TYPE_ISSUES,
			TYPE_PACKAGE,
			TYPE_MILESTONES,
			TYPE_MILESTONE,
			TYPE_REQUIREMENTS,
			TYPE_REQUIREMENT,
			TYPE_WIKI,
			TYPE_DOCUMENTATION,
			TYPE_FORUM,
			TYPE_FOLDER
	};
 	
	// May be null, but getName hides that by returning an empty string.
	private String m_name;
	private String m_type;
	// Null until it is set. createDescriptorForNewFile sets it to 0 for a node not yet stored.
	private Long m_id;
	private Long m_parentId;
	// Defaults to 0 when a factory does not set it, as in the four-argument createDescriptor.
	private int m_secretLevel;
	// Both date-times default to 0 and no factory sets them, so a caller must call their setters
	// explicitly.
	private long m_dueDateTime;
	private long m_startDateTime;
	// The accessors for the start date-time sit inside the field block. The rest of the field
	// accessors follow further down.
	public long getStartDateTime() {
		return m_startDateTime;
	}
	public void setStartDateTime(long startDateTime) {
		m_startDateTime = startDateTime;
	}

	
	private String m_key;
	private long m_modified;
	private long m_created;
	private String m_defLocale;
	private boolean m_localeDefault;
	private boolean m_showInnerDeletedFiles;
	// Starts as true, and no factory changes it, so every new descriptor is active unless
	// setActive(false) is called.
	private boolean m_active = true;
	// Held as a direct object reference, in addition to m_parentId. Nothing keeps the two in step,
	// so after either one changes they may disagree.
	private FileDescriptor m_parentNode;
	// Holds whatever int a factory or setStatus supplies; nothing here checks its range.
	private int m_status = 0;

	// A Boolean object rather than a primitive, so it can hold null as well as true or false.
	// Callers of getSubscribed must handle null before unboxing.
	private Boolean m_subscribed;
	
	private Long m_milestoneId;
	private Long m_assigneeId;
	private Long m_responsibleId;
	private Long m_creatorId;
	// Has no setter of its own. Only the two-argument setCreatorId writes it, so the one-argument
	// form leaves any earlier value in place.
	private Long m_creatorUpdateTime;
	private String m_createdBy;
	private String m_modifiedBy;
	
	// These four fields are not set by any factory. They keep their defaults (null, 0, 0, null)
	// until their setters are called.
	private Long m_projectId;
	private int m_ordNo;
	private int m_showDashboard;
	private String m_defaultIssuesConfigName;

	public Long getProjectId() {
		return m_projectId;
	}
	public void setProjectId(Long projectId) {
		m_projectId = projectId;
	}
	public int getOrdNo() {
		return m_ordNo;
	}
	public void setOrdNo(int ordNo) {
		m_ordNo = ordNo;
	}
	public int getShowDashboard() {
		return m_showDashboard;
	}
	public void setShowDashboard(int showDashboard) {
		m_showDashboard = showDashboard;
	}
	public String getDefaultIssuesConfigName() {
		return m_defaultIssuesConfigName;
	}
	public void setDefaultIssuesConfigName(String defaultIssuesConfigName) {
		m_defaultIssuesConfigName = defaultIssuesConfigName;
	}

	public Long getCreatorUpdateTime() {
		return m_creatorUpdateTime;
	}
	public String getCreatedBy() {
		return m_createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.m_createdBy = createdBy;
	}
	public String getModifiedBy() {
		return m_modifiedBy;
	}
	public void setModifiedBy(String modifiedBy) {
		this.m_modifiedBy = modifiedBy;
	}

	public Long getCreatorId() {
		return m_creatorId;
	}
	// Writes the creator id and its update time together. Passing null for both clears both
	// fields.
	public void setCreatorId(Long creatorId, Long creatorUpdateTime) {
		this.m_creatorId = creatorId;
		m_creatorUpdateTime = creatorUpdateTime;
	}
	// Autoboxes the primitive into m_creatorId and leaves m_creatorUpdateTime unchanged. Example:
	// after setCreatorId(5L, 100L) and then setCreatorId(7), the id is 7 and the update time is
	// still 100.
	public void setCreatorId(long creatorId) {
		this.m_creatorId = creatorId;
	}
	public Long getAssigneeId() {
		return m_assigneeId;
	}
	public void setAssigneeId(Long assigneeId) {
		this.m_assigneeId = assigneeId;
	}
	public Long getResponsibleId() {
		return m_responsibleId;
	}
	public void setResponsibleId(Long responsibleId) {
		this.m_responsibleId = responsibleId;
	}
	public Long getMilestoneId() {
		return m_milestoneId;
	}
	public void setMilestoneId(Long milestoneId) {
		this.m_milestoneId = milestoneId;
	}
	public Boolean getSubscribed() {
		return m_subscribed;
	}
	public void setSubscribed(Boolean subscribed) {
		m_subscribed = subscribed;
	}


	public void setName(String name) {
		m_name = name;
	}

	public Long getId() {
		return m_id;
	}

	public String getName() {
		// Maps null to an empty string, so callers can call string methods on the result without a
		// null check. The stored field stays null.
		return m_name == null? "" : m_name;
	}

	public String getType() {
		return m_type;
	}

	public Long getParentId() {
		return m_parentId;
	}

	public long getCreated() {
		return m_created;
	}

	public long getModified() {
		return m_modified;
	}

	public void setCreated(long created) {
		m_created = created;
	}

	public void setId(Long id) {
		m_id = id;
	}

	public void setModified(long modified) {
		m_modified = modified;
	}

	public void setParentId(Long parentId) {
		m_parentId = parentId;
	}

	public void setType(String type) {
		m_type = type;
	}

	public void setLocale(String locale) {
		m_defLocale = locale;
	}

	public String getLocale() {
		return m_defLocale;
	}

	public void setShowInnerDeletedFiles(boolean showInnerDeletedFiles) {
		m_showInnerDeletedFiles = showInnerDeletedFiles;
	}

	public boolean isShowInnerDeletedFiles() {
		return m_showInnerDeletedFiles;
	}

	public void setActive(boolean active) {
		m_active = active;
	}

	public boolean isActive() {
		return m_active;
	}

	public boolean isLocaleDefault() {
		return m_localeDefault;
	}

	public void setLocaleDefault(boolean localeDefault) {
		m_localeDefault = localeDefault;
	}
	public int getSecretLevel() {
		return m_secretLevel;
	}

	public void setSecretLevel(int secretLevel) {
		m_secretLevel = secretLevel;
	}	

	public String getKey() {
		return m_key;
	}

	public void setKey(String key) {
		m_key = key;
	}

	public long getDueDateTime() {
		return m_dueDateTime;
	}

	public void setDueDateTime(long dueDateTime) {
		m_dueDateTime = dueDateTime;
	}

	public FileDescriptor getParentNode() {
		return m_parentNode;
	}

	public void setParentNode(FileDescriptor parentNode) {
		m_parentNode = parentNode;
	}

	public int getStatus() {
		return m_status;
	}

	public void setStatus(int status) {
		m_status = status;
	}

	// Fills nine fields in a fixed order. parentNode and parentFileId are taken as given and never
	// derived from each other, so the caller must pass values that agree. The key, locale,
	// ordinal, people ids and date-times keep their defaults.
	public static FileDescriptor createDescriptor(FileDescriptor parentNode, Long id, String name, 
												  long created, long modified, Long parentFileId, String type, 
												  int secretLevel, int status) {
		FileDescriptor d = new FileDescriptor();
		d.setParentNode(parentNode);
		d.setId(id);
		d.setName(name);
		d.setCreated(created);
		d.setModified(modified);
		d.setParentId(parentFileId);
		d.setType(type);
		d.setSecretLevel(secretLevel);
		d.setStatus(status);
		return d;
	}	

	// The same with the ordinal number of the file among its siblings.
	public static FileDescriptor createDescriptor(FileDescriptor parentNode, Long id, String name, 
												  long created, long modified, int ordNo, Long parentFileId, String type, 
												  int secretLevel, int status) {
		// Reuses the nine-field factory and then adds the ordinal. Without the setOrdNo call the
		// ordinal would stay 0.
		FileDescriptor d = createDescriptor(parentNode, id, name, created, modified, parentFileId, type, secretLevel, status);
		d.setOrdNo(ordNo);
		return d;
	}

	// A light factory with no parent reference: timestamps, secret level and status stay 0, and
	// the active flag stays true. Only the parent id links the result to its parent.
	public static FileDescriptor createDescriptor(Long parentFileId, Long id, String name, String type) {
		FileDescriptor d = new FileDescriptor();
		d.setParentId(parentFileId);
		d.setId(id);
		d.setName(name);
		d.setType(type);
		return d;
	}

	// Requires a non-null parentNode, because its id is read at once and a null would throw
	// NullPointerException. The parent id is copied at call time. Example: a parent whose id is 42
	// yields a descriptor with parentId 42, id 0, and the given name and type. A later change to
	// the parent's id is not reflected in the copy.
	public static FileDescriptor createDescriptorForNewFile(FileDescriptor parentNode, String fileType, String name) {
		FileDescriptor d = new FileDescriptor();
		d.setParentId(parentNode.getId());
		d.setParentNode(parentNode);
		// Id 0 is how this factory marks a node not yet stored. The value is a boxed Long, so
		// compare it with equals or unbox it, not with ==.
		d.setId(new Long(0));
		d.setName(name);
		d.setType(fileType);
		return d;
	}

}
