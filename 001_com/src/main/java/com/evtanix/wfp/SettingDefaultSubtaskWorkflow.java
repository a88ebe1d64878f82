/*
 * Declares a DBOSetting labelled Default Subtask Workflow, keyed by the reserved key, typed as a
 * named database id reference and bound to the file's default subtask workflow field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultSubtaskWorkflow extends DBOSetting {

	public SettingDefaultSubtaskWorkflow() {
		super("Default Subtask Workflow", SrvApiConsts.ReservedKeys.CF_DEFAULT_SUBTASK_WORKFLOW.getKey(), CF_NAMEDDBIDREF.class, FTFile.f_default_subtask_wf_id);
	}
}
