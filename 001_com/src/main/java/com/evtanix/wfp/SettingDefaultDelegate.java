/*
 * Declares a DBOSetting labelled Default Delegate, keyed by the reserved default-delegate key,
 * typed as a file-type reference and bound to the file's default reference field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultDelegate extends DBOSetting {

	public SettingDefaultDelegate() {
		super("Default Delegate", SrvApiConsts.ReservedKeys.CF_DEFAULT_DELEGATE.getKey(), CF_FILETYPEREF.class, FTFile.f_default_ref);
	}

}
