/*
 * Declares a DBOSetting labelled Default Description, keyed by the reserved default-description
 * key, typed as wiki CLOB text and bound to the file's default description field.
 */
package com.evtanix.wfp;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_CLOBWIKI;
import com.beldevex.server.plugins.kernel.files.FTFile;
import com.beldevex.server.srvapi.SrvApiConsts;

public class SettingDefaultDescr extends DBOSetting {

	public SettingDefaultDescr() {
		super("Default Description", SrvApiConsts.ReservedKeys.CF_DEFAULT_DESCRIPTION.getKey(), CF_CLOBWIKI.class, FTFile.f_default_descr);
	}

}
