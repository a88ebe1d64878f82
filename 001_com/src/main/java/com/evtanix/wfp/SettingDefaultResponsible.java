/*
 * Declares a DBOSetting labelled Default Responsible, keyed by the reserved default-responsible
 * key, typed as a file-type reference and bound to the file's default responsible field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_FILETYPEREF;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultResponsible extends DBOSetting {

	public SettingDefaultResponsible() {
		super("Default Responsible", SrvApiConsts.ReservedKeys.CF_DEFAULT_RESPONSIBLE.getKey(), CF_FILETYPEREF.class, FTFile.f_default_responsible_id);
	}
	
}
