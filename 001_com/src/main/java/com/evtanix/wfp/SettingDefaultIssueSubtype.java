/*
 * Declares a DBOSetting labelled Default Issue Type, keyed by the reserved default-issue-subtype
 * key, typed as a file-type reference and bound to the file's default issue subtype field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultIssueSubtype extends DBOSetting {

	public SettingDefaultIssueSubtype() {
		super("Default Issue Type", SrvApiConsts.ReservedKeys.CF_DEFAULT_ISSUE_SUBTYPE.getKey(), CF_FILETYPEREF.class, FTFile.f_default_issue_subtype_id);
	}
}
