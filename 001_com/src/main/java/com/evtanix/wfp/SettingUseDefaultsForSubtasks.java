/*
 * Declares an integer DBOSetting labelled Use Defaults For Subtasks under its reserved key,
 * passing null where the other settings pass a file field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_INT;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingUseDefaultsForSubtasks extends DBOSetting {

	public SettingUseDefaultsForSubtasks() {
		super("Use Defaults For Subtasks", SrvApiConsts.ReservedKeys.CF_USE_DEFAULTS_FOR_SUBTASKS.getKey(), CF_INT.class, null);
	}
}
