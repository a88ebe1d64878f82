/*
 * Declares a DBOSetting labelled Default Workflow, keyed by the reserved default-workflow key,
 * typed as a named database id reference and bound to the file's default workflow field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_NAMEDDBIDREF;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultWorkflow extends DBOSetting {

	public SettingDefaultWorkflow() {
		super("Default Workflow", SrvApiConsts.ReservedKeys.CF_DEFAULT_WORKFLOW.getKey(), CF_NAMEDDBIDREF.class, FTFile.f_default_wf_id);
	}
}
