/*
 * Declares a DBOSetting labelled Default State, keyed by the reserved default-state key, typed as
 * an integer and bound to the file's default workflow state field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_INT;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultState extends DBOSetting {

	public SettingDefaultState() {
		super("Default State", SrvApiConsts.ReservedKeys.CF_DEFAULT_STATE.getKey(), CF_INT.class, FTFile.f_default_wf_state);
	}

}
