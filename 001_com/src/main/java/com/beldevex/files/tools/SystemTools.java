/*
 * Fully qualified class names of client tools, kept as strings so that they can fill
 * PkFileToolEntry tool names without loading the classes. The names fall under three package
 * branches: system tools, personal tools and administration tools. Each constant must match its
 * class's full name exactly, since the value is a plain string and nothing here checks it.
 */
package com.beldevex.files.tools;

public class SystemTools {
	
	/**
	 * System tools, all in one package, up to SEARCH.
	 */
	public static final String SYSTEM_FORM = "com.beldevex.client.ui.tools.system.SystemFormTool";
	public static final String ATTACHMENTS = "com.beldevex.client.ui.tools.system.AttachmentsTool";
	public static final String CHAT = "com.beldevex.client.ui.tools.system.ChatTool";
	public static final String TEAM = "com.beldevex.client.ui.tools.system.TeamTool";
	public static final String DASHBOARD = "com.beldevex.client.ui.tools.system.DashboardTool";
	public static final String DISCUSSION = "com.beldevex.client.ui.tools.system.DiscussionTool";
	/**
	 * The constant's name and the class's short name differ, so look up this tool by the constant,
	 * not by the class name.
	 */
	public static final String WHO_IS_WORKING_ON_WHAT = "com.beldevex.client.ui.tools.system.WWWTool";
	public static final String TIME = "com.beldevex.client.ui.tools.system.TimeTool";
	public static final String COMMON_SETTINGS = "com.beldevex.client.ui.tools.system.CommonSettingsTool";
	public static final String GANTT = "com.beldevex.client.ui.tools.system.GanttTool";
	public static final String MY_SETTINGS = "com.beldevex.client.ui.tools.system.MySettingsTool";
	public static final String REPORTS = "com.beldevex.client.ui.tools.system.ReportsTool";
	public static final String SEARCH = "com.beldevex.client.ui.tools.system.SearchTool";
	/**
	 * Personal tools, which sit under their own subpackages.
	 */
	public static final String MYPROFILE = "com.beldevex.client.ui.tools.personal.profile.MyProfileTool";
	public static final String MYTASKS_INBOX = "com.beldevex.client.ui.tools.personal.mytasks.InboxTool";
	public static final String MYTASKS_OUTBOX = "com.beldevex.client.ui.tools.personal.mytasks.OutboxTool";
	public static final String MYTASKS_CREATED_BY_ME = "com.beldevex.client.ui.tools.personal.mytasks.CreatedByMeTool";
	public static final String MYTASKS_HISTORY = "com.beldevex.client.ui.tools.personal.mytasks.MyHistoryTool";
	/**
	 * Administration tools for server configuration, grouped under one package.
	 */
	public static final String SERVER_CONFIG_MAIN = "com.beldevex.client.ui.tools.administration.servercfg.ServerConfigurationTool";
	public static final String SERVER_CONFIG_DB = "com.beldevex.client.ui.tools.administration.servercfg.DatabaseAdministrationTool";
	public static final String SERVER_CONFIG_GOOGLE_ACCOUNT = "com.beldevex.client.ui.tools.administration.servercfg.GoogleAccountTool";
	
}
