/*
 * Holds string keys for settings: default values applied to new items (assignee, delegate, issue
 * subtype, responsible, state, workflows, description), the forms used for top-level tasks and
 * subtasks, default presets for each grid view, default web and time presets, and the flag for
 * applying defaults to subtasks. The class has no methods and no state, so it is used only through
 * these constants.
 */
package com.beldevex.files;

public class CustomFields {
	
	/**
	 * Values are matched as exact strings, so editing one turns it into a different key. These
	 * keys share one prefix, the form keys another, and the preset keys a third.
	 */
	public static final String SETTING_DEFAULT_ASSIGNEE = "com.evtanix.wfp.SettingDefaultAssignee"; 
	public static final String SETTING_DEFAULT_DELEGATE = "com.evtanix.wfp.SettingDefaultDelegate"; 
	public static final String SETTING_DEFAULT_ISSUE_SUBTYPE = "com.evtanix.wfp.SettingDefaultIssueSubtype"; 
	public static final String SETTING_DEFAULT_RESPONSIBLE = "com.evtanix.wfp.SettingDefaultResponsible"; 
	public static final String SETTING_DEFAULT_STATE = "com.evtanix.wfp.SettingDefaultState"; 
	public static final String SETTING_DEFAULT_SUBTASK_WORKFLOW = "com.evtanix.wfp.SettingDefaultSubtaskWorkflow"; 
	public static final String SETTING_DEFAULT_WORKFLOW = "com.evtanix.wfp.SettingDefaultWorkflow"; 
	public static final String SETTING_DEFAULT_DESCR = "com.evtanix.wfp.SettingDefaultDescr"; 
	

	public static final String SETTING_TASK_FORM = "com.evtanix.custom_fields.SettingTopTasksForm";
	
	public static final String SETTING_SUBTASK_FORM = "com.evtanix.custom_fields.SettingSubtasksForm";

	/**
	 * The value for the ISSUES key ends in "Default" with no suffix, while the ISSUE key adds
	 * "Issue". These two names must not be swapped.
	 */
	public static final String SETTING_DEFAULT_GRID_PRESETS_ISSUES = "com.beldevex.server.plugins.webclient.FTGridPresetsDefault";
	public static final String SETTING_DEFAULT_GRID_PRESETS_ISSUE = "com.beldevex.server.plugins.webclient.FTGridPresetsDefaultIssue";
	public static final String SETTING_DEFAULT_GRID_PRESETS_MILESTONE = "com.beldevex.server.plugins.webclient.FTGridPresetsDefaultMilestone";
	public static final String SETTING_DEFAULT_GRID_PRESETS_MILESTONES = "com.beldevex.server.plugins.webclient.FTGridPresetsDefaultMilestones";
	public static final String SETTING_DEFAULT_GRID_PRESETS_PACKAGE = "com.beldevex.server.plugins.webclient.FTGridPresetsDefaultPackage";
	public static final String SETTING_DEFAULT_GRID_PRESETS_PROJECT = "com.beldevex.server.plugins.webclient.FTGridPresetsDefaultProject";

	public static final String SETTING_DEFAULT_WWW_PRESET = "com.beldevex.server.plugins.webclient.FTWwwPresetsDefault";
	public static final String SETTING_DEFAULT_TIME_PRESET = "com.beldevex.server.plugins.webclient.FTTimeToolPresetsDefault";

	/**
	 * This key shares the prefix of the default-value keys above but is a flag rather than a
	 * default value.
	 */
	public static final String SETTING_DEFAULT_APPLY_TO_SUBTASKS = "com.evtanix.wfp.SettingUseDefaultsForSubtasks";

}
