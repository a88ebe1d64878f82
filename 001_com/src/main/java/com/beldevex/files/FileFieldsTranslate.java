/*
 * Turns numeric status codes and file type class names into display labels, using the dictionary
 * passed to the constructor. Each converter compares its input against a fixed set of known values
 * and looks up a matching key through getString. A numeric code with no match comes back as its
 * decimal text, and an unknown type name comes back unchanged. The class keeps no state besides
 * the dictionary and caches nothing, so every call does a fresh lookup.
 */
package com.beldevex.files;

import com.beldevex.misc.IGetString;

public class FileFieldsTranslate {

	/**
	 * Used by every converter for each matched value, so a null dictionary fails only when a known
	 * code is looked up.
	 */
	private IGetString m_dictionary;
	
	public FileFieldsTranslate(IGetString dictionary) {
		m_dictionary=dictionary;
	}
	
	/**
	 * Returns whatever the dictionary gives for the key, with no fallback of its own.
	 */
	private String getString(String key) {
		return m_dictionary.getString(key);
	}

	/**
	 * Codes run from -1 to 2; for example 2 gives the "Completed" label and 7 gives "7".
	 */
	public String stateToString(int state) {
		String res="";
		switch(state)
		{
		case -1:res = getString("NotStarted");break;
		case 0:res = getString("InProgress");break;		
		case 1:res = getString("WaitingForSomeoneElse");break;
		case 2:res = getString("Completed");break;
		default:res=String.valueOf(state);
		}
		return res;
	}

	/**
	 * Known levels are multiples of 100 from 0 to 400; a value between them, such as 150, gives
	 * "150".
	 */
	public String secretLevelToString(int level) {
		String res="";
		switch(level)
		{
		case 0:res = getString("SecretLevelUnclassified");break;
		case 100:res = getString("SecretLevelRestricted");break;
		case 200:res = getString("SecretLevelConfidential");break;
		case 300:res = getString("SecretLevelSecret");break;
		case 400:res = getString("SecretLevelTopSecret");break;
		default:res=String.valueOf(level);
		}
		return res;
	}

	/**
	 * Severity codes are spread unevenly (150, 500, 800, 950); 500 gives "Normal" and 501 gives
	 * "501".
	 */
	public String severityToString(int level) {
		String res="";
		switch(level)
		{
		case 150:res = getString("Low");break;
		case 500:res = getString("Normal");break;
		case 800:res = getString("High");break;
		case 950:res = getString("Blocker");break;
		default:res=String.valueOf(level);
		}
		return res;
	}

	/**
	 * Codes 0 to 3 have labels; a negative or larger code gives its own digits.
	 */
	public String actorStateToString(int level) {
		String res="";
		switch(level)
		{
		case 0:res = getString("Acceptance");break;
		case 1:res = getString("Unclear");break;
		case 2:res = getString("Execution");break;
		case 3:res = getString("Approval");break;
		default:res=String.valueOf(level);
		}
		return res;
	}

	/**
	 * Matching is exact and case-sensitive on the full class name. Three keys differ from the
	 * class's short name: FTGroupMembership uses "Memberships", FTIssueSubtype uses "IssueType"
	 * and FTIssues uses "IssuesFolder". A null input matches nothing and so returns null.
	 */
	public String fileTypeToString(String fileType) {
		String res = fileType;
		if("com.beldevex.server.plugins.kernel.files.FTUser".equals(fileType)) {
			res = getString("User");
		}else if("com.beldevex.server.plugins.kernel.files.FTGroup".equals(fileType)) {
			res = getString("Group");
		}else if("com.beldevex.server.plugins.kernel.files.FTWiki".equals(fileType)) {
			res = getString("Wiki");
		}else if("com.beldevex.server.plugins.kernel.files.FTFolder".equals(fileType)) {
			res = getString("Folder");
		}else if("com.beldevex.server.plugins.kernel.files.FTPackage".equals(fileType)) {
			res = getString("Package");
		}else if("com.beldevex.server.plugins.kernel.files.FTForum".equals(fileType)) {
			res = getString("Forum");
		}else if("com.beldevex.server.plugins.kernel.files.FTTopic".equals(fileType)) {
			res = getString("Topic");
		}else if("com.beldevex.server.plugins.kernel.files.FTIssue".equals(fileType)) {
			res = getString("Issue");
		}else if("com.beldevex.server.plugins.kernel.files.FTComment".equals(fileType)) {
			res = getString("Comment");
		}else if("com.beldevex.server.plugins.kernel.files.FTChat".equals(fileType)) {
			res = getString("Chat");
		}else if("com.beldevex.server.plugins.kernel.files.FTGroupMembership".equals(fileType)) {
			res = getString("Memberships");
		}else if("com.beldevex.server.plugins.kernel.files.FTProject".equals(fileType)) {
			res = getString("Project");
		}else if("com.beldevex.server.plugins.kernel.files.FTDocumentation".equals(fileType)) {
			res = getString("Documentation");
		}else if("com.beldevex.server.plugins.kernel.files.FTMilestone".equals(fileType)) {
			res = getString("Milestone");
		}else if("com.beldevex.server.plugins.kernel.files.FTMilestones".equals(fileType)) {
			res = getString("Milestones");
		}else if("com.beldevex.server.plugins.kernel.files.FTRequirement".equals(fileType)) {
			res = getString("Requirement");
		}else if("com.beldevex.server.plugins.kernel.files.FTRequirements".equals(fileType)) {
			res = getString("Requirements");
		}else if("com.beldevex.server.plugins.kernel.files.FTIssueSubtype".equals(fileType)) {
			res = getString("IssueType");
		}else if("com.beldevex.server.plugins.kernel.files.FTAttachment".equals(fileType)) {
			res = getString("Attachment");
		}else if("com.beldevex.server.plugins.kernel.files.FTIssues".equals(fileType)) {
			res = getString("IssuesFolder");
		}else if("com.beldevex.server.plugins.kernel.files.FTIssueResult".equals(fileType)) {
			res = getString("IssueResult");
		}else if("com.evtanix.custom_fields.FTCustomField".equals(fileType)) {
			res = getString("CustomField");
		}else if("com.evtanix.custom_fields.FTCustomForm".equals(fileType)) {
			res = getString("CustomForm");
		}
		return res;
	}

}
