/*
 * Declares a string setting shown as "Default WWW preset" and stored under the WWW_PRESETS_DEFAULT
 * reserved key. Project readers may read it, and only managers may change it.
 */
package com.beldevex.server.plugins.webclient;

import com.evtanix.custom_fields.DBOSetting;
import com.evtanix.custom_fields.defs.CF_STRING;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.fields.FieldUsageDomain;

public class FTWwwPresetsDefault extends DBOSetting {

	public FTWwwPresetsDefault() {
		super("Default WWW preset", 
			SrvApiConsts.ReservedKeys.WWW_PRESETS_DEFAULT.getKey(),
			new CF_STRING()
				.setDomain(FieldUsageDomain.SETTING)
				.allowForGet(SrvApiConsts.Groups.ProjectReaders)
				.allowForSet(SrvApiConsts.Groups.Manager));
	}

}
