/*
 * Holds the shared vocabulary of the file tree as static constants. These are fixed numeric ids;
 * small int codes for states, schedules, severities and levels; and the string keys that name
 * record fields, request headers, aggregates and field functions. The class keeps no instance
 * state. Its few static methods answer questions about a file type or field name by comparing the
 * given string against fixed lists. isTreeType builds on getCommonTreeAndRootTypes, which copies
 * the array that getCommonTreeTypes returns, so all the tree-type answers start from the same
 * shared list.
 */
package com.beldevex.files;

import java.util.ArrayList;

/**
 * No constructor is declared, so the default public one exists, but every member is static and is
 * reached through the class name.
 */
public class FileConstants {
	/**
	 * Ids are boxed Long objects, each made with new Long, so two of them holding the same number
	 * are still different objects; compare with equals or by longValue, since == between them is
	 * false.
	 */
	public final static Long ID_PROJECTS_ROOT               = new Long(1);
	public final static Long ID_DB_ROOT                     = new Long(3);
	
	/**
	 * Shares the value 7 with ID_ADMINISTRATIVE_PUBLIC_LANGUAGES, so a check by value cannot tell
	 * the two apart.
	 */
	public final static Long ID_ROOT_LANGUAGES              = new Long(7);

	public final static Long ID_SYSTEM_PERMISSION           = new Long(4);
	public final static Long ID_SYSTEM_DATA           		= new Long(2);
	public final static Long ID_DEFAULT_AUTHENTICATOR       = new Long(400);
	
	public final static Long ID_USER_SYSTEM                 = new Long(114);
	public final static Long ID_USER_GUEST                  = new Long(112);
	public final static Long ID_USER_ADMIN                  = new Long(110);
	
	/**
	 * Ids in this group and the workflow and performance ones below are negative and run from -1
	 * to -20 without repeats; a new entry should take an unused negative number so it does not
	 * collide with an existing one.
	 */
	public final static Long ID_ADMINISTRATIVE_SECURITY      = new Long(-1);
	public final static Long ID_ADMINISTRATIVE_SECURITY_USERS= new Long(-2);
	public final static Long ID_ADMINISTRATIVE_SECURITY_GROUPS= new Long(-3);
	public final static Long ID_ADMINISTRATIVE_SECURITY_MEMBERSHIPS= new Long(-4);
	/**
	 * Placed with the security ids though its number, -11, falls between the performance ids -10
	 * and -12.
	 */
	public final static Long ID_ADMINISTRATIVE_SECURITY_RREQUESTS= new Long(-11);

	public final static Long ID_ADMINISTRATIVE_WORKFLOW      = new Long(-5);
	public final static Long ID_ADMINISTRATIVE_WORKFLOW_ISSUERESULTS      = new Long(-6);
	public final static Long ID_ADMINISTRATIVE_WORKFLOW_ISSUESUBTYPES      = new Long(-7);
	public final static Long ID_ADMINISTRATIVE_WORKFLOW_WORKFLOW_PACKAGES= new Long(-8);
	
	/**
	 * Same number as ID_ROOT_LANGUAGES, so the two constants are equal under equals.
	 */
	public final static Long ID_ADMINISTRATIVE_PUBLIC_LANGUAGES= new Long(7);

	public final static Long ID_ADMINISTRATIVE_PERFOMANCE= new Long(-9);
	public final static Long ID_ADMINISTRATIVE_PERFOMANCE_PING= new Long(-10);
	public final static Long ID_ADMINISTRATIVE_PERFOMANCE_PROFILER= new Long(-12);
    public final static Long ID_ADMINISTRATIVE_SERVER_CONFIGURATION= new Long(-13);    
    public final static Long ID_ADMINISTRATIVE_WORKFLOW_REPORTS = new Long(-14);
    public final static Long ID_ADMINISTRATIVE_SCRIPT_RUNNER = new Long(-15);
    public final static Long ID_ADMINISTRATIVE_AUTHENTICATORS = new Long(-16);
    public final static Long ID_ADMINISTRATIVE_LOG_VIEWER = new Long(-17);
    public final static Long ID_ADMINISTRATIVE_WORKFLOW_TAGS = new Long(-18);
    public final static Long ID_ADMINISTRATIVE_WORKFLOW_CUSTOM_FIELDS = new Long(-19);
    public final static Long ID_ADMINISTRATIVE_WORKFLOW_CUSTOM_FORMS = new Long(-20);
	
	/**
	 * These ids sit in their own band from -1000 down, apart from the -1 to -20 group and from the
	 * positive ids above.
	 */
	public final static Long ID_PERSONAL_ROOT				 = new Long(-1000);
	public final static Long ID_PERSONAL_ISSUES              = new Long(-1001);
	
	public final static Long ID_PERSONAL_MYPROJECTS			 = new Long(-1004);
	public final static Long ID_PERSONAL_MYPROFILE			 = new Long(-1005);
	public final static Long ID_PERSONAL_SERVLET_PLUGIN		 = new Long(-1006);
	
	/**
	 * Two more negative ids far below the others; keep their numbers distinct from every id above
	 * when adding entries.
	 */
	public final static Long ID_COMMON_SEARCH             	 = new Long(-100000);
	public final static Long ID_WIKI_NOTATION               = new Long(-100001);
	
	/**
	 * Declared as a plain int while ID_WORKFLOW_ID0 is a Long, so arithmetic mixing the two
	 * unboxes the Long and widens the int to long.
	 */
	public final static int WORKFLOW_IDS_RANGE				= 100000;
	public final static Long ID_WORKFLOW_ID0                = new Long(-200000);
	
	/**
	 * getDefaultStatusForFile returns only STATE_RUNNING or STATE_CLEAR from this set; STATE_CLEAR
	 * is negative, which keeps it apart from the 0 to 2 codes.
	 */
	public final static int STATE_CLEAR = -1;
	public final static int STATE_RUNNING=0;
	public final static int STATE_SUSPENDED=1;
	public final static int STATE_TERMINATED=2;

	/**
	 * Codes run 0 to 3 with no gaps, in the order of the names.
	 */
	public final static int SCHEDULE_DAILY=0;
	public final static int SCHEDULE_WEEKLY=1;
	public final static int SCHEDULE_MONTHLY=2;
	public final static int SCHEDULE_YEARLY=3;

	/**
	 * Shares 500 with SEVERITY_NORMAL, so an int alone does not show which of the two sets it came
	 * from.
	 */
	public final static int RESULT_DONE=500;

	/**
	 * Values rise with the level named, LOW 150, NORMAL 500, HIGH 800, BLOCKER 950, so comparing
	 * the ints ranks them in that order.
	 */
	public final static int SEVERITY_BLOCKER=950;
	public final static int SEVERITY_HIGH=800;
	public final static int SEVERITY_NORMAL=500;
	public final static int SEVERITY_LOW=150;
	
	/**
	 * Primitive longs, unlike the boxed ids above, so == compares them by value.
	 */
	public final static long ISSUE_TYPE_FEATURE = 800;
	public final static long ISSUE_TYPE_BUG = 801; 
	
	/**
	 * Group codes are primitive long and all differ from one another; the two marked obsolete
	 * still hold their numbers, so new groups should not reuse 150 or 151.
	 */
	public static final long GROUP_MANAGER = 145; 	
	public static final long GROUP_EXECUTOR = 146; 	
	public static final long GROUP_DOCWRITER = 147; 
	public static final long GROUP_MODERATOR = 148; 
	public static final long GROUP_CLIENT = 156; 	
	public static final long GROUP_FORUMPARICIPANT_OBSOLETE = 150; 	
	public static final long GROUP_ANALYST_OBSOLETE = 151; 	
	
	/**
	 * Key strings are compared as whole text, so the trailing '+' and the space in "Project
	 * Readers" are part of the key and must be kept.
	 */
	public static final String GROUP_EXECUTORPLUS_KEY = "com.beldevex.server.plugins.kernel.files.FTGroup.keys.Executor+";
	public static final String GROUP_CREATORS_KEY = "com.beldevex.server.plugins.kernel.files.FTGroup.keys.Creators";
	public static final String GROUP_PROJECT_READERS_KEY = "com.beldevex.server.plugins.kernel.files.FTGroup.keys.Project Readers";
	
	public static final long GROUP_EXECUTORPLUS = 155; 	
	public static final long GROUP_CUSTOMER = 149; 
	public static final long GROUP_PROJECT_READER = 129;
	public static final long GROUP_CREATORS = 140;
	
 	/**
 	 * Levels step by 100 from 0 up to 400, in the order the names are listed.
 	 */
 	public static final int SECRET_LEVEL_UNCLASSIFIED = 0;
 	public static final int SECRET_LEVEL_RESTRICTED = 100;
 	public static final int SECRET_LEVEL_CONFIDENTIAL = 200;
 	public static final int SECRET_LEVEL_SECRET = 300;
 	public static final int SECRET_LEVEL_TOPSECRET = 400;
	
	/**
	 * Content type strings matched as exact text, so case and spelling must stay as written.
	 */
	public static final String MIME_RICHTEXT="text/richtext";
	public static final String MIME_XML="text/xml";
    public static final String MIME_WIKI="text/tfwiki";
	
    /**
     * Actor states run 0 to 3 in the order listed.
     */
    public static final int ACTOR_STATE_ACCEPTANCE = 0;
    public static final int ACTOR_STATE_UNCLEAR = 1;
    public static final int ACTOR_STATE_EXECUTION = 2;
    public static final int ACTOR_STATE_APPROVAL = 3;

    /**
     * Forum rights run 0 to 2 in the order listed.
     */
    public static final int FORUM_RIGHT_DO_NOTHING=0;
    public static final int FORUM_RIGHT_ADD_COMMENT=1;
    public static final int FORUM_RIGHT_ADD_TOPIC_AND_COMMENT=2;
    
	/**
	 * FIELD_ constants from here on are keys of record fields; the value text is what gets
	 * matched, not the constant name, and most values are lower-case words joined by underscores.
	 */
	public static final String FIELD_ID="id";
	public static final String FIELD_RESOURCE_ID="resource_id";
	public static final String FIELD_PRINCIPAL_ID="principal_id";
	public static final String FIELD_ACCESS_TYPE="access_type";
	public static final String FIELD_GRANT_TYPE="grant_type";
    public static final String FIELD_USER_IS_ACTIVE="user_is_active";
	public static final String FIELD_INFO="info";
	public static final String FIELD_SPENT_MINUTES="spent_minutes";
	public static final String FIELD_SPENT_DATE="spent_date";
	public static final String FIELD_STATUS_DATETIME="wf_status_datetime";
	public static final String FIELD_SPENT_INTERVAL_START="spent_interval_start";
	public static final String FIELD_SPENT_INTERVAL_END="spent_interval_end";
	public static final String FIELD_TASK_DUE_DATETIME="task_due_datetime";
	
	public static final String FIELD_SPENT_DATE_CLIENT="spent_date_client";
	/**
	 * Camel-case value unlike most neighbours, so it must be written exactly as "canChangeProfile"
	 * wherever it is matched.
	 */
	public static final String FIELD_CAN_CHANGE_PROFILE="canChangeProfile";
	public static final String FIELD_PARENT_ID="parent_id";
	public static final String FIELD_FILE_ID="file_id";
	public static final String FIELD_SECTION_TO_SHOW_IN="section_to_show_in";
	public final static String FIELD_FILE_PARENT_ID="file_parent_id";
	public static final String FIELD_PARENT_NAME="parent_name";
	public static final String FIELD_OP_ID="op_id";
	public static final String FIELD_COMMENT_ID="comment_id";
	public static final String FIELD_ATTACHMENT_DATA="attachment_data";
	public static final String FIELD_SUPER_PARENT_ID="super_parent_id";
	public static final String FIELD_PROJECT_ID="project_id";
	public static final String FIELD_MILESTONE_ID="milestone_id";
	public static final String FIELD_IS_ACTIVE="is_active";
	/**
	 * The key text is "redirect_id", not "redirect_to".
	 */
	public static final String FIELD_REDIRECT_TO="redirect_id";
	public static final String FIELD_IS_TOPMOST_TASK="is_topmost_task";
	public static final String FIELD_CAN_BE_ASSIGNED="can_be_assigned";
	public static final String FIELD_CONTEXT_PATH="context_path";
	public static final String FIELD_MEMBERSHIP_ID="membership_id";
 
	public static final String FIELD_NAME="name";
	public static final String FIELD_FIELD_NAME =	"field_name";
	public static final String FIELD_JSON_FIELDS =	"json_fields";
	public static final String FIELD_LNAME="lname";
	public static final String FIELD_FILETYPE="filetype";
	public static final String FIELD_FILETYPE_NAME="filetype_name";
	/**
	 * Camel-case value "parentName", unlike FIELD_PARENT_NAME which is "parent_name"; the two are
	 * different keys.
	 */
	public static final String FIELD_PARENT_FILENAME = "parentName";
	/**
	 * Same text "fkey" as FIELD_KEY, so the two constants name one and the same key.
	 */
	public static final String FIELD_ACCEPT_LANGUAGE="fkey";
	
	public static final String FIELD_IS2W_ISSUE_SUBTYPE_ID="is2w_issue_subtype_id";
	public static final String FIELD_IS2W_WF_ID="is2w_wf_id";
	public static final String FIELD_IS2W_STATUS_ID="is2w_wf_status_id";
	
	public static final String FIELD_SCRIPT_RESULT = "script_result";	
	
	/**
	 * Short key texts: the description key is "descr", and FIELD_ESTIMATION below is "est".
	 */
	public final static String FIELD_DESCRIPTION="descr";
	public final static String FIELD_DOMAIN="domain";
	public final static String FIELD_INHERITED_VALUE="inherited_value";
	public final static String FIELD_DISPLAY_VALUE="display_value";
	public final static String FIELD_INHERITED_DISPLAY_VALUE="inherited_display_value";
	public final static String FIELD_MAY_CHANGE="may_change";
	public static final String FIELD_CREATED="created";
	public static final String FIELD_MANAGER_LEVEL="manager_level";

    public static final String FIELD_RESULT_ID="result_id";
	public static final String FIELD_RESULT_NAME="result_name";
	public static final String FIELD_RESULT="result";

	/**
	 * Marked deprecated, so each use raises a compiler warning, but the key text still matches
	 * like any other.
	 */
	@Deprecated
    public static final String FIELD_DEFAULT_GRID_CONFIG="default_view_name";
	public static final String FIELD_SHOW_DASHBOARD="show_dashboard";
	
    public final static String FIELD_CREATOR="creator";
    public final static String FIELD_OWNER="owner";
    public final static String FIELD_MODIFIED="modified";
    public final static String FIELD_MIE_UNREAD="mie_unread";
    public final static String FIELD_MIE_DATETIME="mie_datetime";
    public static final String FIELD_HIST_TYPE="hist_type";
    public static final String FIELD_FUNC_ID="func_id";
    public static final String FIELD_FT_NAME="ft_name";
    public static final String FIELD_FUNC_NAME="ft_func_name";
    public static final String FIELD_FUNC_MAY_I_EDIT="may_i_edit";
    public static final String FIELD_OLD_VALUE="old_value";
    public static final String FIELD_NEW_VALUE="new_value";
    public static final String FIELD_CLOSED="close_datetime";
	public static final String FIELD_MODIFIER="modifier";

    public static final String FIELD_ORDNO="ordno";
    public static final String FIELD_ORD="ord";
	
    public final static String FIELD_STATUS_IMPORTANCE="wf_status_importance";
	
	public static final String FIELD_CONNECTION_FILETYPE="connection_filetype";
	public static final String FIELD_CONNECTION_NAME="connection_name";
	public static final String FIELD_COUNTRY="country";
	public static final String FIELD_LANGUAGE="language";
	public static final String FIELD_VARIANT="variant";
	public static final String FIELD_AUTHENTICATOR="authenticator";
	public static final String FIELD_VALUE="value";
	public static final String FIELD_SESSION="session";
	public static final String FIELD_SECRET_LEVEL="secret_level";
	public static final String FIELD_SECRET_LEVEL_NAME="secret_level_name";
	public static final String FIELD_ACCESS_LEVEL="access_level";
	public static final String FIELD_ACTOR_STATE="actor_state";
	/**
	 * The state key text is "status" and its name key is "status_name", the same text as
	 * STATUS_NAME further down.
	 */
	public static final String FIELD_STATE="status";
	public static final String FIELD_STATE_NAME="status_name";
	public static final String FIELD_TYPE="type";
	public static final String FIELD_POWER="power";
	public static final String FIELD_WF_ID="wf_id";
	public static final String FIELD_WF_STATUS_ID="wf_status_id";
	public static final String FIELD_WF_STATUS_NAME="wf_status_name";
	public static final String FIELD_WFP_NAME="wfp_name";
	public static final String FIELD_LEVEL="level";
	public static final String FIELD_SUPER_DC_COUNT="super_dc_count";

	/**
	 * Same value as FIELD_ACCEPT_LANGUAGE.
	 */
	public static final String FIELD_KEY="fkey";

	public static final String FIELD_CF_TYPE="cf_type";	
	
	/**
	 * Key text "want_site_news" bears no likeness to the constant name, so search by value when
	 * tracing it.
	 */
	public static final String FIELD_NOTIFYME="want_site_news";
	public static final String FIELD_SOAP_ENABLED="soap_enabled";
	public static final String FIELD_USER_ID="user_id";
	public static final String FIELD_ASSISTANT_ID="assistant_id";
	public static final String FIELD_USER_TO_PROJECT_ID = "user_to_project_id";
	public static final String FIELD_USER_NAME="user_name";
	public final static String FIELD_FILE_MODIFIED="file_modified";
	public static final String FIELD_USER_EMAIL="user_email";
	public static final String FIELD_GROUP_NAME="group_name";
	public static final String FIELD_GROUP_ID="group_id";
	public final static String FIELD_PASSWORD="password";
	public final static String FIELD_EMAIL="email";
	public static final String FIELD_SIGNATURE="signature";
	public static final String FIELD_ENABLED="enabled";
	public static final String FIELD_SCRIPT="script";
	public static final String FIELD_SEVERITY="severity";
	public static final String FIELD_SEVERITY_NAME="severity_name";
	public static final String FIELD_ACTIVITYDATA = "activity_data";
	public static final String FIELD_ACTIVITYHINT = "activity_hint";
	public static final String FIELD_ACTIVITYCOMMAND = "activity_command";
	public static final String FIELD_ACTIVITYDESCRIPTION = "activity_description";
	public static final String FIELD_ISSUE_SUBTYPE_ID="issue_subtype_id";
	
	/**
	 * Each key in this deprecated run still holds its text, and each use gives a compiler warning.
	 */
	@Deprecated
	public static final String FIELD_DEFAULT_ISSUE_SUBTYPE_ID="default_issue_subtype_id";
	@Deprecated
	public static final String FIELD_DEFAULT_WORKFLOW_ID = "default_wf_id";
	@Deprecated
	public static final String FIELD_DEFAULT_STATE = "default_wf_state";
	@Deprecated
	public static final String FIELD_DEFAULT_ASSIGNEE_ID = "default_assignee_id";
	@Deprecated
	public static final String FIELD_DEFAULT_RESPONSIBLE_ID = "default_responsible_id";

	@Deprecated
	public static final String FIELD_DEFAULT_DESCR = "default_descr";
	
	@Deprecated
	public static final String FIELD_DEFAULTS_REF="default_ref";

	@Deprecated
	public static final String FIELD_DEFAULT_CUR_USER_ASSIGNMENT="default_cur_user_assignment";
	
	@Deprecated
	public static final String FIELD_DEFAULT_SUBTASK_WF_ID = "default_subtask_wf_id";
	
	public static final String FIELD_VERSION="ver";
	public static final String FIELD_DATA="data";
	public static final String FIELD_WFDATA="wf_data";
	public final static String FIELD_IMPORTANCE="importance";
	public final static String FIELD_ESTIMATION="est";
	public final static String FIELD_ESTIMATION_ORG="est_org";
	public final static String FIELD_SUM_ESTIMATION_NOT_CLOSED="sum_est_not_closed";
	public static final String FIELD_SUM_EST="sum_est";
	public static final String FIELD_SUM_SPENT="sum_spent";
	public static final String FIELD_SPENT="spent";
	public final static String FIELD_SKYPE = "skype";
	public final static String FIELD_OFFICE = "office_number";
	public final static String FIELD_ICQ = "icq";
	public final static String FIELD_PHONE = "phone";
	/**
	 * The OAUTH keys hold texts beginning "openid_", so records are keyed by those texts, not by
	 * the constant names.
	 */
	public final static String FIELD_OAUTH_PROVIDER = "openid_provider_name";
	public final static String FIELD_OAUTH_EMAIL = "openid_email";
	public final static String FIELD_OAUTH_PICTURE_URL = "openid_picture_url";
	public final static String FIELD_LOCAL_PHONE = "local_phone";
	public final static String FIELD_MOBILE= "mobile";
	public static final String FIELD_START_DATETIME="start_datetime";
	public static final String FIELD_DUE_DATETIME="due_datetime";
	public static final String FIELD_ASSIGNEE_ID="assignee_id";
	public static final String FIELD_SUPERTASK_ID="supertask_id";
	public static final String FIELD_FOLLOWUP_ID="follow_up_id";
	public final static String FIELD_SKIP_APPROVAL = "skip_approval";
	public final static String FIELD_PERIOD_ENABLED = "period_enabled";
	public final static String FIELD_PERIOD = "period";
	public final static String FIELD_PERIOD_TIMEZONE = "period_timezone";
	public final static String FIELD_PUBLIC_TOPIC = "public_topics";
	public final static String FIELD_PUBLIC_COMMENTS = "public_comments";
	public final static String FIELD_ALWAYS_NOTIFY = "always_notify";
	
	/**
	 * Key texts for calendar data; match on the value strings, which differ from the constant
	 * names.
	 */
	public static final String FIELD_GOOGLE_CALENDAR_API_ID="calendar_gapi_id";

	public static final String FIELD_GOOGLE_CALENDAR_START_ID="calendar_color_start_id";

	public static final String FIELD_GOOGLE_CALENDAR_DUE_ID="calendar_color_due_id";
	
	public static final String LOCALE="locale";
	
	/**
	 * Two lines separated by \n, each key=value: a cmd line naming a command class, and
	 * nextActivity set to $next or $prev; the pair differs only in that last token.
	 */
	public final static String ACTION_NEXT = "cmd=com.beldevex.server.srvapi.workflow.CmdChangeActivity\nnextActivity=$next";
	public final static String ACTION_PREV = "cmd=com.beldevex.server.srvapi.workflow.CmdChangeActivity\nnextActivity=$prev";
	
	public static final String FIELD_DISPLAY_LANGUAGE = "display_language";
	public static final String FIELD_DISPLAY_COUNTRY = "display_country";
	
	/**
	 * Plain display texts, matched exactly.
	 */
	public static final String DEFAULT_LOCALE = "Default locale";
	public static final String DEFAULT = "Default";	
	
	public static final int ISSUES_ROW_CNT = 16;
	public static final String FIELD_PATH = "path";
	public static final String FIELD_TASK_PROJECT_NAME = "task_project_name";
	/**
	 * The key text ends in "2", unlike the constant name.
	 */
	public static final String FIELD_PATH_TO_PROJECT = "path_to_project2";
	
	public static final String FIELD_SPENT_YEAR = "spent_year";
	public static final String FIELD_SPENT_MONTH = "spent_month";
	public static final String FIELD_SPENT_DAY = "spent_day";
	public static final String FIELD_SPENT_USER_ID = "spent_user_id";
	public static final String FIELD_SPENT_USER_NAME = "spent_user_name";
	public static final String FIELD_SPENT_USER_KEY = "spent_user_key";	
	
	public static final String FIELD_INITIAL_TASK_ID = "initial_task_id";
	public static final String FIELD_INITIAL_TASK_NAME = "initial_task_name";
	public static final String FIELD_INITIAL_TASK_PROJECT_ID = "initial_task_project_id";
	public static final String FIELD_INITIAL_TASK_PROJECT_NAME = "initial_task_project_name";
	public static final String FIELD_INITIAL_TASK_TYPE_ID = "initial_task_type_id";
	public static final String FIELD_INITIAL_TASK_TYPE_NAME = "initial_task_type_name";
	public static final String FIELD_TASK_ID = "task_id";

	public static final String FIELD_TAGS = "tags";
	public static final String FIELD_TAG_NAMES = "tag_names";
	public static final String FIELD_TAGS_DATA = "tags_data";
	
	public static final String FIELD_TASK_NAME = "task_name";
	public static final String FIELD_TASK_PROJECT_ID = "task_project_id";
	public static final String FIELD_TASK_TYPE_NAME = "task_type_name";
	public static final String FIELD_TASK_TYPE_ID = "task_type_id";
	public static final String FIELD_PROJECT_NAME = "project_name";
	
	/**
	 * User names as text, separate from the numeric ids ID_USER_GUEST and ID_USER_ADMIN.
	 */
	public final static String USER_GUEST="Guest";
    public final static String USER_ADMIN="Admin";
	public static final String CREATOR_NAME = "creator_name";
	public static final String CREATOR_MODIFIED = "creator_modified";
	public static final String CREATOR_SIGNATURE = "creator_signature";	
	
	public static final String MODIFIER_NAME = "modifier_name";
	/**
	 * Same text as MODIFIER_NAME, so either constant refers to the one key.
	 */
	public static final String FIELD_MODIFIER_NAME = "modifier_name";
	
	public static final String SUPERTASK_NAME = "supertaskName";
	
	public static final String ISSUE_SUBTYPE_NAME = "issue_subtype_name";
	
	public static final String WORKFLOW_NAME = "workflow_name";
	
	/**
	 * Same text as FIELD_STATE_NAME.
	 */
	public static final String STATUS_NAME = "status_name";
	
	public static final String ASSIGNEE_NAME = "assignee_name";
	public static final String ASSIGNEE_MODIFIED = "assignee_modified";
	/**
	 * Camel-case value, unlike ASSIGNEE_NAME and FOLLOW_UP_NAME, which use underscores.
	 */
	public static final String ASSIGNEE_GROUP_NAME = "assigneeGroupName";
	
	public static final String FOLLOW_UP_NAME = "follow_up_name";
	public static final String FOLLOW_UP_MODIFIED = "follow_up_modified";
	public static final String FOLLOW_UP_GROUP_NAME = "followUpGroupName";	
	
	public static final String MILESTONE_NAME = "milestone_name";
	
	public static final String DEFAULTS_REF_NAME = "defaults_ref_name";
	
	public static final int DEFAULT_ORD_NO = 10000;
	
	/**
	 * Message text; any code that compares against it depends on the exact wording, so changing it
	 * changes every match.
	 */
	public static final String USER_NUMBER_EXCEED_MSG = "Maximum Users Number Exceed";
	
	public static final String WORKFLOW_NUMBER_EXCEED_MSG = "Maximum Users Workflows Exceed";
	
    /**
     * Header names as qualified-name strings, matched as exact text; requests and responses come
     * in pairs for aggregates, milestones and user counts.
     */
    public static final String HEADER_ISSUE_SOURCES_REQUEST = "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.IssueSourcesRequest";
    public static final String HEADER_AGGREGATES_REQUEST = "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.AggregateRequest";
    public static final String HEADER_AGGREGATES_RESPONSE = "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.AggregateResponse";
    public static final String HEADER_MILESTONES_REQUEST = "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.MilestonesRequest";
    public static final String HEADER_MILESTONES_RESPONSE = "com.beldevex.server.plugins.kernel.cd.CDOutline.Headers.MilestonesResponse";
    
    public static final String HEADER_GET_USERS_COUNT_REQUEST = "com.beldevex.files.GetUsersCountHeaderRequest";
    public static final String HEADER_GET_USERS_COUNT_RESPONSE = "com.beldevex.files.GetUsersCountHeaderResponse";

    /**
     * Client and server cache version headers form a pair with matching prefixes.
     */
    public static final String HEADER_CLIENT_CACHE_VERSION = "com.beldevex.files.ClientCacheVersionHeader";
    public static final String HEADER_SERVER_CACHE_VERSION = "com.beldevex.files.ServerCacheVersionHeader";
    public static final String HEADER_QUALIFIED_PKG = "com.beldevex.files.QualifiedPackageHeader";
    
    public static final String HEADER_HISTORY_STARTFROMCOMMENT = "com.evtanix.history.CDHistTaskActivity.Headers.StartFromCommentId";

    public static final String HEADER_FIELD_FUNCTION_RESULTS = "com.evtanix.custom_fields.CDFieldValues.Headers.FieldFunctionResults";   
    
    /**
     * Aggregate names as plain upper-case tokens, each distinct.
     */
    public static final String AGGREGATE_TL_USER_STATUS = "TL_USER_STATUS";
    public static final String AGGREGATE_TL_TYPE_STATUS = "TL_TYPE_STATUS";
    public static final String AGGREGATE_ALL_USER_STATUS = "ALL_USER_STATUS";
    public static final String AGGREGATE_ALL_USER_OVERDUE = "ALL_USER_OVERDUE";
    public static final String AGGREGATE_ALL_HOURS_USER_STATUS = "ALL_HOURS_USER_STATUS";
    
    /**
     * Field function names as class-like strings, matched by exact text.
     */
    public static final String FF_LFILENAME = "com.beldevex.server.plugins.kernel.ff.LFileName";
    public static final String FF_LFILEKEY = "com.beldevex.server.plugins.kernel.ff.FileKey";
    public static final String FF_TAGSDATA = "com.evtanix.tags.TagsData";
    public static final String FF_USERSIGNATURE = "com.beldevex.server.plugins.kernel.ff.UserSignature";
    public static final String FF_FILEMODIFIED = "com.beldevex.server.plugins.kernel.ff.FileModified";
    public static final String FF_SAMEASPREVIOUS = "com.beldevex.server.plugins.kernel.ff.SameAsPrevious";
    public static final String FF_CUSTOM_FORM = "com.evtanix.custom_fields.CustomForm";
    public static final String FF_CUSTOM_FIELD_VALUE = "com.evtanix.custom_fields.CustomFieldValue";
    public static final String FF_MAY_I_EDIT_COMMENT = "com.beldevex.server.plugins.kernel.ff.MayIEditCommentAsOwner";
    public static final String FF_LNAMED_DB_ID_NAME = "com.beldevex.server.plugins.kernel.ff.LNamedDbIdName";    
    public static final String FF_PATH_TO_PROJECT = "com.beldevex.server.plugins.kernel.ff.PathToProject";
    public static final String FF_PATH_TO_PROJECT_AND_NAME = "com.beldevex.server.plugins.kernel.ff.PathToProjectAndName";
    public static final String FF_PARENT_ID = "com.beldevex.server.plugins.kernel.ff.ParentFileId";
    public static final String FF_USAGE_DOMAIN = "com.evtanix.custom_fields.UsageDomain";
    
    /**
     * Upper-case tokens for the two domain values.
     */
    public static final String DOMAIN_FORM = "FORM";
    public static final String DOMAIN_SETTING = "SETTING";
    
    public static final String GROUP_KEY_ASSIGNEES = "com.beldevex.server.plugins.kernel.files.FTGroup.keys.Assignees";
    
    /**
     * Gives the initial status for a file type by exact, case-sensitive match against seven kernel
     * file type names. Any other value, including null, gives STATE_CLEAR, because each check
     * calls equals on the constant, never on the argument.
     */
    public static int getDefaultStatusForFile(final String filetype){
    	// The seven names here are the same seven that isActiveContent accepts, so for any input
    	// this returns STATE_RUNNING exactly when isActiveContent is true; adding a type to one
    	// list without the other breaks that match.
    	if ("com.beldevex.server.plugins.kernel.files.FTMilestone".equals(filetype) ||
    			"com.beldevex.server.plugins.kernel.files.FTRequirements".equals(filetype) ||
    			"com.beldevex.server.plugins.kernel.files.FTMilestones".equals(filetype) ||
    			"com.beldevex.server.plugins.kernel.files.FTRequirement".equals(filetype) ||
    			"com.beldevex.server.plugins.kernel.files.FTIssue".equals(filetype) ||
    			"com.beldevex.server.plugins.kernel.files.FTProject".equals(filetype) ||
    			"com.beldevex.server.plugins.kernel.files.FTIssues".equals(filetype)){
    		// Example: the FTIssue type name returns 0 here.
    		return STATE_RUNNING;
    	}
    	
    	// Example: the FTPackage type name reaches this line and returns -1, even though isFolder
    	// is true for it.
    	return STATE_CLEAR;
    }
    	

	/**
	 * Inverted check: only the two listed types, authenticator and custom field, return false;
	 * every other string, and null, returns true.
	 */
	public static boolean supportFileProperties(String filetype) {
		if ("com.beldevex.server.plugins.kernel.files.FTAuthenticator".equals(filetype) ||
			"com.evtanix.custom_fields.FTCustomField".equals(filetype)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True for seven keys: "status", "severity", "issue_subtype_id", "milestone_id",
	 * "assignee_id", "follow_up_id" and "est". Matching is by exact text, so "status_name" or
	 * "STATUS" return false, and null returns false since equals is called on the constants.
	 */
	public static boolean isActiveField(String fieldName) {
		 return FIELD_STATE.equals(fieldName) ||
			FIELD_SEVERITY.equals(fieldName) ||
			FIELD_ISSUE_SUBTYPE_ID.equals(fieldName) ||
			FIELD_MILESTONE_ID.equals(fieldName) ||
			FIELD_ASSIGNEE_ID.equals(fieldName) ||
			FIELD_FOLLOWUP_ID.equals(fieldName) ||
			FIELD_ESTIMATION.equals(fieldName);
	}
	
	/**
	 * Same seven type names as getDefaultStatusForFile, singular and plural forms alike; null and
	 * unlisted types give false.
	 */
	public static boolean isActiveContent(final String filetype){
		return ("com.beldevex.server.plugins.kernel.files.FTProject".equals(filetype) ||
				"com.beldevex.server.plugins.kernel.files.FTIssues".equals(filetype) ||
				"com.beldevex.server.plugins.kernel.files.FTRequirements".equals(filetype) ||
				"com.beldevex.server.plugins.kernel.files.FTMilestones".equals(filetype) ||
				"com.beldevex.server.plugins.kernel.files.FTMilestone".equals(filetype) ||
				"com.beldevex.server.plugins.kernel.files.FTIssue".equals(filetype) ||
				"com.beldevex.server.plugins.kernel.files.FTRequirement".equals(filetype) 
				);
	}
	
	/**
	 * Accepts the four plural container types plus FTPackage; singular types such as FTIssue or
	 * FTMilestone are not folders here. The match is case-sensitive, unlike isTreeType.
	 */
	public static boolean isFolder(final String filetype){ 
		return  "com.beldevex.server.plugins.kernel.files.FTProject".equals(filetype) ||
		"com.beldevex.server.plugins.kernel.files.FTIssues".equals(filetype) ||
		"com.beldevex.server.plugins.kernel.files.FTRequirements".equals(filetype) ||
		"com.beldevex.server.plugins.kernel.files.FTMilestones".equals(filetype) ||
		"com.beldevex.server.plugins.kernel.files.FTPackage".equals(filetype)
		;
	}
	
	/**
	 * Returns the array held by FileDescriptor itself, not a copy, so writing into the result
	 * changes it for every later caller, including getCommonTreeAndRootTypes.
	 */
	public static String[] getCommonTreeTypes() {
		return FileDescriptor.COMMON_TREE_TYPES;
	}	
	
	/**
	 * Builds a fresh array on each call: the common tree types in their order, then four root type
	 * names appended. If the common array holds N names, the result holds N + 4, and the caller
	 * owns it.
	 */
	public static String[] getCommonTreeAndRootTypes() {
		ArrayList<String> list = new ArrayList<String>();
		// Copied element by element into the list, so appending below never touches the shared
		// array.
		for (String element : FileDescriptor.COMMON_TREE_TYPES) {
			list.add(element);
		}
		// The four appended names always end the list, after every common type.
		list.add("com.beldevex.server.plugins.kernel.files.FTProjectRoot");
		list.add("com.beldevex.server.plugins.kernel.files.FTRoot$FTPublicSection$FTPublicLocale");
		list.add("personal.documents");
		list.add("com.beldevex.server.plugins.kernel.cd.MyProjects");
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Case-insensitive check against the common types plus the four roots; null gives false since
	 * equalsIgnoreCase returns false for a null argument.
	 */
	public static boolean isTreeType(final String filetype){
		// The array is rebuilt on every call, so each check copies N + 4 entries before comparing.
		String[] types = getCommonTreeAndRootTypes();
		for (String type : types) {
			// Returns at the first match, so duplicates in the list do not change the result.
			if (type.equalsIgnoreCase(filetype))
				return true;
		}
		return false;
	}



}
