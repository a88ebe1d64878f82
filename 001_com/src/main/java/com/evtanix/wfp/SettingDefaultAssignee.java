/*
 * Declares a DBOSetting labelled Default Assignee, keyed by the reserved default-assignee key,
 * typed as a file-type reference and bound to the file's default assignee field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultAssignee extends DBOSetting {

	public SettingDefaultAssignee() {
		super("Default Assignee", SrvApiConsts.ReservedKeys.CF_DEFAULT_ASSIGNEE.getKey(), CF_FILETYPEREF.class, FTFile.f_default_assignee_id);
	}
}
